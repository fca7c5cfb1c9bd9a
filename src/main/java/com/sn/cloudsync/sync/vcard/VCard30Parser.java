/*
 * Takes only cards whose VERSION is exactly "3.0"; any other version is refused.
 */
package com.sn.cloudsync.sync.vcard;

/**
 * Reads vCard 3.0.
 */
public class VCard30Parser extends VCardParser {

	public VCard30Parser(int type) {
		super(type);
	}

	@Override
	boolean accepts(String version) {
		return "3.0".equals(version);
	}
}
