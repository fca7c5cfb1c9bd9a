/*
 * Holds the vCard type used for reading; it starts at VERSION_21.
 */
package com.sn.cloudsync.sync.vcard;

/**
 * The vCard type contacts are read with; 0 asks for the default (2.1).
 */
public class VCardSettings {

	private int version = VCardParser.VERSION_21;

	public int getVersion() {
		return version;
	}
}
