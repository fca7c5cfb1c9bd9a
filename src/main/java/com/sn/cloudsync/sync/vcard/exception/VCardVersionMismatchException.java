/*
 * Thrown by VCardParser.parse when the subclass's accepts rejects a card's VERSION; the message
 * names that version.
 */
package com.sn.cloudsync.sync.vcard.exception;

/**
 * The card's VERSION is not the one the parser reads; another parser may.
 */
public class VCardVersionMismatchException extends VCardParseException {

	public VCardVersionMismatchException(String message) {
		super(message);
	}
}
