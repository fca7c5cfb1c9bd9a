/*
 * Checked exception for vCard text that none of the parsers can read.
 */
package com.sn.cloudsync.sync.vcard.exception;

/**
 * No parser reads this vCard.
 */
public class VCardUnsupportedException extends VCardParseException {

	public VCardUnsupportedException(String message) {
		super(message);
	}
}
