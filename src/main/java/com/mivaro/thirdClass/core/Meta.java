/*
 * A mutable bag of optional parts, each null until set. The sizes are boxed Long rather than long
 * so that an unset limit stays null and can be told apart from a limit of 0.
 */
package com.mivaro.thirdClass.core;

/**
 * A {@code <Meta>}: the meta information used here (format, type, anchor and the message and
 * object size limits). Every part is optional; unset parts are left out of the XML.
 */
public class Meta {

    /**
     * Format and type are free text; nothing here checks their values.
     */
    private String format;
    private String type;
    private Anchor anchor;
    private Long maxMsgSize;
    private Long maxObjSize;

    public Meta() {
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Anchor getAnchor() {
        return anchor;
    }

    public void setAnchor(Anchor anchor) {
        this.anchor = anchor;
    }

    public Long getMaxMsgSize() {
        return maxMsgSize;
    }

    public void setMaxMsgSize(Long maxMsgSize) {
        this.maxMsgSize = maxMsgSize;
    }

    public Long getMaxObjSize() {
        return maxObjSize;
    }

    public void setMaxObjSize(Long maxObjSize) {
        this.maxObjSize = maxObjSize;
    }
}
