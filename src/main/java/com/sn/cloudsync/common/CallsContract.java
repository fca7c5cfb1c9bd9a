package com.sn.cloudsync.common;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Utility class for calls content model
 */
public final class CallsContract implements BaseColumns {

    /**
     * Base provider URI with the calls path appended.
     */
    public static final Uri CONTENT_URI =
            Uri.withAppendedPath(CloudProvider.CONTENT_URI, "calls");

}
