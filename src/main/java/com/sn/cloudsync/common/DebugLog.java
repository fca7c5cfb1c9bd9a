/*
 * Logging hooks with empty bodies, so every call discards its message.
 */
package com.sn.cloudsync.common;

public class DebugLog {

    public static void debug(String log) {
    }

    public static void warn(String log) {
    }

}
