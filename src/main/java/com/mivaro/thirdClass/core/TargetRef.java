/*
 * Wraps one string, set in the constructor and only read afterwards through getValue.
 */
package com.mivaro.thirdClass.core;

/** A {@code <TargetRef>} of a Status: the target URI of the command being answered. */
public class TargetRef {

    private String value;

    /** For JiBX. */
    private TargetRef() {
    }

    public TargetRef(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
