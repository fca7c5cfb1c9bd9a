/*
 * Adds a list of items to the shared command fields. Both the constructor and setItems build a new
 * list without null entries, so the caller's array or list stays separate from the command's.
 */
package com.mivaro.thirdClass.core;

import java.util.ArrayList;

/** A command that carries {@code <Item>}s: Add, Replace, Delete, Alert and Status. */
public abstract class ItemizedCommand extends AbstractCommand {

    /**
     * Starts empty, so a command made by the no-argument constructor also has a list.
     */
    private ArrayList<Item> items = new ArrayList<Item>();

    /** For JiBX and subclasses. */
    protected ItemizedCommand() {
    }

    /** The items are copied, so the caller may reuse the array. */
    protected ItemizedCommand(CmdID cmdID, boolean noResp, Cred cred, Meta meta, Item[] items) {
        super(cmdID, noResp, cred, meta);
        this.items = toList(items);
    }

    /** Never null after construction; may be null after unmarshalling a command without items. */
    public ArrayList<Item> getItems() {
        return items;
    }

    /** Null entries are left out. */
    public void setItems(ArrayList<Item> items) {
        ArrayList<Item> copy = new ArrayList<Item>();
        if (items != null) {
            for (Item item : items) {
                if (item != null) {
                    copy.add(item);
                }
            }
        }
        this.items = copy;
    }
}
