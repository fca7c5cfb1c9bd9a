/*
 * Mirrors the phone's raw contacts into a sync table and tracks what each contact still needs from
 * a backup. handleContactChange diffs the phone against the table and marks rows unsynced, and
 * queryRawContacts returns those rows in luid order. collectContactIds and loadContactIndex turn
 * rows or phone contacts into models in ContactStorage's shared list, with an index from raw id to
 * list position. After an upload, insertRawContacts, updateRawContacts and saveContacts set the
 * sync flags, and clearContacts drops finished deletions. All writes go through applyBatch against
 * the table's authority.
 */
package com.sn.cloudsync.dedup;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.sn.cloudsync.common.ContactItem;
import com.sn.cloudsync.common.RawContactsContract;
import com.sn.cloudsync.storage.ContactStorage;
import com.sn.cloudsync.tools.GlobalTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the rawcontacts sync table in step with the phone's raw contacts. A row's _id is the
 * contact's luid; status 0 is a new contact, 1 a changed one, and raw_id 0 with status 2 a
 * deleted one. sync 1 marks a row the server has.
 */
public class ContactDao {
	/**
	 * Its authority also names the provider that applyBatch sends every batch to.
	 */
	private static final Uri syncUri = RawContactsContract.CONTENT_URI;

	/** Rows still to back up: new and changed contacts, and deletions the server knows. */
	public static Cursor getNeedSyncCursor(Context context) {
		return queryRawContacts(context);
	}

	/** Same rows as getNeedSyncCursor, with columns _id, raw_id and status. */
	public static Cursor queryRawContacts(Context context) {
		// A deletion row (raw_id 0) is picked only when id_sync is nonzero, so a contact added and
		// removed before any backup is never reported; collectContactIds reads these columns by
		// position 0, 1, 2.
		return context.getContentResolver().query(syncUri,
				new String[] { "_id", "raw_id", "status" },
				"sync = 0 AND (raw_id != 0 OR id_sync != 0)", null, "_id");
	}

	public static Cursor queryBySelection(Context context, String selection) {
		// Column 0 is the raw id and column 1 the luid; loadContactIndex reads them in that order.
		return context.getContentResolver().query(syncUri,
				new String[] { "raw_id", "_id" }, selection, null, null);
	}

	/** Columns: _id, raw_id, contact_id, status, id_sync. */
	public static Cursor queryContacts(Context context, String selection) {
		return context.getContentResolver().query(syncUri,
				new String[] { "_id", "raw_id", "contact_id", "status", "id_sync" },
				selection, null, null);
	}

	/** After a restore: records the phone's contacts as they stood when it started. */
	public static void saveLastSyncTime(Context context, long time) {
		handleContactChange(context, time);
	}

	/** Marks the rows of the given luids as held by the server. */
	public static void insertRawContacts(Context context, long time, String[] luids) {
		ContentValues values = new ContentValues();
		// id_sync 1 records that the server knows this luid, so a later deletion passes
		// queryRawContacts' selection and a later change gets status 1.
		values.put("sync", 1);
		values.put("id_sync", 1);
		values.put("lastmodifytime", time);
		updateByLuids(context, luids, values);
	}

	/** Marks the rows of the given luids as deletions the server has taken. */
	public static void updateRawContacts(Context context, String[] luids, long time) {
		ContentValues values = new ContentValues();
		// raw_id 0 with sync 1 and status 2 matches clearContacts' second clause, so these rows go
		// on its next run.
		values.put("raw_id", 0);
		values.put("raw_delete", 1);
		values.put("status", 2);
		values.put("sync", 1);
		values.put("id_sync", 1);
		values.put("lastmodifytime", time);
		updateByLuids(context, luids, values);
	}

	/** Removes deletion rows the server never had or has taken. */
	public static void clearContacts(Context context) {
		// The first clause drops deletions the server never had (id_sync 0), the second those it
		// has taken (sync 1).
		context.getContentResolver().delete(syncUri,
				"(id_sync = 0 AND raw_id = 0 AND sync = 0 AND status = 2 ) "
						+ "OR (id_sync = 1 AND raw_id = 0 AND sync = 1 AND status = 2 )",
				null);
	}

	/**
	 * Adds a synced row for each raw contact id among the map's values and returns the new
	 * luids in the map's order.
	 */
	public static List saveContacts(Context context, HashMap indexMap) {
		List<String> ids = new ArrayList<String>();
		// A null selection also returns raw contacts the provider has flagged deleted.
		Map<String, String[]> phone = readRawContacts(context, null);
		long time = System.currentTimeMillis();
		for (Object rawId : indexMap.values()) {
			ContentValues values = rowValues(String.valueOf(rawId),
					phone == null ? null : phone.get(String.valueOf(rawId)), time);
			values.put("sync", 1);
			values.put("id_sync", 1);
			// The last path segment of the inserted row's URI is its new _id, which is the luid.
			ids.add(context.getContentResolver().insert(syncUri, values).getLastPathSegment());
		}
		return ids;
	}

	/**
	 * Turns the rows of queryRawContacts (cursor on its first row) into models: displayName the
	 * luid, address the raw id, syncType the status. Returns the raw ids of the live ones, which
	 * the index maps to their positions in ContactStorage's list.
	 */
	public static String[] collectContactIds(Cursor cursor, HashMap<String, Integer> index) {
		List<String> ids = new ArrayList<String>();
		List<ContactItem> models = ContactStorage.getModelList();
		// The loop reads before it moves, so the cursor must already be on a row; an empty cursor
		// must not be passed.
		do {
			ContactItem model = new ContactItem();
			model.displayName = cursor.getString(0);
			model.address = cursor.getString(1);
			model.syncType = cursor.getInt(2);
			// Every row becomes a model, but only live ones get an index entry; with an empty
			// list, rows (5,"12"), (6,"0"), (7,"15") give index {12→0, 15→2} and return
			// ["12","15"].
			if (!"0".equals(model.address)) {
				index.put(model.address, models.size());
				ids.add(model.address);
			}
			models.add(model);
		} while (cursor.moveToNext());
		return ids.toArray(new String[ids.size()]);
	}

	/**
	 * Adds a model (address the raw id, displayName its luid if tracked) to ContactStorage's list
	 * for every contact on the phone, and its position to the index. Returns how many models the
	 * list held before, so the caller parses only when this added some.
	 */
	public static int loadContactIndex(Context context, HashMap<String, Integer> index) {
		List<ContactItem> models = ContactStorage.getModelList();
		int before = models.size();
		// contact_id > 0 and deleted = 0 leave out raw contacts that are unaggregated or flagged
		// deleted.
		Map<String, String[]> phone = readRawContacts(context, "contact_id > 0 AND deleted = 0");
		if (phone == null) {
			// With no provider cursor the list is unchanged, so the returned size equals the
			// current one and the caller skips parsing.
			return before;
		}
		HashMap<String, String> luids = new HashMap<String, String>();
		Cursor cursor = queryBySelection(context, "raw_id != 0");
		try {
			while (cursor != null && cursor.moveToNext()) {
				// Maps raw id to luid for tracked live rows.
				luids.put(cursor.getString(0), cursor.getString(1));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		for (String rawId : phone.keySet()) {
			ContactItem model = new ContactItem();
			model.address = rawId;
			// Null for a phone contact the table does not track yet.
			model.displayName = luids.get(rawId);
			// With 3 models already held and 2 phone contacts, these get positions 3 and 4, and 3
			// is returned.
			index.put(rawId, models.size());
			models.add(model);
		}
		return before;
	}

	/**
	 * Compares the phone's raw contacts with the tracked rows: new ones get a row, changed
	 * versions and deletions mark theirs unsynced, stamped with lastModifyTime.
	 */
	public static void handleContactChange(Context context, long lastModifyTime) {
		// A raw contact flagged deleted is left out here, so its row is treated as a deletion
		// below.
		Map<String, String[]> phone = readRawContacts(context, "deleted = 0");
		if (phone == null) {
			return;
		}
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		Cursor cursor = context.getContentResolver().query(syncUri,
				new String[] { "_id", "raw_id", "raw_version", "id_sync" }, "raw_id != 0", null, null);
		try {
			while (cursor != null && cursor.moveToNext()) {
				// Removing each matched id leaves only untracked contacts in the map, which the
				// loop at the end inserts.
				String[] fields = phone.remove(cursor.getString(1));
				ContentValues values = new ContentValues();
				// Gone from the phone, so the row becomes a deletion with raw_id 0.
				if (fields == null) {
					values.put("raw_id", 0);
					values.put("raw_delete", 1);
					values.put("status", 2);
				} else if (!TextUtils.equals(fields[0], cursor.getString(2))) {
					values.put("raw_version", fields[0]);
					values.put("contact_id", fields[1]);
					// A contact the server never had stays an addition.
					values.put("status", cursor.getInt(3) != 0 ? 1 : 0);
				} else {
					// An unchanged version needs no update and keeps its sync flag.
					continue;
				}
				// sync 0 puts the row back into queryRawContacts' result.
				values.put("sync", 0);
				values.put("lastmodifytime", lastModifyTime);
				operations.add(ContentProviderOperation.newUpdate(syncUri)
						.withSelection("_id = ?", new String[] { cursor.getString(0) })
						.withValues(values).build());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		for (Map.Entry<String, String[]> entry : phone.entrySet()) {
			ContentValues values = rowValues(entry.getKey(), entry.getValue(), lastModifyTime);
			values.put("sync", 0);
			operations.add(ContentProviderOperation.newInsert(syncUri).withValues(values).build());
		}
		// Updates and inserts are sent to the provider together in one batch.
		applyBatch(context, operations);
	}

	/** Raw contact id to {version, contact_id}; null when the phone's provider gives no cursor. */
	private static Map<String, String[]> readRawContacts(Context context, String selection) {
		Cursor cursor = context.getContentResolver().query(RawContacts.CONTENT_URI,
				new String[] { RawContacts._ID, RawContacts.VERSION, RawContacts.CONTACT_ID },
				selection, null, RawContacts._ID);
		if (cursor == null) {
			return null;
		}
		// A LinkedHashMap keeps the ascending _id order, so callers insert and index contacts by
		// raw id.
		Map<String, String[]> rows = new LinkedHashMap<String, String[]>();
		try {
			while (cursor.moveToNext()) {
				// Version is at index 0 and contact_id at 1; rowValues and handleContactChange
				// read them by those positions.
				rows.put(cursor.getString(0), new String[] { cursor.getString(1), cursor.getString(2) });
			}
		} finally {
			cursor.close();
		}
		return rows;
	}

	/**
	 * Builds a new row as an addition (status 0, raw_delete 0); callers add the sync flags.
	 */
	private static ContentValues rowValues(String rawId, String[] fields, long time) {
		ContentValues values = new ContentValues();
		values.put("raw_id", rawId);
		if (fields != null) {
			values.put("raw_version", fields[0]);
			values.put("contact_id", fields[1]);
		}
		values.put("raw_delete", 0);
		values.put("status", 0);
		values.put("lastmodifytime", time);
		return values;
	}

	private static void updateByLuids(Context context, String[] luids, ContentValues values) {
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		// One update per luid, all sharing one set of values; an empty array gives an empty batch.
		for (String luid : luids) {
			operations.add(ContentProviderOperation.newUpdate(syncUri)
					.withSelection("_id = ?", new String[] { luid }).withValues(values).build());
		}
		applyBatch(context, operations);
	}

	private static void applyBatch(Context context, ArrayList<ContentProviderOperation> operations) {
		try {
			context.getContentResolver().applyBatch(syncUri.getAuthority(), operations);
		} catch (RemoteException | OperationApplicationException e) {
			GlobalTool.printLog(" ExceptionFileName : " + Thread.currentThread().getStackTrace()[2].getFileName());
			GlobalTool.printLog(" ExceptionLineNum : " + Thread.currentThread().getStackTrace()[2].getLineNumber());
		}
	}
}
