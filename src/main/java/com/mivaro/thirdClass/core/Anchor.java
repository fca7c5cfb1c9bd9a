/*
 * Immutable pair of anchor strings, set once by the public constructor and only read through
 * getters; there is no setter.
 */
package com.mivaro.thirdClass.core;

/** An {@code <Anchor>} of a meta or data: the last and next sync anchors. Either may be null. */
public class Anchor {

    private String last;
    private String next;

    /** For JiBX. */
    private Anchor() {
    }

    public Anchor(String last, String next) {
        this.last = last;
        this.next = next;
    }

    public String getLast() {
        return last;
    }

    public String getNext() {
        return next;
    }
}
