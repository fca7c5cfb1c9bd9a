/*
 * A plain itemized command with no fields beyond ItemizedCommand's.
 */
package com.mivaro.thirdClass.core;

/** An {@code <Add>} command. */
public class Add extends ItemizedCommand {

    /** For JiBX. */
    private Add() {
    }

    public Add(CmdID cmdID, boolean noResp, Cred cred, Meta meta, Item[] items) {
        super(cmdID, noResp, cred, meta, items);
    }
}
