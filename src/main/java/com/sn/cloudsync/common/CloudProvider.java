package com.sn.cloudsync.common;

import android.net.Uri;

/**
 * Utility class for content component model
 */
public class CloudProvider {
    /**
     * Base URI; the calls, rawcontacts and sms contracts append their paths.
     */
    public static final Uri CONTENT_URI =
            Uri.parse("content://com.mivaro.cloudsuncphoneclient.provider");
}
