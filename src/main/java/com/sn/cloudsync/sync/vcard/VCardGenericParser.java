/*
 * Parser that reads cards with no VERSION or with VERSION 2.1, 3.0 or 4.0, and rejects any other
 * version.
 */
package com.sn.cloudsync.sync.vcard;

/**
 * Reads any version whose syntax it knows: 2.1, 3.0 and 4.0 (read as 3.0).
 */
public class VCardGenericParser extends VCardParser {

	public VCardGenericParser(int type) {
		super(type);
	}

	@Override
	boolean accepts(String version) {
		return version == null || "2.1".equals(version) || "3.0".equals(version) || "4.0".equals(version);
	}
}
