/*
 * Exposes the calls, rawcontacts and sms tables of the SyncDatabaseHelper database as a content
 * provider. Queries are routed by UriMatcher: a bare table path reads the table under the caller's
 * selection, while a path naming a column plus a trailing value filters on that column and ANDs in
 * any caller selection. Results default to newest lastmodifytime first. Inserts, updates and
 * deletes act only on the three bare table paths; the public methods delegate to the base class
 * and the table work happens in the *Internal overrides. onCreate caches the helper in a static
 * field and opens the writable handle the write helpers use.
 */
package com.sn.database.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.sn.database.observer.SyncDatabaseHelper;

import java.util.ArrayList;

public class SyncChangeProvider extends SQLiteContentProvider {
	/**
	 * Static, so every instance of this provider shares it; set only in initDatabase, and query
	 * depends on onCreate having set it.
	 */
	private static SyncDatabaseHelper dbHelper;

	/**
	 * Only URIs under this authority match a pattern below; the matcher's root code is NO_MATCH
	 * for anything else.
	 */
	private static final String AUTHORITY = "com.mivaro.cloudsuncphoneclient.provider";

	/**
	 * Match codes are grouped by thousands: 1000s rawcontacts, 2000s data, 3000s calls, 4000s sms,
	 * with the round number for the bare table path.
	 */
	private static final int RAWCONTACTS_BASE = 1000;

	private static final int RAWCONTACTS_ID_SYNC = 1001;

	private static final int RAWCONTACTS_RAW_ID = 1002;

	private static final int RAWCONTACTS_RAW_DELETE = 1003;

	private static final int RAWCONTACTS_STATUS = 1004;

	private static final int RAWCONTACTS_SYNC = 1005;

	private static final int RAWCONTACTS_lastmodifytime = 1006;

	private static final int RAWCONTACTS_ID = 1007;

	private static final int RAWCONTACTS_CONTACT_ID = 1008;

	private static final int DATA_BASE = 2000;

	private static final int DATA_ID_SYNC = 2001;

	private static final int DATA_DATA_ID = 2002;

	private static final int DATA_RAW_ID = 2003;

	private static final int DATA_STATUS = 2004;

	private static final int DATA_SYNC = 2005;

	private static final int DATA_lastmodifytime = 2006;

	private static final int DATA_ID_COMPLETE = 2007;

	private static final int CALLS_BASE = 3000;

	private static final int CALLS_ID_SYNC = 3001;

	private static final int CALLS_ID = 3002;

	private static final int CALLS_STATUS = 3003;

	private static final int CALLS_SYNC = 3004;

	private static final int CALLS_lastmodifytime = 3005;

	private static final int CALLS_ID_COMPLETE = 3006;

	private static final int SMS_BASE = 4000;

	private static final int SMS_ID_SYNC = 4001;

	private static final int SMS_ID = 4002;

	private static final int SMS_STATUS = 4003;

	private static final int SMS_SYNC = 4004;

	private static final int SMS_lastmodifytime = 4005;

	private static final int SMS_ID_COMPLETE = 4006;

	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		// calls data表
		uriMatcher.addURI(AUTHORITY, "calls", CALLS_BASE);
		// calls/# selects one row by the local _id key, whereas calls/call_id/# filters on the
		// stored call_id column.
		uriMatcher.addURI(AUTHORITY, "calls/#", CALLS_ID_COMPLETE);
		uriMatcher.addURI(AUTHORITY, "calls/id_sync/#", CALLS_ID_SYNC);
		uriMatcher.addURI(AUTHORITY, "calls/call_id/#", CALLS_ID);
		uriMatcher.addURI(AUTHORITY, "calls/status/#", CALLS_STATUS);
		uriMatcher.addURI(AUTHORITY, "calls/sync/#", CALLS_SYNC);
		// "#" matches a digits-only segment and "*" any segment, so lastmodifytime paths accept
		// text that query must then parse as a long.
		uriMatcher.addURI(AUTHORITY, "calls/lastmodifytime/*", CALLS_lastmodifytime);
		// data表
		uriMatcher.addURI(AUTHORITY, "data", DATA_BASE);
		uriMatcher.addURI(AUTHORITY, "data/#", DATA_ID_COMPLETE);
		uriMatcher.addURI(AUTHORITY, "data/id_sync/#", DATA_ID_SYNC);
		uriMatcher.addURI(AUTHORITY, "data/data_id/#", DATA_DATA_ID);
		uriMatcher.addURI(AUTHORITY, "data/raw_id/#", DATA_RAW_ID);
		uriMatcher.addURI(AUTHORITY, "data/status/#", DATA_STATUS);
		uriMatcher.addURI(AUTHORITY, "data/sync/#", DATA_SYNC);
		uriMatcher.addURI(AUTHORITY, "data/lastmodifytime/*", DATA_lastmodifytime);
		// rawcontacts表
		uriMatcher.addURI(AUTHORITY, "rawcontacts", RAWCONTACTS_BASE);
		uriMatcher.addURI(AUTHORITY, "rawcontacts/#", RAWCONTACTS_ID);

		uriMatcher.addURI(AUTHORITY, "rawcontacts/id_sync/#", RAWCONTACTS_ID_SYNC);
		uriMatcher.addURI(AUTHORITY, "rawcontacts/raw_id/#", RAWCONTACTS_RAW_ID);
		uriMatcher.addURI(AUTHORITY, "rawcontacts/raw_delete/#", RAWCONTACTS_RAW_DELETE);
		uriMatcher.addURI(AUTHORITY, "rawcontacts/status/#", RAWCONTACTS_STATUS);
		uriMatcher.addURI(AUTHORITY, "rawcontacts/sync/#", RAWCONTACTS_SYNC);
		uriMatcher.addURI(AUTHORITY, "rawcontacts/lastmodifytime/*", RAWCONTACTS_lastmodifytime);
		uriMatcher.addURI(AUTHORITY, "rawcontacts/contact_id/#", RAWCONTACTS_CONTACT_ID);
		// 监听联系人改变
		uriMatcher.addURI(AUTHORITY, "contact_add", 11001);
		uriMatcher.addURI(AUTHORITY, "contact_modify", 11000);
		uriMatcher.addURI(AUTHORITY, "contact_delete", 11002);
		uriMatcher.addURI(AUTHORITY, "contact_change", 11003);

		// sms表
		uriMatcher.addURI(AUTHORITY, "sms", SMS_BASE);
		uriMatcher.addURI(AUTHORITY, "sms/#", SMS_ID_COMPLETE);
		uriMatcher.addURI(AUTHORITY, "sms/id_sync/#", SMS_ID_SYNC);
		uriMatcher.addURI(AUTHORITY, "sms/sms_id/#", SMS_ID);
		uriMatcher.addURI(AUTHORITY, "sms/status/#", SMS_STATUS);
		uriMatcher.addURI(AUTHORITY, "sms/sync/#", SMS_SYNC);
		uriMatcher.addURI(AUTHORITY, "sms/lastmodifytime/*", SMS_lastmodifytime);


	}

	/**
	 * database is the inherited writable handle that initDatabase opens.
	 */
	private int updateSms(ContentValues values, String where, String[] whereArgs) {
		return database.update("sms", values, where, whereArgs);
	}

	private int deleteSms(String where, String[] whereArgs) {
		return database.delete("sms", where, whereArgs);
	}

	/**
	 * sms_id is the null-column hack, letting an empty ContentValues still produce an insert.
	 * Returns the new row id, or -1 when SQLiteDatabase.insert fails.
	 */
	private long insertSms(ContentValues values) {
		return database.insert("sms", "sms_id", values);
	}

	private Cursor queryTable(SQLiteDatabase db, String table,
			String[] projection, String where, String[] whereArgs,
			String sortOrder, String groupBy, String having) {
		// No limit is passed; groupBy is forwarded and the having slot of SQLiteDatabase.query
		// receives null.
		return db.query(table, projection, where, whereArgs, groupBy, null,
				sortOrder);
	}

	/**
	 * Puts arg first, ahead of the caller's args, matching the placeholder order once query builds
	 * "(uri condition) AND (selection)". Example: args ["a"] and arg "7" give ["7", "a"]; null
	 * args give ["7"].
	 */
	private String[] appendArg(String[] args, String arg) {
		String[] result = null;
		if (args == null) {
			result = new String[] { arg };
		} else {
			result = new String[args.length + 1];
			result[0] = arg;
			System.arraycopy(args, 0, result, 1, args.length);
		}
		return result;
	}

	private int updateRawContacts(ContentValues values, String where,
			String[] whereArgs) {
		return database.update("rawcontacts", values, where, whereArgs);
	}

	private int deleteRawContacts(String where, String[] whereArgs) {
		return database.delete("rawcontacts", where, whereArgs);
	}

	private long insertRawContacts(ContentValues values) {
		// raw_id serves as the null-column hack for an empty insert.
		return database.insert("rawcontacts", "raw_id", values);
	}

	private int updateCalls(ContentValues values, String where,
			String[] whereArgs) {
		return database.update("calls", values, where, whereArgs);
	}

	private int deleteCalls(String where, String[] whereArgs) {
		return database.delete("calls", where, whereArgs);
	}

	private long insertCalls(ContentValues values) {
		// With empty values SQLite inserts NULL into _id, and AUTOINCREMENT then assigns the key.
		return database.insert("calls", "_id", values);
	}

	/**
	 * 初始化数据库
	 */
	private void initDatabase() {
		// The no-argument getDatabaseHelper comes from the base class; the cast relies on it
		// returning what createDatabaseHelper built, the SyncDatabaseHelper singleton.
		dbHelper = (SyncDatabaseHelper) getDatabaseHelper();
		// Opens or creates the file, running SyncDatabaseHelper.onCreate or onUpgrade first when
		// the stored version calls for it.
		database = dbHelper.getWritableDatabase();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// Delegates unchanged to the base class; per-table handling lives in updateInternal.
		return super.update(uri, values, selection, selectionArgs);
	}

	@Override
	protected int updateInternal(Uri uri, ContentValues values,
			String selection, String[] selectionArgs) {
		// Only the three bare table paths are handled, so row filtering comes solely from
		// selection; any other path, including the id-filtered ones, updates nothing and returns
		// 0.
		switch (uriMatcher.match(uri)) {
		case CALLS_BASE:
			return updateCalls(values, selection, selectionArgs);
		case RAWCONTACTS_BASE:
			return updateRawContacts(values, selection, selectionArgs);
		 case SMS_BASE:
	         return updateSms(values, selection, selectionArgs);
		}
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return super.delete(uri, selection, selectionArgs);
	}

	@Override
	protected int deleteInternal(Uri uri, String selection,
			String[] selectionArgs) {
		// Same routing as updateInternal: bare table paths only, and 0 rows for anything else.
		switch (uriMatcher.match(uri)) {
		case CALLS_BASE:
			return deleteCalls(selection, selectionArgs);
		case RAWCONTACTS_BASE:
			return deleteRawContacts(selection, selectionArgs);
		case SMS_BASE:
	         return deleteSms(selection, selectionArgs);
		}
		return 0;
	}

	@Override
	protected SQLiteOpenHelper createDatabaseHelper(Context context) {
		// Returns the process-wide singleton, so repeated helper creation reuses one instance.
		return getDatabaseHelper(context);
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is declared for any URI.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return super.insert(uri, values);
	}

	@Override
	protected Uri insertInternal(Uri uri, ContentValues values) {
		// Stays 0 when the path is not a bare table path, so such a call writes nothing and
		// returns the URI with /0 appended.
		long rowId = 0;
		switch (uriMatcher.match(uri)) {
		case CALLS_BASE:
			rowId = insertCalls(values);
			break;
		case RAWCONTACTS_BASE:
			rowId = insertRawContacts(values);
			break;
		case SMS_BASE:
			rowId = insertSms(values);
	         break;
		}
		// Inserting into .../calls that yields row 5 returns .../calls/5; a failed insert puts -1
		// in the last segment.
		return ContentUris.withAppendedId(uri, rowId);
	}

	@Override
	protected void onBeginTransaction() {
	}

	@Override
	public boolean onCreate() {
		// Base setup runs first; initDatabase then fetches the helper through the base class and
		// opens the writable handle.
		super.onCreate();
		initDatabase();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Reads through the static helper rather than the inherited database field.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		int match = uriMatcher.match(uri);
		String groupBy = null;
		String having = null;
		String table = null;
		// For every filtered path below, the URI condition comes before the caller's selection, and
		// the parsed number becomes the first bind argument.
		String where = selection;
		String[] whereArgs = selectionArgs;
		// All three tables have lastmodifytime, so the default order is valid for every path.
		String orderBy = sortOrder == null ? "lastmodifytime desc": sortOrder;
		switch (match) {
		// Bare table paths keep the caller's selection and args exactly as given, so the combining
		// step below is skipped for them.
		case CALLS_BASE:
			table = "calls";
			break;
		case CALLS_ID_COMPLETE:
			table = "calls";
			where = "_id =?";
			// parseId reads the last path segment as a long; calls/12 binds "12" to _id.
			whereArgs = appendArg(selectionArgs, String.valueOf(ContentUris.parseId(uri)));
			break;
		case CALLS_ID_SYNC:
			table = "calls";
			where = "id_sync =?";
			whereArgs = appendArg(selectionArgs, String.valueOf(ContentUris.parseId(uri)));
			break;
		case CALLS_ID:
			table = "calls";
			where = "call_id =?";
			whereArgs = appendArg(selectionArgs, String.valueOf(ContentUris.parseId(uri)));
			break;
		case CALLS_STATUS:
			table = "calls";
			where = "status =?";
			whereArgs = appendArg(selectionArgs, String.valueOf(ContentUris.parseId(uri)));
			break;
		case CALLS_SYNC:
			where = "sync =?";
			table = "calls";
			whereArgs = appendArg(selectionArgs, String.valueOf(ContentUris.parseId(uri)));
			break;
		// For this "*" path, parseId throws NumberFormatException when the segment is not a
		// number; otherwise the condition returns rows newer than that time plus every row whose
		// sync is 0, whatever its time.
		case CALLS_lastmodifytime:
			table = "calls";
			where = "lastmodifytime >?  OR sync =0";
			whereArgs = appendArg(selectionArgs, String.valueOf(ContentUris.parseId(uri)));
			break;
		case RAWCONTACTS_BASE:
			table = "rawcontacts";
			break;
		case RAWCONTACTS_ID_SYNC:
			table = "rawcontacts";
			where = "id_sync =?";
			whereArgs = appendArg(selectionArgs, String.valueOf(ContentUris.parseId(uri)));
			break;
		case RAWCONTACTS_RAW_ID:
			table = "rawcontacts";
			where = "raw_id =?";
			whereArgs = appendArg(selectionArgs, String.valueOf(ContentUris.parseId(uri)));
			break;
		case RAWCONTACTS_RAW_DELETE:
			table = "rawcontacts";
			where = "raw_delete =?";
			whereArgs = appendArg(selectionArgs, String.valueOf(ContentUris.parseId(uri)));
			break;
		case RAWCONTACTS_STATUS:
			table = "rawcontacts";
			where = "status =?";
			whereArgs = appendArg(selectionArgs, String.valueOf(ContentUris.parseId(uri)));
			break;
		case RAWCONTACTS_SYNC:
			table = "rawcontacts";
			where = "sync =?";
			whereArgs = appendArg(selectionArgs, String.valueOf(ContentUris.parseId(uri)));
			break;
		case RAWCONTACTS_lastmodifytime:
			table = "rawcontacts";
			where = "lastmodifytime >?  OR sync =0";
			whereArgs = appendArg(selectionArgs, String.valueOf(ContentUris.parseId(uri)));
			break;
		case RAWCONTACTS_ID:
			table = "rawcontacts";
			where = "_id =?";
			whereArgs = appendArg(selectionArgs, String.valueOf(ContentUris.parseId(uri)));
			break;
		case RAWCONTACTS_CONTACT_ID:
			table = "rawcontacts";
			where = "contact_id =?";
			whereArgs = appendArg(selectionArgs, String.valueOf(ContentUris.parseId(uri)));
			break;

		case SMS_BASE:
	          table = "sms";
	          break;
		case SMS_ID_SYNC:
			table = "sms";
			where = "id_sync=?";
			whereArgs = appendArg(selectionArgs, String.valueOf(ContentUris.parseId(uri)));
			break;
		case SMS_ID:
			table = "sms";
			where = "sms_id=?";
			whereArgs = appendArg(selectionArgs, String.valueOf(ContentUris.parseId(uri)));
			break;
		case SMS_STATUS:
			table = "sms";
			where = "status=?";
			whereArgs = appendArg(selectionArgs, String.valueOf(ContentUris.parseId(uri)));
			break;
		case SMS_SYNC:
			table = "sms";
			where = "sync=?";
			whereArgs = appendArg(selectionArgs, String.valueOf(ContentUris.parseId(uri)));
			break;
		case SMS_lastmodifytime:
			table = "sms";
			where = "lastmodifytime >?  OR sync =0";
			whereArgs = appendArg(selectionArgs, String.valueOf(ContentUris.parseId(uri)));
			break;
		case SMS_ID_COMPLETE:
			table = "sms";
			where = "_id=?";
			whereArgs = appendArg(selectionArgs, String.valueOf(ContentUris.parseId(uri)));
			break;
		}
		// This is a reference comparison: where differs from selection only when a case above
		// assigned a URI condition. The parentheses keep the OR of a lastmodifytime condition from
		// spreading across the caller's clause: .../sms/lastmodifytime/1000 with selection
		// "status=?" and args ["2"] becomes "(lastmodifytime >?  OR sync =0) AND (status=?)" with
		// ["1000", "2"].
		if (where != selection && !TextUtils.isEmpty(selection)) {
			where = "(" + where + ") AND (" + selection + ")";
		}
		return queryTable(db, table, projection, where, whereArgs, orderBy, groupBy, having);
	}

	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		return super.applyBatch(operations);
	}

	protected SyncDatabaseHelper getDatabaseHelper(Context context) {
		// Called from createDatabaseHelper; the context given only matters on the first
		// getInstance call in the process.
		return SyncDatabaseHelper.getInstance(context);
	}

}
