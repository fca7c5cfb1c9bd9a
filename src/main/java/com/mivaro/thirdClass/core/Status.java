/*
 * Holds the references that tie a status to the command it answers, the status code, and an
 * optional challenge for credentials. The public constructor always passes NoResp false and no
 * meta to the base, and puts at most one target ref and one source ref into their lists, though
 * the lists could hold more.
 */
package com.mivaro.thirdClass.core;

import java.util.ArrayList;

/**
 * A {@code <Status>} command: answers command {@code cmdRef} ({@code cmd}) of message
 * {@code msgRef} with the status code in its data.
 */
public class Status extends ItemizedCommand {

    private String msgRef;
    private String cmdRef;
    private String cmd;
    /**
     * Lists rather than single values, so one status may name several refs; both start empty.
     */
    private ArrayList<TargetRef> targetRef = new ArrayList<TargetRef>();
    private ArrayList<SourceRef> sourceRef = new ArrayList<SourceRef>();
    private Chal chal;
    /**
     * The status code, kept apart from the data of any item.
     */
    private Data data;

    /** For JiBX. */
    private Status() {
    }

    /** A null targetRef or sourceRef is left out. The items are copied. */
    public Status(CmdID cmdID, String msgRef, String cmdRef, String cmd, TargetRef targetRef, SourceRef sourceRef, Cred cred, Chal chal, Data data, Item[] items) {
        super(cmdID, false, cred, null, items);
        this.msgRef = msgRef;
        this.cmdRef = cmdRef;
        this.cmd = cmd;
        if (targetRef != null) {
            this.targetRef.add(targetRef);
        }
        if (sourceRef != null) {
            this.sourceRef.add(sourceRef);
        }
        this.chal = chal;
        this.data = data;
    }

    public String getMsgRef() {
        return msgRef;
    }

    public String getCmdRef() {
        return cmdRef;
    }

    public String getCmd() {
        return cmd;
    }

    /** May be null or empty after unmarshalling a status without target refs. */
    public ArrayList<TargetRef> getTargetRef() {
        return targetRef;
    }

    /** May be null or empty after unmarshalling a status without source refs. */
    public ArrayList<SourceRef> getSourceRef() {
        return sourceRef;
    }

    public Chal getChal() {
        return chal;
    }

    public Data getData() {
        return data;
    }
}
