package com.sn.cloudsync.common;

public class LayoutConstants {

    public static int SIZE_LARGE = 75;
    public static int SIZE_MEDIUM = 54;
    /**
     * Same value as the platform's ViewGroup.LayoutParams.WRAP_CONTENT.
     */
    public static int WRAP_CONTENT = -2;
	public static int MAX_WIDTH = 320;
}
