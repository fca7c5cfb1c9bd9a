/*
 * Mirrors Source for the receiving side; locName has no accessor, so only locURI can be read or
 * set.
 */
package com.mivaro.thirdClass.core;

/** A {@code <Target>}: the URI of the recipient's database or item, with an optional name. */
public class Target {

    private String locURI;
    private String locName;

    public Target() {
    }

    public Target(String locURI) {
        this.locURI = locURI;
    }

    public String getLocURI() {
        return locURI;
    }

    public void setLocURI(String locURI) {
        this.locURI = locURI;
    }
}
