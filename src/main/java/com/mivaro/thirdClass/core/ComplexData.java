/*
 * Extends Data with an optional anchor; the text lives in the inherited field and the anchor in
 * its own.
 */
package com.mivaro.thirdClass.core;

/**
 * The {@code <Data>} of an item: either text (for example a vCard, kept as written, line breaks
 * included) or an anchor.
 */
public class ComplexData extends Data {

    private Anchor anchor;

    public ComplexData() {
    }

    public ComplexData(String data) {
        super(data);
    }

    public Anchor getAnchor() {
        return anchor;
    }

    public void setAnchor(Anchor anchor) {
        this.anchor = anchor;
    }

    /**
     * For JiBX: the text read from a {@code <Data>}. Text that is only whitespace (the layout
     * around an {@code <Anchor>}) is taken as no text.
     */
    private void setText(String text) {
        // So text of only spaces and line breaks becomes null, while "a b" with spaces around it
        // is kept untrimmed.
        setData(text == null || text.trim().isEmpty() ? null : text);
    }
}
