/*
 * Thrown by VCardParser when the text breaks vCard structure, such as a missing BEGIN or END.
 */
package com.sn.cloudsync.sync.vcard.exception;

/**
 * The text breaks the vCard syntax (no BEGIN/END, a line without a value).
 */
public class VCardSyntaxException extends VCardParseException {

	public VCardSyntaxException(String message) {
		super(message);
	}
}
