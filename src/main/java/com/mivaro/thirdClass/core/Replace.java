/*
 * An itemized command with no fields beyond ItemizedCommand's, which copies its items.
 */
package com.mivaro.thirdClass.core;

/** A {@code <Replace>} command. */
public class Replace extends ItemizedCommand {

    /** For JiBX. */
    private Replace() {
    }

    public Replace(CmdID cmdID, boolean noResp, Cred cred, Meta meta, Item[] items) {
        super(cmdID, noResp, cred, meta, items);
    }
}
