/*
 * Exposes the raw contacts content URI, formed by appending rawcontacts to CloudProvider's base
 * URI, along with the BaseColumns column names.
 */
package com.sn.cloudsync.common;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Utility class for contacts content model
 */
public final class RawContactsContract implements BaseColumns {

    public static final Uri CONTENT_URI =
            Uri.withAppendedPath(CloudProvider.CONTENT_URI, "rawcontacts");

}
