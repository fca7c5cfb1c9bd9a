/*
 * Holds the fields every SyncML command shares, filled either through the protected constructor or
 * through setters the binding calls. Subclasses pass their arrays through toList, so a null array
 * or null entries never reach a command's list.
 */
package com.mivaro.thirdClass.core;

/**
 * Base of the SyncML commands: the command id, the NoResp flag, credentials and meta. Not every
 * command carries all of them in its XML; each command's binding says which it writes.
 *
 * <p>Subclasses keep Object's {@code toString()}: the response parser tells commands apart by the
 * class name it starts with.
 */
public abstract class AbstractCommand {

    private CmdID cmdID;
    private boolean noResp;
    private Cred cred;
    private Meta meta;

    /** For JiBX and subclasses. */
    protected AbstractCommand() {
    }

    /**
     * Nothing is checked; a null cmdID, cred or meta is stored as given.
     */
    protected AbstractCommand(CmdID cmdID, boolean noResp, Cred cred, Meta meta) {
        this.cmdID = cmdID;
        this.noResp = noResp;
        this.cred = cred;
        this.meta = meta;
    }

    public CmdID getCmdID() {
        return cmdID;
    }

    public void setCmdID(CmdID cmdID) {
        this.cmdID = cmdID;
    }

    public boolean isNoResp() {
        return noResp;
    }

    public void setNoResp(boolean noResp) {
        this.noResp = noResp;
    }

    public Cred getCred() {
        return cred;
    }

    /** For JiBX. */
    void setCred(Cred cred) {
        this.cred = cred;
    }

    public Meta getMeta() {
        return meta;
    }

    /** For JiBX. */
    void setMeta(Meta meta) {
        this.meta = meta;
    }

    /** Copies an array into a new list, leaving out null entries; null gives an empty list. */
    static <T> java.util.ArrayList<T> toList(T[] array) {
        // A new list each time, so later changes to the array's slots do not reach it.
        java.util.ArrayList<T> list = new java.util.ArrayList<T>();
        if (array != null) {
            for (T element : array) {
                if (element != null) {
                    list.add(element);
                }
            }
        }
        return list;
    }
}
