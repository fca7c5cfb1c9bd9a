/*
 * Stand-in for the phone's SMS provider (authority sms), which Robolectric lacks.
 * SQLite behind content://sms and sms/#, with the phone's sms columns in the phone's order
 * (thread_id is column 1). As on the phone, a message joins the thread of its address, given a
 * new one if the address has none, and each change notifies the changed URI.
 * Register it with Robolectric.setupContentProvider(SmsProvider.class, "sms").
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Insert fills in the thread and date the caller left out before writing, while query, update and
 * delete take the row condition from Rows and notify the URI they were given.
 */
public class SmsProvider extends ContentProvider {
    private static final String AUTHORITY = "sms";
    private static final Uri CONTENT_URI = Uri.parse("content://sms");
    private static final int SMS = 1;
    private static final int SMS_ID = 2;
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI(AUTHORITY, null, SMS);
        matcher.addURI(AUTHORITY, "#", SMS_ID);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = Rows.database(getContext(), "mmssms.db",
                "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " thread_id INTEGER, address TEXT, person INTEGER, date INTEGER,"
                        + " date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0,"
                        + " status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER,"
                        + " subject TEXT, body TEXT, service_center TEXT, locked INTEGER DEFAULT 0,"
                        + " sub_id INTEGER DEFAULT -1, error_code INTEGER DEFAULT 0, creator TEXT,"
                        + " seen INTEGER DEFAULT 0)",
                "CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " recipient_address TEXT UNIQUE)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return helper.getReadableDatabase().query("sms", projection, rowSelection(uri, selection),
                rowArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        if (matcher.match(uri) != SMS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContentValues values = new ContentValues(initialValues);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (!values.containsKey("thread_id")) {
            values.put("thread_id", threadOf(db, values.getAsString("address")));
        }
        if (!values.containsKey("date")) {
            values.put("date", System.currentTimeMillis());
        }
        long id = db.insert("sms", null, values);
        if (id < 0) {
            return null;
        }
        Uri row = ContentUris.withAppendedId(CONTENT_URI, id);
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update("sms", values, rowSelection(uri, selection),
                rowArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete("sms", rowSelection(uri, selection),
                rowArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return matcher.match(uri) == SMS_ID ? "vnd.android.cursor.item/sms" : "vnd.android.cursor.dir/sms";
    }

    /** The thread of the address, made on its first message. */
    private static long threadOf(SQLiteDatabase db, String address) {
        // Threads are keyed on the exact address text, so two spellings of one number get two
        // threads, whereas the phone compares addresses as phone numbers.
        String key = address == null ? "" : address;
        Cursor cursor = db.query("threads", new String[]{"_id"}, "recipient_address = ?",
                new String[]{key}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put("recipient_address", key);
        return db.insert("threads", null, values);
    }

    private static String rowSelection(Uri uri, String selection) {
        if (matcher.match(uri) == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return Rows.where(matcher.match(uri) == SMS_ID, selection);
    }

    private static String[] rowArgs(Uri uri, String[] selectionArgs) {
        return Rows.args(matcher.match(uri) == SMS_ID, uri, selectionArgs);
    }
}
