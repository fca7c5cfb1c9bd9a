/*
 * Base checked exception for every vCard read failure; the subclasses give the cause.
 */
package com.sn.cloudsync.sync.vcard.exception;

/**
 * A vCard text that could not be read.
 */
public class VCardParseException extends Exception {

	public VCardParseException(String message) {
		super(message);
	}
}
