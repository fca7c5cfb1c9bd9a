/*
 * Takes 2.1 cards and also cards without a VERSION line, so unversioned input is read by 2.1
 * rules.
 */
package com.sn.cloudsync.sync.vcard;

/**
 * Reads vCard 2.1, and cards that name no version.
 */
public class VCard21Parser extends VCardParser {

	public VCard21Parser(int type) {
		super(type);
	}

	@Override
	boolean accepts(String version) {
		return version == null || "2.1".equals(version);
	}
}
