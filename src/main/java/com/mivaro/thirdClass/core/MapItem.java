/*
 * Immutable pair of a target and a source, set together in the constructor; either may be null
 * since nothing checks them.
 */
package com.mivaro.thirdClass.core;

/** A {@code <MapItem>} of a Map: pairs a target (server) URI with a source (client) URI. */
public class MapItem {

    private Target target;
    private Source source;

    /** For JiBX. */
    private MapItem() {
    }

    public MapItem(Target target, Source source) {
        this.target = target;
        this.source = source;
    }

    public Target getTarget() {
        return target;
    }

    public Source getSource() {
        return source;
    }
}
