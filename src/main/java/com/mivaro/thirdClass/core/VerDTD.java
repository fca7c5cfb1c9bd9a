/*
 * Wraps one version string, set in the constructor with no setter to change it.
 */
package com.mivaro.thirdClass.core;

/** The SyncML DTD version of a message, the text of {@code <VerDTD>}, e.g. "1.2". */
public class VerDTD {

    private String value;

    /** For JiBX. */
    private VerDTD() {
    }

    public VerDTD(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
