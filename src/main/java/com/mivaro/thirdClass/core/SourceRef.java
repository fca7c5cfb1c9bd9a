/*
 * Wraps one string, set in the constructor and only read afterwards through getValue.
 */
package com.mivaro.thirdClass.core;

/** A {@code <SourceRef>} of a Status: the source URI of the command being answered. */
public class SourceRef {

    private String value;

    /** For JiBX. */
    private SourceRef() {
    }

    public SourceRef(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
