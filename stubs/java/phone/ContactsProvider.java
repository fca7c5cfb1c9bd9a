/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * lacks. SQLite behind contacts, raw_contacts and data (each also with /#). As on the phone: a new
 * raw contact gets a contact of its own; data rows are read joined with their raw contact and
 * contact (contact_id, display_name, photo_id); phone numbers enter phone_lookup; any change to a
 * raw contact or its data raises its version; deleting a raw contact (there are no accounts)
 * removes it with its data and its contact once empty; each change notifies AUTHORITY_URI.
 * Register it with Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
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
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Queries read the data table through view_data, so contact_id and display_name come joined in,
 * while writes go to the base tables and then fix up phone_lookup, versions and empty contacts by
 * hand before notifying. Table and row come from one matcher code: its remainder by ROW is the
 * table, and any code over ROW names a single row. For example, raw_contacts/5 gives 12, which is
 * table 2, row 5.
 */
public class ContactsProvider extends ContentProvider {
    private static final int CONTACTS = 1;
    private static final int RAW_CONTACTS = 2;
    private static final int DATA = 3;
    /** A row URI's code is its table's plus ROW. */
    private static final int ROW = 10;
    private static final String[] TABLES = {null, "contacts", "raw_contacts", "data"};
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Only these three paths are matched, so the phone's phone_lookup, filter and entity URIs
        // throw here, unlike the phone's provider, which serves them.
        for (int table = CONTACTS; table <= DATA; table++) {
            matcher.addURI(ContactsContract.AUTHORITY, TABLES[table], table);
            matcher.addURI(ContactsContract.AUTHORITY, TABLES[table] + "/#", table + ROW);
        }
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY"
                + " AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT,"
                + " is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0,"
                + " data_version INTEGER DEFAULT 0");
        for (int i = 1; i <= 14; i++) {
            data.append(", data").append(i).append(" TEXT");
        }
        helper = Rows.database(getContext(), "contacts2.db",
                "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " display_name TEXT, photo_id INTEGER, starred INTEGER DEFAULT 0)",
                "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " contact_id INTEGER, account_name TEXT, account_type TEXT, sourceid TEXT,"
                        + " version INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 1,"
                        + " deleted INTEGER NOT NULL DEFAULT 0, display_name TEXT,"
                        + " starred INTEGER DEFAULT 0)",
                data.append(", data15 BLOB)").toString(),
                "CREATE TABLE phone_lookup (data_id INTEGER, raw_contact_id INTEGER,"
                        + " normalized_number TEXT, min_match TEXT)",
                "CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id,"
                        + " contacts.display_name AS display_name, contacts.photo_id AS photo_id,"
                        + " raw_contacts.account_name AS account_name,"
                        + " raw_contacts.account_type AS account_type"
                        + " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id"
                        + " LEFT JOIN contacts ON raw_contacts.contact_id = contacts._id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        int table = table(uri);
        return helper.getReadableDatabase().query(table == DATA ? "view_data" : TABLES[table],
                projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Uri row;
        switch (matcher.match(uri)) {
            case RAW_CONTACTS:
                values = new ContentValues(values);
                if (!values.containsKey(RawContacts.CONTACT_ID)) {
                    values.put(RawContacts.CONTACT_ID, db.insert("contacts", Contacts.DISPLAY_NAME, null));
                }
                row = ContentUris.withAppendedId(RawContacts.CONTENT_URI, db.insert("raw_contacts", null, values));
                break;
            case DATA:
                long dataId = db.insert("data", null, values);
                long rawId = values.getAsLong(Data.RAW_CONTACT_ID);
                onDataInserted(db, dataId, rawId, values);
                bumpVersion(db, rawId);
                row = ContentUris.withAppendedId(Data.CONTENT_URI, dataId);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        notifyChange();
        return row;
    }

    /**
     * Updating a phone row leaves phone_lookup as it was, and updating a name row leaves the
     * contact's display name as it was, whereas the phone's provider keeps both in step with the
     * changed data.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int table = table(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        List<String> rawIds = ids(db, TABLES[table], table == DATA ? Data.RAW_CONTACT_ID : "_id",
                where(uri, selection), args(uri, selectionArgs));
        int count = db.update(TABLES[table], values, where(uri, selection), args(uri, selectionArgs));
        if (table != CONTACTS) {
            for (String rawId : rawIds) {
                bumpVersion(db, Long.parseLong(rawId));
            }
        }
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int table = table(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        String where = where(uri, selection);
        String[] args = args(uri, selectionArgs);
        int count;
        if (table == DATA) {
            List<String> rawIds = ids(db, "data", Data.RAW_CONTACT_ID, where, args);
            for (String dataId : ids(db, "data", "_id", where, args)) {
                db.delete("phone_lookup", "data_id = ?", new String[]{dataId});
            }
            count = db.delete("data", where, args);
            for (String rawId : rawIds) {
                bumpVersion(db, Long.parseLong(rawId));
            }
        } else {
            // A contact goes with its raw contacts.
            List<String> rawIds = table == CONTACTS
                    ? rawContactsOf(db, ids(db, "contacts", "_id", where, args))
                    : ids(db, "raw_contacts", "_id", where, args);
            count = table == CONTACTS ? db.delete("contacts", where, args) : rawIds.size();
            for (String rawId : rawIds) {
                deleteRawContact(db, rawId);
            }
        }
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // This is always null here, while the phone's provider answers these URIs with the
        // Contacts, RawContacts and Data MIME types.
        return null;
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
    }

    /** A name sets the contact's display name, a photo its photo, a number enters phone_lookup. */
    private static void onDataInserted(SQLiteDatabase db, long dataId, long rawId, ContentValues values) {
        String mimetype = values.getAsString(Data.MIMETYPE);
        ContentValues contact = new ContentValues();
        // Only a structured name's display name names the contact here, whereas the phone's
        // provider also builds a name from the name's parts, or from a number or email when there
        // is no name.
        if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
            String name = values.getAsString(StructuredName.DISPLAY_NAME);
            contact.put(Contacts.DISPLAY_NAME, name);
            ContentValues raw = new ContentValues();
            raw.put(RawContacts.DISPLAY_NAME_PRIMARY, name);
            db.update("raw_contacts", raw, "_id = ?", new String[]{String.valueOf(rawId)});
        } else if (Photo.CONTENT_ITEM_TYPE.equals(mimetype)) {
            contact.put(Contacts.PHOTO_ID, dataId);
        } else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
            String number = values.getAsString(Phone.NUMBER);
            ContentValues lookup = new ContentValues();
            lookup.put("data_id", dataId);
            lookup.put("raw_contact_id", rawId);
            lookup.put("normalized_number", PhoneNumberUtils.normalizeNumber(number));
            lookup.put("min_match", PhoneNumberUtils.toCallerIDMinMatch(number));
            db.insert("phone_lookup", null, lookup);
        }
        if (contact.size() > 0) {
            db.update("contacts", contact,
                    "_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)",
                    new String[]{String.valueOf(rawId)});
        }
    }

    private static void bumpVersion(SQLiteDatabase db, long rawId) {
        db.execSQL("UPDATE raw_contacts SET version = version + 1, dirty = 1 WHERE _id = ?",
                new Object[]{rawId});
    }

    private static void deleteRawContact(SQLiteDatabase db, String rawId) {
        String[] arg = {rawId};
        List<String> contactIds = ids(db, "raw_contacts", RawContacts.CONTACT_ID, "_id = ?", arg);
        db.delete("phone_lookup", "raw_contact_id = ?", arg);
        db.delete("data", "raw_contact_id = ?", arg);
        db.delete("raw_contacts", "_id = ?", arg);
        for (String contactId : contactIds) {
            db.delete("contacts", "_id = ? AND NOT EXISTS (SELECT 1 FROM raw_contacts WHERE contact_id = ?)",
                    new String[]{contactId, contactId});
        }
    }

    private static List<String> rawContactsOf(SQLiteDatabase db, List<String> contactIds) {
        List<String> rawIds = new ArrayList<String>();
        for (String contactId : contactIds) {
            rawIds.addAll(ids(db, "raw_contacts", "_id", "contact_id = ?", new String[]{contactId}));
        }
        return rawIds;
    }

    /** Values of one column over the rows that match. */
    private static List<String> ids(SQLiteDatabase db, String table, String column, String where,
                                    String[] args) {
        List<String> ids = new ArrayList<String>();
        Cursor cursor = db.query(table, new String[]{column}, where, args, null, null, null);
        try {
            while (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    ids.add(cursor.getString(0));
                }
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    private static int table(Uri uri) {
        int code = matcher.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code % ROW;
    }

    private static String where(Uri uri, String selection) {
        return Rows.where(matcher.match(uri) > ROW, selection);
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        return Rows.args(matcher.match(uri) > ROW, uri, selectionArgs);
    }
}
