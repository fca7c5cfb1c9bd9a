/*
 * A checked exception carrying only a message; the SyncML constructor throws it for a null header
 * or body.
 */
package com.mivaro.thirdClass.core;

/**
 * Thrown when a SyncML message cannot be represented, for example when a required part of the
 * message is missing.
 */
public class RepresentationException extends Exception {

    private static final long serialVersionUID = 1L;

    public RepresentationException(String message) {
        super(message);
    }
}
