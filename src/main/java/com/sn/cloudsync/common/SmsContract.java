package com.sn.cloudsync.common;

import android.net.Uri;

/**
 * Utility class for Message content model
 */
public final class SmsContract {
    /**
     * URI of the platform SMS content provider.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://sms");
}
