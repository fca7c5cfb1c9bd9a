/*
 * Mutable holder of a URI; locName has no accessor here, so only locURI can be read or set, and
 * both start null.
 */
package com.mivaro.thirdClass.core;

/** A {@code <Source>}: the URI of the sender's database or item, with an optional name. */
public class Source {

    private String locURI;
    private String locName;

    public Source() {
    }

    public Source(String locURI) {
        this.locURI = locURI;
    }

    public String getLocURI() {
        return locURI;
    }

    public void setLocURI(String locURI) {
        this.locURI = locURI;
    }
}
