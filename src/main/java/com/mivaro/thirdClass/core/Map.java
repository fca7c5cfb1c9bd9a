/*
 * Holds one target and source pair plus its map items; it never asks for no response, since the
 * constructor always passes false.
 */
package com.mivaro.thirdClass.core;

import java.util.ArrayList;

/** A {@code <Map>} command: maps server item URIs to client item URIs for a database pair. */
public class Map extends AbstractCommand {

    private Target target;
    private Source source;
    private ArrayList<MapItem> mapItems = new ArrayList<MapItem>();

    /** For JiBX. */
    private Map() {
    }

    /** The map items are copied, leaving out null entries. */
    public Map(CmdID cmdID, Target target, Source source, Cred cred, Meta meta, MapItem[] mapItems) {
        super(cmdID, false, cred, meta);
        this.target = target;
        this.source = source;
        this.mapItems = toList(mapItems);
    }

    public Target getTarget() {
        return target;
    }

    public Source getSource() {
        return source;
    }

    /**
     * Returns the command's own list, so changes by the caller reach it.
     */
    public ArrayList<MapItem> getMapItems() {
        return mapItems;
    }
}
