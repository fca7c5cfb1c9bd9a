/*
 * Keeps the id as text; the long constructor turns a number into its decimal string, so 7 becomes
 * "7".
 */
package com.mivaro.thirdClass.core;

/** The id of a command within its message, the text of {@code <CmdID>}. */
public class CmdID {

    private String cmdID;

    /** For JiBX. */
    private CmdID() {
    }

    public CmdID(String cmdID) {
        this.cmdID = cmdID;
    }

    public CmdID(long cmdID) {
        this(String.valueOf(cmdID));
    }

    public String getCmdID() {
        return cmdID;
    }
}
