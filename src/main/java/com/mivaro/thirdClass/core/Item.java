/*
 * A mutable holder of four optional parts, each null until its setter runs; the data is always
 * ComplexData so it can hold text or an anchor.
 */
package com.mivaro.thirdClass.core;

/** An {@code <Item>} of a command: optional target, source, meta and data. */
public class Item {

    private Target target;
    private Source source;
    private Meta meta;
    private ComplexData data;

    public Item() {
    }

    public Target getTarget() {
        return target;
    }

    public void setTarget(Target target) {
        this.target = target;
    }

    public Source getSource() {
        return source;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    public Meta getMeta() {
        return meta;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    public ComplexData getData() {
        return data;
    }

    /**
     * The item keeps this object itself, so later changes to it show through the item.
     */
    public void setData(ComplexData data) {
        this.data = data;
    }
}
