/*
 * Wraps query and insert on the content resolver of the context given at construction; subclasses
 * pass any uri. Both methods are final, so subclasses add overloads instead of changing them.
 */
package com.sn.cloudsync.dedup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Base of the call-log and SMS helpers: queries and inserts through the context's resolver.
 */
public class BaseSync {
    private Context context;

    public BaseSync(Context context) {
        this.context = context;
    }

    public final Cursor queryCallLogs(Uri uri, String[] projection, String selection,
                                      String[] selectionArgs, String sortOrder) {
        // Returns the resolver's cursor unchanged; the caller closes it and must allow for null.
        return context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
    }

    public final Uri insertCallLog(Uri uri, ContentValues values) {
        return context.getContentResolver().insert(uri, values);
    }
}
