/*
 * Stand-in for the phone's call-log provider (authority call_log), which Robolectric lacks.
 * One SQLite table behind content://call_log/calls and calls/#, with the columns the app reads and
 * writes; like the phone's provider it notifies Calls.CONTENT_URI on every change.
 * Register it with Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY).
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.CallLog.Calls;

/**
 * Every operation checks the URI against the two patterns, lets Rows add the row condition for
 * calls/#, runs on one SQLite table and notifies only when a row was written.
 */
public class CallLogProvider extends ContentProvider {
    private static final int CALLS = 1;
    private static final int CALL_ID = 2;
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Only calls and calls/# are matched, so a filter URI such as Calls.CONTENT_FILTER_URI
        // throws here, unlike the phone's provider, which serves it.
        matcher.addURI(CallLog.AUTHORITY, "calls", CALLS);
        matcher.addURI(CallLog.AUTHORITY, "calls/#", CALL_ID);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // A phone whose call log has a simid column (the app checks for it at index 15).
        helper = Rows.database(getContext(), "calllog.db",
                "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
                        + " date INTEGER, duration INTEGER, type INTEGER, new INTEGER DEFAULT 1,"
                        + " name TEXT, numbertype INTEGER, numberlabel TEXT, countryiso TEXT,"
                        + " voicemail_uri TEXT, is_read INTEGER DEFAULT 0, geocoded_location TEXT,"
                        + " lookup_uri TEXT, matched_number TEXT, simid INTEGER DEFAULT -1)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String[] args = rowArgs(uri, selectionArgs);
        return helper.getReadableDatabase().query("calls", projection, rowSelection(uri, selection),
                args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (matcher.match(uri) != CALLS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = helper.getWritableDatabase().insert("calls", null, values);
        if (id < 0) {
            return null;
        }
        notifyChange();
        return ContentUris.withAppendedId(Calls.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update("calls", values,
                rowSelection(uri, selection), rowArgs(uri, selectionArgs));
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete("calls", rowSelection(uri, selection),
                rowArgs(uri, selectionArgs));
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return matcher.match(uri) == CALL_ID ? Calls.CONTENT_ITEM_TYPE : Calls.CONTENT_TYPE;
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(Calls.CONTENT_URI, null);
    }

    private static String rowSelection(Uri uri, String selection) {
        if (matcher.match(uri) == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return Rows.where(matcher.match(uri) == CALL_ID, selection);
    }

    private static String[] rowArgs(Uri uri, String[] selectionArgs) {
        return Rows.args(matcher.match(uri) == CALL_ID, uri, selectionArgs);
    }
}
