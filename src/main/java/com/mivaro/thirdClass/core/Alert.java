/*
 * Adds an int alert code to the items; the code is 0 until set.
 */
package com.mivaro.thirdClass.core;

/** An {@code <Alert>} command: the alert code (its Data) and its items. */
public class Alert extends ItemizedCommand {

    private int data;

    public Alert() {
    }

    public int getData() {
        return data;
    }

    public void setData(int data) {
        this.data = data;
    }
}
