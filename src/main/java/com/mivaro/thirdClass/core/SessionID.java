/*
 * Wraps one string set in the constructor; there is no setter, so it cannot change afterwards.
 */
package com.mivaro.thirdClass.core;

/** The session id of a SyncML message, the text of {@code <SessionID>}. */
public class SessionID {

    private String sessionID;

    /** For JiBX. */
    private SessionID() {
    }

    public SessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public String getSessionID() {
        return sessionID;
    }
}
