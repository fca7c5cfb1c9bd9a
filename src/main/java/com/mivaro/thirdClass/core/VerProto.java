/*
 * Wraps one protocol string, set in the constructor with no setter to change it.
 */
package com.mivaro.thirdClass.core;

/** The SyncML protocol version of a message, the text of {@code <VerProto>}, e.g. "SyncML/1.2". */
public class VerProto {

    private String value;

    /** For JiBX. */
    private VerProto() {
    }

    public VerProto(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
