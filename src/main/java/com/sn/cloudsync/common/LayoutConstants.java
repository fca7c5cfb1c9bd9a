/*
 * Shared size values and a wrap-content alias, held in non-final public statics that any code can
 * reassign.
 */
package com.sn.cloudsync.common;

import android.view.ViewGroup;

public class LayoutConstants {

    public static int SIZE_LARGE = 75;
    public static int SIZE_MEDIUM = 54;
    public static int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;
	public static int MAX_WIDTH = 320;
}
