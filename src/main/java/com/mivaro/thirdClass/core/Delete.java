/*
 * Adds two flags to the itemized command, both false unless the constructor or the private setters
 * set them.
 */
package com.mivaro.thirdClass.core;

/** A {@code <Delete>} command, with its Archive and SftDel flags. */
public class Delete extends ItemizedCommand {

    private boolean archive;
    private boolean sftDel;

    /** For JiBX. */
    private Delete() {
    }

    /**
     * cmdID, noResp, cred, meta and items go to ItemizedCommand, which copies the items; only the
     * two flags are kept here.
     */
    public Delete(CmdID cmdID, boolean noResp, boolean archive, boolean sftDel, Cred cred, Meta meta, Item[] items) {
        super(cmdID, noResp, cred, meta, items);
        this.archive = archive;
        this.sftDel = sftDel;
    }

    public boolean isArchive() {
        return archive;
    }

    /** For JiBX. */
    private void setArchive(boolean archive) {
        this.archive = archive;
    }

    public boolean isSftDel() {
        return sftDel;
    }

    /** For JiBX. */
    private void setSftDel(boolean sftDel) {
        this.sftDel = sftDel;
    }
}
