/*
 * Holds the header values of one message, all set once in the constructor; only noResp has a
 * setter, and it is private. Nothing is checked, so a null version, session, id, target or source
 * is stored as given.
 */
package com.mivaro.thirdClass.core;

/** The {@code <SyncHdr>} of a message. */
public class SyncHdr {

    /**
     * The versions and the session id are wrapper objects holding one string each.
     */
    private VerDTD verDTD;
    private VerProto verProto;
    private SessionID sessionID;
    /**
     * A plain string, unlike the wrapped session id and versions.
     */
    private String msgID;
    private Target target;
    private Source source;
    private String respURI;
    /**
     * False unless set; a boolean cannot be null, unlike the other parts.
     */
    private boolean noResp;
    private Cred cred;
    private Meta meta;

    /** For JiBX. */
    private SyncHdr() {
    }

    /** respURI, cred and meta may be null and are then left out. */
    public SyncHdr(VerDTD verDTD, VerProto verProto, SessionID sessionID, String msgID, Target target, Source source, String respURI, boolean noResp, Cred cred, Meta meta) {
        this.verDTD = verDTD;
        this.verProto = verProto;
        this.sessionID = sessionID;
        this.msgID = msgID;
        this.target = target;
        this.source = source;
        this.respURI = respURI;
        this.noResp = noResp;
        this.cred = cred;
        this.meta = meta;
    }

    public VerDTD getVerDTD() {
        return verDTD;
    }

    public VerProto getVerProto() {
        return verProto;
    }

    public SessionID getSessionID() {
        return sessionID;
    }

    public String getMsgID() {
        return msgID;
    }

    public Target getTarget() {
        return target;
    }

    public Source getSource() {
        return source;
    }

    public String getRespURI() {
        return respURI;
    }

    public boolean isNoResp() {
        return noResp;
    }

    /** For JiBX. */
    private void setNoResp(boolean noResp) {
        this.noResp = noResp;
    }

    public Cred getCred() {
        return cred;
    }

    public Meta getMeta() {
        return meta;
    }
}
