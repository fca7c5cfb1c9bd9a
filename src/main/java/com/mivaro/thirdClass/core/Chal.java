/*
 * Wraps a single Meta, set once in the constructor and stored without checks.
 */
package com.mivaro.thirdClass.core;

/** A {@code <Chal>} of a Status: an authentication challenge, carried in its meta. */
public class Chal {

    private Meta meta;

    /** For JiBX. */
    private Chal() {
    }

    public Chal(Meta meta) {
        this.meta = meta;
    }

    public Meta getMeta() {
        return meta;
    }
}
