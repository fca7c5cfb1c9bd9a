/*
 * A mutable holder of one string, the base that ComplexData adds an anchor to.
 */
package com.mivaro.thirdClass.core;

/** The text of a {@code <Data>} element, e.g. the status code of a Status. */
public class Data {

    private String data;

    /** For JiBX and subclasses. */
    protected Data() {
    }

    /**
     * Null is stored as given.
     */
    public Data(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
