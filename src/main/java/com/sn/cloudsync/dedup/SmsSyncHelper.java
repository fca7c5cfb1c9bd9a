/*
 * Keeps a local sync table (SmsMessagesContract) in step with the device SMS table (SmsContract),
 * and runs batched inserts, updates and deletes on both through ContentResolver.applyBatch in
 * chunks of 50 operations. handleDbChange is the entry point after a change: it loads the linked
 * sync rows and every SMS row, then marks all linked records deleted, inserts a record for every
 * SMS, or reconciles the two tables by SMS id. A removed or changed SMS is recorded by setting the
 * sync row's sms_id to 0 and status to 2. queryPendingSyncs and deleteCompletedSyncRecords later
 * pick those rows out by their sync and id_sync flags. insertSmsBatch reports new SMS row ids
 * through the shared lists SmsSyncManager.backIds and addIds.
 */
package com.sn.cloudsync.dedup;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.sn.cloudsync.common.DebugLog;
import com.sn.cloudsync.common.SmsContract;
import com.sn.cloudsync.common.SmsMessagesContract;
import com.sn.cloudsync.storage.SmsSyncManager;
import com.sn.cloudsync.tools.GlobalTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

/**
 * Every member is static, so the class serves only as a holder for these helpers.
 */
public class SmsSyncHelper extends BaseSync {

	/** 短信的所有字段 */
	private static final String[] SMS_FULL_PROJECTION = { "_id", "address",
			"date", "type", "body" };
	/** 短信锁定状态字段 */
	private static final String[] LOCKED_PROJECTION = { "_id", "locked" };
	/** 短信的部分字段 */
	private static final String[] SMS_BRIEF_PROJECTION = { "_id", "address",
			"date" };
	/** 同步表记录的字段 */
	private static final String[] SYNC_RECORD_PROJECTION = { "_id", "sms_id",
			"status", "date" };
	/** 同步表的部分字段 */
	private static final String[] SYNC_DETAIL_PROJECTION = { "sms_id",
			"address", "date", "sync", "id_sync" };

	/**
	 * 查询所有 idsync!=0 and sms_id = 0数据
	 */
	public static Cursor queryPendingSyncs(Context context) {

		ContentResolver cr = context.getContentResolver();

		// Selects the rows that markSyncRecordsDeleted or markLinkedSyncRecordsDeleted left behind
		// (sms_id 0, status 2, sync 0) and that still carry a nonzero id_sync. Rows with id_sync 0
		// in that state are handled by deleteCompletedSyncRecords instead.
		return cr.query(SmsMessagesContract.CONTENT_URI, new String[] { "_id", "date" },
				"id_sync!=0 AND sms_id = 0 AND sync = 0 AND status = 2", null,
				null);
	}

	/**
	 * smsIds is pasted verbatim into an IN list, so the caller must pass a comma-separated list
	 * such as "3,8,12". Rows come back ordered by sms_id.
	 */
	public static final Cursor querySyncBySmsIds(Context context, String smsIds) {
		Cursor c = null;

		String selection = null;

		selection = "sms_id in( " + smsIds + ")";

		c = context.getContentResolver().query(SmsMessagesContract.CONTENT_URI,
				SYNC_RECORD_PROJECTION, selection, null, "sms_id");
		return c;
	}

	/**
	 * Returns the full projection (_id, address, date, type, body) from the SMS table, unsorted,
	 * for any caller-built filter.
	 */
	public static Cursor querySmsByWhere(Context context, String where,
			String[] wArgs) {
		return context.getContentResolver().query(SmsContract.CONTENT_URI,
				SMS_FULL_PROJECTION, where, wArgs, null);
	}

	/**
	 * Precondition: currentCursor is already on its first row and holds _id, address and date, in
	 * the order of the brief SMS projection. The do-while reads before moving, and the array is
	 * sized from getCount, so one sync row is built per SMS row. handleDbChange uses this when the
	 * sync table has no linked rows. Each new row starts with status 0 and sync 0.
	 */
	private static void insertSyncRecords(Context context,
			Cursor currentCursor, long modifyTime) {

		int i = 0;
		ContentValues[] arrayContentValues = new ContentValues[currentCursor
				.getCount()];

		do {
			ContentValues values = new ContentValues();
			values.put("sms_id", Long.valueOf(currentCursor.getLong(0)));
			values.put("address", currentCursor.getString(1));
			values.put("date", Long.valueOf(currentCursor.getLong(2)));
			values.put("lastmodifytime", Long.valueOf(modifyTime));
			values.put("status", Integer.valueOf(0));
			values.put("sync", Integer.valueOf(0));
			arrayContentValues[i] = values;
			i++;
		} while (currentCursor.moveToNext());
		insertSyncBatch(context, arrayContentValues);
	}

	/** 比对同步表与短信表：新增或变化的短信写入同步表，已删除或变化的记录标记为删除 */
	private static void reconcileSyncRecords(Context context,
			Cursor syncCursor, Cursor smsCursor, long modifyTime) {
		// Both cursors must already be on their first row, because each loop reads a row before
		// moving. smsCursor holds _id, address and date. syncCursor holds sms_id, address, date,
		// sync and id_sync. Both maps are keyed by the SMS id.
		HashMap<Integer, String[]> smsMap = new HashMap<Integer, String[]>();
		// toInsertMap holds SMS rows that need a fresh sync record. toDeleteMap holds sync rows
		// whose record must be marked deleted.
		HashMap<Integer, String[]> syncMap = new HashMap<Integer, String[]>();
		HashMap<Integer, String[]> toInsertMap = new HashMap<Integer, String[]>();
		HashMap<Integer, String[]> toDeleteMap = new HashMap<Integer, String[]>();

		do {
			String[] smsFields = new String[2];
			// Dates are read as strings here and below, so the comparison further down is textual,
			// not numeric.
			int i = smsCursor.getInt(0);
			String address = smsCursor.getString(1);
			String date = smsCursor.getString(2);

			smsFields[0] = address;
			smsFields[1] = date;
			smsMap.put(Integer.valueOf(i), smsFields);
		} while (smsCursor.moveToNext());

		do {
			String[] syncFields = new String[4];
			int i = syncCursor.getInt(0);
			String address = syncCursor.getString(1);
			String date = syncCursor.getString(2);
			String sync = syncCursor.getString(3);
			String idSync = syncCursor.getString(4);

			syncFields[0] = address;
			syncFields[1] = date;
			syncFields[2] = sync;
			syncFields[3] = idSync;
			syncMap.put(Integer.valueOf(i), syncFields);
		} while (syncCursor.moveToNext());

		Iterator<Entry<Integer, String[]>> smsIterator = smsMap
				.entrySet().iterator();

		while (smsIterator.hasNext()) {
			Entry<Integer, String[]> smsEntry = smsIterator.next();
			Integer key = smsEntry.getKey();

			// A key in both tables is kept only if address and date match. Example: SMS
			// {5:(A,100), 7:(B,200)} against sync {5:(A,100), 9:(C,300)}. Key 5 is dropped from
			// syncMap, 7 goes to toInsertMap, and 9 is picked up below for deletion.
			if (syncMap.containsKey(key)) {
				if ((!isFieldEqual(syncMap.get(key)[0],
						smsEntry.getValue()[0]))
						|| (!isFieldEqual(
								syncMap.get(key)[1],
								smsEntry.getValue()[1]))) {
					// A changed SMS is both re-inserted and deleted. Its key stays in syncMap, but
					// the loop below skips it because smsMap still contains it.
					toInsertMap.put(key, smsMap.get(key));
					toDeleteMap.put(key, syncMap.get(key));
					continue;
				}
				// Removing matched keys leaves syncMap holding only changed records and records
				// with no SMS, which the next loop scans.
				syncMap.remove(key);
				continue;
			}
			toInsertMap.put(key, smsMap
					.get(key));
		}

		Iterator<Entry<Integer, String[]>> syncIterator = syncMap
				.entrySet().iterator();

		while (syncIterator.hasNext()) {
			Entry<Integer, String[]> syncEntry = syncIterator.next();
			Integer key = syncEntry.getKey();
			// Key 0 groups the already-deleted records that querySyncLinked returns because their
			// id_sync is nonzero. They are never marked again.
			if ((!smsMap.containsKey(key))
					&& (key.intValue() != 0))
				toDeleteMap.put(key, syncMap
						.get(key));
		}
		// The old rows are marked deleted before the fresh ones go in, so a changed SMS keeps its
		// new row.
		if (toDeleteMap.size() != 0) {
			markSyncRecordsDeleted(context, toDeleteMap, modifyTime);
			toDeleteMap.clear();
		}
		if (toInsertMap.size() != 0) {
			insertSyncRecordsFromMap(context, toInsertMap, modifyTime);
			toInsertMap.clear();
		}
		if (smsMap.size() != 0)
			smsMap.clear();
		if (syncMap.size() != 0)
			syncMap.clear();
	}

	/**
	 * Only the map's keys, which are SMS ids, are used; the values are ignored. updateSyncBatch
	 * mode 0 selects by "sms_id = ?", so every sync row with that sms_id is set to sms_id 0,
	 * status 2 and sync 0.
	 */
	private static void markSyncRecordsDeleted(Context context,
			HashMap map, long modifyTime) {

		int i = 0;
		ContentValues[] valuesArray = new ContentValues[map
				.size()];
		String[] ids = new String[map.size()];
		Iterator iterator = map.entrySet().iterator();

		while (iterator.hasNext()) {
			Entry entry = (Entry) iterator.next();
			ids[i] = String.valueOf((Integer) entry.getKey());
			ContentValues values = new ContentValues();
			values.put("sms_id", Integer.valueOf(0));
			values.put("lastmodifytime", Long.valueOf(modifyTime));
			values.put("status", Integer.valueOf(2));
			values.put("sync", Integer.valueOf(0));

			valuesArray[i] = values;

			i++;
		}

		updateSyncBatch(context, valuesArray, ids, 0);
	}

	/**
	 * Inserts each ContentValues as a new SMS row, 50 per applyBatch call. For example, 120 values
	 * give batches of 50, 50 and 20.
	 */
	public static final void insertSmsBatch(Context context, List values) {

		int count = values.size();
		int index = 0;
		while (index < count) {
			ArrayList list = new ArrayList(50);
			// The inner loop always runs 50 times, but the index check stops adding once every
			// value is used, so the last batch holds only the remainder.
			for (int j = 0; j < 50; j++) {
				if (index < count) {
					Uri uri = Uri.parse("content://sms/");
					ContentProviderOperation.Builder builder = ContentProviderOperation
							.newInsert(uri);
					builder.withValues((ContentValues) values.get(index));
					ContentProviderOperation operation = builder.build();
					list.add(operation);
					index++;
				}
			}
			try {
				ContentProviderResult[] results = context.getContentResolver()
						.applyBatch("sms", list);
				for (int k = 0;; k++) {
					if (k >= results.length)
						break;

					// backIds gets exactly one entry per result, "-1" when no uri came back, so
					// its positions follow the input order. addIds gets only the ids of successful
					// inserts.
					if (results[k].uri == null) {
						SmsSyncManager.backIds.add("-1");
						DebugLog.debug("----增加短信--- 增加失败的----------");
					} else {
						DebugLog.debug("----增加短信---增加成功的-"
								+ String.valueOf(ContentUris
										.parseId(results[k].uri)));
						SmsSyncManager.backIds.add(String.valueOf(ContentUris
								.parseId(results[k].uri)));
						SmsSyncManager.addIds.add(String.valueOf(ContentUris
								.parseId(results[k].uri)));
					}
				}
			} catch (RemoteException e) {
				// On an exception the batch is only logged. No ids are added for it, and the outer
				// loop moves on to the next batch.
				Log.v("OperationMessage", e.toString());
			} catch (OperationApplicationException e) {
				Log.v("OperationMessage", e.toString());
			}
		}
	}

	/**
	 * Writes sync-table rows to the sync provider's authority in batches of 50. A failing batch is
	 * logged through GlobalTool and skipped, while batches already applied stay in place.
	 */
	private static void insertSyncBatch(Context context,
			ContentValues[] valuesArray) {

		int i = 0;
		while (i < valuesArray.length) {
			ArrayList operations = new ArrayList();
			for (int j = 0; j < 50; j++) {
				if (i < valuesArray.length) {
					ContentProviderOperation.Builder builder = ContentProviderOperation
							.newInsert(SmsMessagesContract.CONTENT_URI);
					builder.withValues(valuesArray[i]);
					ContentProviderOperation operation = builder.build();
					operations.add(operation);
					i++;
				}
			}
			try {
				context.getContentResolver().applyBatch(
						"com.mivaro.cloudsuncphoneclient.provider", operations);
			} catch (RemoteException | OperationApplicationException e) {
				GlobalTool.printLog(" ExceptionFileName : " + Thread.currentThread().getStackTrace()[2].getFileName());
				GlobalTool.printLog(" ExceptionLineNum : " + Thread.currentThread().getStackTrace()[2].getLineNumber());
			}
		}
	}

	/**
	 * mode 0：按 sms_id 更新为给定值；1：按 _id 标记已同步；2：按 sms_id 标记已同步
	 */
	public static void updateSyncBatch(Context context,
			ContentValues[] valuesArray,
			String[] ids, int mode) {
		// Callers must pass mode 0, 1 or 2, since only those branches advance i. In mode 0,
		// valuesArray must line up index by index with ids. Modes 1 and 2 set sync and id_sync to
		// 1 and never read valuesArray.
		int i = 0;
		while (i < ids.length) {

			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(50);
			if (mode == 0) {
				for (int k = 0; k < 50; k++) {
					if (i < ids.length) {
						ContentProviderOperation.Builder builder = ContentProviderOperation
								.newUpdate(SmsMessagesContract.CONTENT_URI);
						builder.withSelection("sms_id =?",
								new String[] { ids[i] });
						builder.withValues(valuesArray[i]);
						ContentProviderOperation op = builder.build();
						operations.add(op);
						i++;
					}
				}
			}
			if (mode == 1) {
				for (int j = 0; j < 50; j++) {
					if (i < ids.length) {
						ContentProviderOperation.Builder builder = ContentProviderOperation
								.newUpdate(SmsMessagesContract.CONTENT_URI);
						builder.withSelection("_id =?",
								new String[] { ids[i] });

						// Mode 1 targets rows by their own _id rather than by sms_id. Rows that
						// end with sms_id 0, status 2 and both flags at 1 are the ones
						// deleteCompletedSyncRecords removes.
						builder.withValue("sync", "1");
						builder.withValue("id_sync", "1");
						ContentProviderOperation operation = builder
								.build();
						operations.add(operation);
						i++;
					}
				}
			}

			if (mode == 2) {
				for (int k = 0; k < 50; k++) {
					if (i < ids.length) {
						ContentProviderOperation.Builder builder = ContentProviderOperation
								.newUpdate(SmsMessagesContract.CONTENT_URI);
						builder.withSelection("sms_id =?",
								new String[] { ids[i] });
						builder.withValue("sync", "1");
						builder.withValue("id_sync", "1");
						ContentProviderOperation operation = builder
								.build();
						operations.add(operation);
						i++;
					}
				}
			}
			try {
				// Each batch of up to 50 updates goes out separately. If one batch fails, only its
				// position is logged, and the loop continues with the remaining ids.
				context.getContentResolver().applyBatch(
						"com.mivaro.cloudsuncphoneclient.provider", operations);
			} catch (RemoteException | OperationApplicationException e) {
				GlobalTool.printLog(" ExceptionFileName : " + Thread.currentThread().getStackTrace()[2].getFileName());
				GlobalTool.printLog(" ExceptionLineNum : " + Thread.currentThread().getStackTrace()[2].getLineNumber());
			}
		}
	}

	/** 短信库变化时，根据同步表与短信表的内容更新同步表 */
	public static boolean handleDbChange(Context context, long modifyTime) {
		// The moveToFirst calls below do more than test for emptiness. They also place each cursor
		// on its first row, which the three helper methods need before their do-while loops.
		Cursor syncCursor = querySyncLinked(context);
		Cursor smsCursor = querySmsIds(context);

		// Case 1: there is no SMS row (or the query gave null). Any linked sync records are then
		// marked deleted.
		if (smsCursor == null || !smsCursor.moveToFirst()) {
			if (syncCursor != null && syncCursor.moveToFirst()) {
				try {
					markLinkedSyncRecordsDeleted(context, syncCursor,
							modifyTime);
				} catch (Exception e) {
					GlobalTool.printLog(" ExceptionFileName : " + Thread.currentThread().getStackTrace()[2].getFileName());
					GlobalTool.printLog(" ExceptionLineNum : " + Thread.currentThread().getStackTrace()[2].getLineNumber());
					Log.e("SYNC", "onDBChange deletedSyncBysmsEmpty() exception");
				} finally {
					if (smsCursor != null)
						smsCursor.close();
					if (syncCursor != null)
						syncCursor.close();
				}
				return true;
			}
			if (smsCursor != null)
				smsCursor.close();
			if (syncCursor != null) {
				syncCursor.close();
			}
			return true;
		}
		// Case 2: there are SMS rows but no linked sync rows, so a record is inserted for every
		// SMS.
		if (syncCursor == null || !syncCursor.moveToFirst()) {
			try {
				insertSyncRecords(context, smsCursor, modifyTime);
			} catch (Exception e) {
				GlobalTool.printLog(" ExceptionFileName : " + Thread.currentThread().getStackTrace()[2].getFileName());
				GlobalTool.printLog(" ExceptionLineNum : " + Thread.currentThread().getStackTrace()[2].getLineNumber());
				Log.e("SYNC", "onDBChange insertSyncBySyncEmpty() exception");
			} finally {
				if (smsCursor != null) {
					smsCursor.close();
				}
				if (syncCursor != null)
					syncCursor.close();
			}
			return true;
		}
		try {
			// Case 3: both tables have rows, so they are reconciled by SMS id. Every path returns
			// true, and failures are only logged.
			reconcileSyncRecords(context, syncCursor, smsCursor,
					modifyTime);
		} catch (Exception e) {
			GlobalTool.printLog(" ExceptionFileName : " + Thread.currentThread().getStackTrace()[2].getFileName());
			GlobalTool.printLog(" ExceptionLineNum : " + Thread.currentThread().getStackTrace()[2].getLineNumber());
		} finally {
			if (smsCursor != null) {
				smsCursor.close();
			}
			if (syncCursor != null)
				syncCursor.close();
		}
		return true;
	}

	/**
	 * Treats null and "" as the same value. Two empty fields match, one empty field and one
	 * non-empty field differ, and otherwise String.equals decides. For example, (null, "") gives
	 * true and ("A", null) gives false.
	 */
	private static boolean isFieldEqual(String first, String second) {

		boolean isEmpty1 = TextUtils.isEmpty(first);
		boolean isEmpty2 = TextUtils.isEmpty(second);

		if (isEmpty1 && !isEmpty2)
			return false;
		if (!isEmpty1 && !first.equals(second))
			return false;
		return true;
	}

	public static final ContentProviderResult[] deleteSmsBatch(Context context,
			String[] ids) {
		ContentProviderResult[] r = null;
		int i = 0;

		Uri deleteUri = Uri.parse("content://sms");
		int count = ids.length;
		while (i < count) {
			ArrayList list = new ArrayList(50);
			for (int j = 0; j < 50; j++) {
				if (i < count) {
					ContentProviderOperation.Builder builder = ContentProviderOperation
							.newDelete(ContentUris.withAppendedId(deleteUri,
									Long.valueOf(ids[i]).longValue()));
					ContentProviderOperation operation = builder.build();
					list.add(operation);
					i++;
				}
			}
			try {
				r = context.getContentResolver().applyBatch("sms",
						list);
			} catch (RemoteException e) {
				Log.v("OperationMessage", e.toString());
			} catch (OperationApplicationException e) {
				Log.v("OperationMessage", e.toString());
			}
		}
		return r;
	}

	public static Cursor queryBySmsId(Context context, String smsId) {
		// smsId is concatenated into the selection, so it must be a plain number.
		String selection = "sms_id = " + smsId;
		return context.getContentResolver().query(SmsMessagesContract.CONTENT_URI,
				new String[] { "_id",
						"date" }, selection,
				null, null);
	}

	public static Cursor querySyncByDates(Context context,
			String[] dates) {

		Cursor cursor = null;

		// A null or empty array returns a null cursor without any query.
		if ((dates == null) || (dates.length == 0))
			return cursor;
		StringBuffer buffer = new StringBuffer();
		buffer.append(dates[0]);

		// The loop has no exit condition of its own and returns once every date has been appended.
		// For example, {"100","200"} gives the selection "date IN(100,200) and status != 2",
		// ordered newest first.
		for (int i = 1;; i++) {
			if (i >= dates.length)
				return context.getContentResolver().query(
						SmsMessagesContract.CONTENT_URI,
						new String[] { "_id", "status",
								"sms_id",
								"date" },
						"date IN("
								+ buffer.toString()
								+ ") and status != 2",
						null, "date desc");
			buffer.append("," + dates[i]);
		}
	}

	public static void deleteCompletedSyncRecords(Context context) {
		// Removes two kinds of rows: deleted records whose id_sync is 0, and deleted records that
		// updateSyncBatch mode 1 or 2 has flagged with sync and id_sync set to 1.
		String where = "(id_sync = 0 AND sms_id = 0 AND sync = 0 AND status = 2 ) OR (id_sync = 1 AND sms_id = 0 AND sync = 1 AND status = 2 )";
		context.getContentResolver().delete(
				SmsMessagesContract.CONTENT_URI, where, null);
	}

	private static void markLinkedSyncRecordsDeleted(Context context,
			Cursor cursor, long modifyTime) {

		// The arrays are sized from countPendingSms (linked rows with status 0), not from the
		// cursor's row count. They are filled with one entry per cursor row whose sms_id is
		// nonzero.
		int i = countPendingSms(context);
		if (i != 0) {
			String[] ids = new String[i];
			ContentValues[] valuesArray = new ContentValues[i];
			int j = 0;
			do {
				// Column 0 is sms_id. Inside a do-while, continue jumps to moveToNext, so rows
				// with sms_id 0 (records already deleted) are skipped without ending the loop.
				if (cursor.getInt(0) == 0)
					continue;
				ContentValues values = new ContentValues();
				ids[j] = cursor.getString(0);
				values.put("sms_id", Integer.valueOf(0));
				values.put("lastmodifytime", Long.valueOf(modifyTime));
				values.put("status", "2");
				values.put("sync", "0");
				valuesArray[j] = values;
				j++;
			} while (cursor.moveToNext());
			updateSyncBatch(context, valuesArray,
					ids, 0);
		}
	}

	/**
	 * Each map value is {address, date}, as built by reconcileSyncRecords. The key is stored as
	 * the new row's sms_id, and nothing is written until the iterator is exhausted, after which
	 * all rows go to insertSyncBatch.
	 */
	private static void insertSyncRecordsFromMap(Context context,
			HashMap map, long modifyTime) {

		ContentValues[] valuesArray = new ContentValues[map
				.size()];
		String[] ids = new String[map.size()];
		Iterator iterator = map.entrySet().iterator();

		int i = 0;
		while (true) {
			if (!iterator.hasNext()) {
				insertSyncBatch(context, valuesArray);
				return;
			}
			Entry entry = (Entry) iterator.next();
			ids[i] = String.valueOf((Integer) entry.getKey());
			String[] fields = (String[]) entry.getValue();

			ContentValues values = new ContentValues();
			values.put("sms_id", ids[i]);
			values.put("address", fields[0]);
			values.put("date", fields[1]);
			values.put("lastmodifytime", Long.valueOf(modifyTime));
			values.put("status", Integer.valueOf(0));
			values.put("sync", Integer.valueOf(0));
			valuesArray[i] = values;
			i++;
		}
	}

	public static Cursor queryUnsynced(Context context) {
		// Selects records that are still linked to an SMS and not yet synced. Rows inserted by
		// this class start in that state with sync 0.
		String selection = "sms_id != 0 AND sync =  0";
		ContentResolver cr = context.getContentResolver();
		return cr.query(SmsMessagesContract.CONTENT_URI,
				SYNC_RECORD_PROJECTION, selection, null, null);
	}

	public static Cursor querySmsByIds(Context context, String arrayIds) {
		// arrayIds is pasted into the IN list verbatim and must be comma-separated. Results are
		// ordered by _id.
		String selection = "_id IN (" + arrayIds + ")";

		ContentResolver cr = context.getContentResolver();
		return cr.query(SmsContract.CONTENT_URI, SMS_FULL_PROJECTION, selection, null,
				"_id");
	}

	private static Cursor querySyncLinked(Context context) {
		// Keeps every row except those with both sms_id and id_sync at 0. Deleted records with a
		// nonzero id_sync are therefore included under sms_id 0, which reconcileSyncRecords and
		// markLinkedSyncRecordsDeleted both skip.
		String selection = "NOT (sms_id = 0 AND id_sync = 0)";
		ContentResolver cr = context.getContentResolver();
		String sortOrder = "sms_id asc";
		return cr.query(SmsMessagesContract.CONTENT_URI,
				SYNC_DETAIL_PROJECTION, selection, null, sortOrder);
	}

	public static Cursor querySmsByThreads(Context context,
			String threadIds) {
		// threadIds is pasted into the IN list verbatim. Rows whose type is 3 are left out, and
		// only _id is returned.
		String where = "thread_id IN(" + threadIds
				+ ") and type != 3";
		return context.getContentResolver().query(SmsContract.CONTENT_URI,
				new String[] { "_id" }, where, null, null);
	}

	private static Cursor querySmsIds(Context context) {
		ContentResolver cr = context.getContentResolver();
		// The column order (_id, address, date) is what insertSyncRecords and reconcileSyncRecords
		// read by index.
		String sortBy = "_id asc";
		return cr.query(SmsContract.CONTENT_URI, SMS_BRIEF_PROJECTION, null, null,
				sortBy);
	}

	public static Cursor querySmsLockState(Context context, String smsId) {
		// smsId is concatenated into the selection, so it must be a plain number. The cursor holds
		// _id and locked.
		String where = "_id = " + smsId;
		ContentResolver cr = context.getContentResolver();
		return cr.query(SmsContract.CONTENT_URI, LOCKED_PROJECTION, where, null, null);
	}

	private static int countPendingSms(Context context) {

		int i = 0;
		Cursor c = null;
		try {
			// Counts linked records with status 0. It returns 0 if the cursor is null or the query
			// throws, so markLinkedSyncRecordsDeleted then does nothing.
			String selection = "sms_id != 0 AND status = 0";
			c = context.getContentResolver().query(SmsMessagesContract.CONTENT_URI,
					new String[] { "_id" }, selection, null, null);
			if (c != null) {
				i = c.getCount();
			}
		} catch (Exception e) {
			return 0;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return i;
	}

	/**
	 * Passes null to BaseSync, since the static helpers need no instance state.
	 */
	protected SmsSyncHelper() {
		super(null);
	}
}
