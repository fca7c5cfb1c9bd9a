/*
 * The top of the message tree; the public constructor refuses a null header or body, so a message
 * built there always has both.
 */
package com.mivaro.thirdClass.core;

/** A SyncML message: {@code <SyncML>} with its header and body. */
public class SyncML {

    private SyncHdr syncHdr;
    private SyncBody syncBody;

    /** For JiBX. */
    private SyncML() {
    }

    /** @throws RepresentationException if the header or the body is null */
    public SyncML(SyncHdr syncHdr, SyncBody syncBody) throws RepresentationException {
        // The header is checked first, so when both are null the message names the header.
        if (syncHdr == null) {
            throw new RepresentationException("SyncML needs a SyncHdr");
        }
        if (syncBody == null) {
            throw new RepresentationException("SyncML needs a SyncBody");
        }
        this.syncHdr = syncHdr;
        this.syncBody = syncBody;
    }

    public SyncHdr getSyncHdr() {
        return syncHdr;
    }

    public SyncBody getSyncBody() {
        return syncBody;
    }
}
