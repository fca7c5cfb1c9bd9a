package com.sn.cloudsync.common;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Utility class for SMS content model
 */
public final class SmsMessagesContract implements BaseColumns {

    /**
     * Base provider URI with the sms path appended.
     */
    public static final Uri CONTENT_URI =
            Uri.withAppendedPath(CloudProvider.CONTENT_URI, "sms");

}
