/*
 * Reads call logs from the device through CallLogDao, turns rows into CallRecord objects and sync
 * items, and parses server vCard text back into field arrays. loadLocalCallLogs fills
 * CallLogSyncManager's serviceModels, tempList and syncTypes. buildCallLogItems then pairs
 * tempList and syncTypes entries by index with the caller's CallRecord list, adds the results to
 * recoverModels, and appends unsynced items through loadUnsyncedCallLogs. addCallLogFromVCard
 * writes into CallLogSyncManager.resultMap, using keys of "g" plus the record id or "l" plus a
 * prefix of the state. All results go into shared static collections that this code never clears,
 * so repeated calls accumulate.
 */
package com.sn.cloudsync.sync;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.sn.cloudsync.common.CallRecord;
import com.sn.cloudsync.common.ContactItem;
import com.sn.cloudsync.common.DebugLog;
import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.storage.CallLogSyncManager;
import com.sn.cloudsync.tools.GlobalTool;

import java.util.ArrayList;
import java.util.List;

public class CallLogSync {

	/**
	 * context
	 */
	private Context context;

	/**
	 * constructor
	 * 
	 * @param context
	 */
	public CallLogSync(Context context) {
		this.context = context;
	}

	/**
	 * Get the CallLog from the Cursor and store the relevant data into a
	 * CallRecord
	 * 
	 * @return CallRecord
	 */
	private static CallRecord readCallLog(Cursor cursor) {
		// Reads columns by position: 0 id, 1 number, 2 date, 3 duration, 4 type. The cursor's
		// projection must keep this order.
		CallRecord callRecord = new CallRecord();
		callRecord.callId = cursor.getString(0);
		callRecord.phoneNumber = cursor.getString(1);
		callRecord.date = Long.toString(cursor.getLong(2));
		callRecord.type = Integer.toString(cursor.getInt(4));
		// Type 3 with a non-zero duration stores "0". For example, type 3 with duration 45 gives
		// "0", while type 1 with duration 45 gives "45".
		if (cursor.getInt(4) == 3 && cursor.getInt(3) != 0)
			callRecord.duration = "0";
		else
			callRecord.duration = Integer.toString(cursor.getInt(3));
		return callRecord;
	}

	/**
	 * Collects the ids of the unsynced call logs.
	 * 
	 * @return the ids separated by commas, or null if there are none.
	 */
	private static String getCallLogIds(Context context) {
		// Holds the last id read. After the loop it is replaced by the joined list, and it stays
		// null when the cursor has no rows.
		String lastId = null;

		com.sn.cloudsync.dedup.CallLogDao contactDao = new com.sn.cloudsync.dedup.CallLogDao(
				context);
		StringBuffer filter = new StringBuffer();

		Cursor cursor = null;
		try {

			cursor = contactDao.queryUnsyncedRecords();
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					do {
						// The unsynced-record cursor carries the call log id in column 1, not
						// column 0.
						lastId = String.valueOf(cursor.getInt(1));
						filter.append(lastId).append(",");
						// Advancing first and then testing isAfterLast ends the loop right after
						// the last row.
						cursor.moveToNext();
					} while (!cursor.isAfterLast());
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}

		// Strips the trailing comma, so rows 4 and 9 build "4,9," and the method returns "4,9".
		if (filter.length() > 1) {
			lastId = filter.substring(0, filter.length() - 1);
		}

		return lastId;

	}

	/**
	 * 解析vcard
	 * 
	 * @param key
	 * @param vcard
	 * @return
	 */
	private static String parseVCardField(String key, String vcard) {
		// Takes the text after the key plus one separator character, up to the next newline. For
		// example, key "TEL" in "TEL:123\n" gives "123". Only the first occurrence of the key
		// counts, and a newline must follow it.
		int startIndex = vcard.indexOf(key);
		int endIndex = vcard.indexOf("\n", startIndex);
		String res = vcard.substring(startIndex + 1 + key.length(), endIndex);
		if (TextUtils.isEmpty(res)) {
			return "";
		}

		return res;
	}

	/**
	 * Joins the strings with commas.
	 * 
	 * @param chars
	 * @return null for a null or empty list
	 */
	public static String joinWithComma(List<String> chars) {
		// A null or empty list yields null, not an empty string, and callers pass that straight on
		// as an id list.
		if (chars == null || chars.size() == 0) {
			return null;
		}

		StringBuffer sb = new StringBuffer();
		for (String s : chars) {
			sb.append(s + ",");
		}

		// Drops the final comma, so ["3","8"] becomes "3,8".
		sb.setLength(sb.length() - 1);
		return sb.toString();
	}

	/**
	 * Get the CallRecord from the Cursor and store the relevant data into a
	 * CallRecord
	 * 
	 * @return CallRecord
	 */
	private static CallRecord readCallLogWithType(Cursor cursor) {
		// Uses the same column mapping as readCallLog, plus column 5 as the SIM id. It is only
		// used when SyncSettings reports a SIM id column.
		CallRecord callRecord = new CallRecord();
		callRecord.callId = cursor.getString(0);
		callRecord.phoneNumber = cursor.getString(1);
		callRecord.date = Long.toString(cursor.getLong(2));
		callRecord.type = Integer.toString(cursor.getInt(4));
		if (cursor.getInt(4) == 3 && cursor.getInt(3) != 0)
			callRecord.duration = "0";
		else
			callRecord.duration = Integer.toString(cursor.getInt(3));
		// Sim id mapping
		callRecord.simId = Integer.toString(cursor.getInt(5));
		return callRecord;
	}

	/**
	 * 加载未备份的通话记录，用于备份时装载客户端删除但是没有同步的通话记录
	 */
	public void loadUnsyncedCallLogs() {
		// Each row becomes an item with syncType 2. Its displayName is column 1 followed by column
		// 0, so 1200 and 7 give "12007". Items are appended to the shared recoverModels list.
		Cursor cursor = com.sn.cloudsync.dedup.CallLogDao
				.queryUnsyncedCalls(context);
		// Any exception is logged and swallowed, so items added before the failure stay in
		// recoverModels.
		try {
			if (null != cursor && cursor.moveToFirst()) {
				DebugLog.debug("------------用于备份时装载客户端删除但是没有同步的短信息---------------"
						+ "cursor.getCount()=" + cursor.getCount());
				ContactItem mservicemodel;
				do {
					mservicemodel = new ContactItem();
					mservicemodel.displayName = new StringBuilder(String
							.valueOf(String.valueOf(cursor.getLong(1)))).append(
							String.valueOf(cursor.getInt(0))).toString();
					mservicemodel.syncType = 2;
					DebugLog.debug("------------用于备份时装载客户端删除但是没有同步的短信息---------------"
							+ "mservicemodel.luid=" + mservicemodel.displayName);
					CallLogSyncManager.recoverModels.add(mservicemodel);
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			GlobalTool.printLogE(e.toString());
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}

	}

	/**
	 * opType 1002 loads only the ids returned by getCallLogIds, and 1000 loads every call log. Any
	 * other value leaves the cursor null, so no records are added, yet the second query below
	 * still runs with a null id list.
	 */
	public void loadLocalCallLogs(Context context, int opType) {
		Cursor cursor = null;
		List<String> mUidList = new ArrayList<String>();
		com.sn.cloudsync.dedup.CallLogDao callLogDao = new com.sn.cloudsync.dedup.CallLogDao(
				context);
		try {
			// Both branches add column 0 of each row to mUidList and one CallRecord to
			// serviceModels, in cursor order. The SIM-aware branch uses the query and reader that
			// include column 5.
			if (SyncSettings.hasSimIdColumn()) {
				if (opType == 1002) {
					String ids = getCallLogIds(context);
					// When there are no unsynced records, ids is null and the cursor stays null.
					if (ids != null) {
						cursor = callLogDao.queryCallLogsByIds(context, ids,
								SyncSettings.hasSimIdColumn());
					}
				} else if (opType == 1000) {
					cursor = callLogDao.queryAllCallLogsWithSim();
				}

				if (null != cursor && cursor.moveToFirst()) {
					do {
						mUidList.add(String.valueOf(cursor.getInt(0)));
						CallLogSyncManager.addServiceModel(readCallLogWithType(cursor));
					} while (cursor.moveToNext());
				}
			} else {
				if (opType == 1002) {
					String ids = getCallLogIds(context);
					if (ids != null) {
						cursor = callLogDao.queryCallLogsByIds(context, ids,
								SyncSettings.hasSimIdColumn());
					}
				} else if (opType == 1000) {
					cursor = callLogDao.queryAllCallLogs();
				}

				if (null != cursor && cursor.moveToFirst()) {
					do {
						DebugLog.debug("---从系统数据库捞出来的数量---"
								+ cursor.getColumnCount() + "---------"
								+ cursor.getCount());
						mUidList.add(String.valueOf(cursor.getInt(0)));
						CallLogSyncManager.addServiceModel(readCallLog(cursor));
					} while (cursor.moveToNext());
				}
			}

		} catch (Exception e) {
			GlobalTool.printLogE(e.toString());
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}

		// read mUidList
		String uidIds = joinWithComma(mUidList);
		try {
			cursor = callLogDao.querySyncByCallIds(uidIds);
			if (null != cursor && cursor.moveToFirst()) {
				do {
					// Same "column 3 then column 0" key format as loadUnsyncedCallLogs. tempList
					// and syncTypes grow together, so equal indexes belong to the same row.
					CallLogSyncManager.tempList
							.add(new StringBuilder(String.valueOf(String
									.valueOf(cursor.getLong(3)))).append(
									String.valueOf(cursor.getInt(0))).toString());
					CallLogSyncManager.syncTypes.add(cursor.getInt(2));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			DebugLog.debug("-------can not find id of system in sync");
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}

		DebugLog
				.debug("-----------------------------------------------mUidList = "
						+ CallLogSyncManager.tempList.size()
						+ "-----------CloneCallLogList="
						+ CallLogSyncManager.serviceModels.size());
	}

	/**
	 * Builds the sync items from the call records.
	 * 
	 * @return the number of items, or 0 if the sizes do not match
	 */
	public int buildCallLogItems(List<CallRecord> mCallLogs) {
		// Items are built only when tempList holds exactly as many entries as mCallLogs, and index
		// i pairs tempList, syncTypes and mCallLogs. For example, 3 records with a tempList of
		// size 3 add 3 items, but a tempList of size 2 adds nothing and returns 0.
		int num = mCallLogs.size();
		int addCallNumber = 0;

		if (CallLogSyncManager.tempList.size() == num) {
			for (int i = 0; i < num; i++) {
				ContactItem mservicemodel = new ContactItem();
				mservicemodel.displayName = (String) CallLogSyncManager.tempList.get(i);
				mservicemodel.syncType = (Integer) CallLogSyncManager.syncTypes.get(i);
				// With simIdColumn set, the vCard text includes the SIM id. That text is stored in
				// the phoneNumber field.
				if (SyncSettings.simIdColumn) {
					mservicemodel.phoneNumber = mCallLogs.get(i)
							.toVCardWithSim().toString();
				} else {
					mservicemodel.phoneNumber = mCallLogs.get(i).toVCard()
							.toString();
				}
				CallLogSyncManager.recoverModels.add(mservicemodel);

				DebugLog
						.debug("----用于组装增加的通话记录item和删除的通话记录item-"
								+ mservicemodel.displayName + "-----"
								+ mservicemodel.syncType + "----"
								+ mservicemodel.phoneNumber);
			}

			// Counted before loadUnsyncedCallLogs appends its items, so those are not included.
			// Items already in recoverModels before this call are.
			addCallNumber = CallLogSyncManager.recoverModels.size();
			loadUnsyncedCallLogs();
		}
		return addCallNumber;
	}

	/**
	 * 解析VCard
	 * 
	 * @param model
	 * @param recordType
	 * @param state
	 * @param recordId
	 */
	public static void addCallLogFromVCard(String model, int recordType,
			String state, String recordId) {

		// With recordType 0, each block starting at "VERSION:2.1" is parsed in turn until no
		// further marker is found.
		if (recordType == 0) {
			int index, index_b = -1;
			while (true) {
				// index_b is -1 only on the first pass. Later searches start just past the
				// previous marker.
				if (index_b == -1) {
					index = model.indexOf("VERSION:2.1");
				} else {
					index = model.indexOf("VERSION:2.1", index_b + "VERSION:2.1".length());
				}

				if (index < 0) {
					break;
				} else {
					index_b = index;
				}

				// data spans from one character after the marker up to END:VCARD.
				int bIndex = model.indexOf("END:VCARD", index);
				String data = model.substring(index + "VERSION:2.1".length() + 1, bIndex);

				if (SyncSettings.hasSimIdColumn()) {
					// Sim id mapping
					if (model.contains("SIMID")) {
						String[] mm = new String[6];
				        mm[0] = parseVCardField("TEL", data);
				        mm[1] = parseVCardField("DURATION", data);
				        mm[2] = parseVCardField("DATE", data);
						String type = parseVCardField("TYPE", data);
						// Any type other than "1", "2" or "3" is stored as "1". For example, "5"
						// or an empty field becomes "1".
						if (!type.equals("1") && !type.equals("2") && !type.equals("3"))
				        {
							type = "1";
				        }
						mm[3] = type;
						//simId
						mm[4] = parseVCardField("SIMID", data);
				        mm[5] = String.valueOf(recordType);
				        DebugLog.debug("-doAddCallLog----" + mm[0] + "----" + mm[1] + "----" + mm[2] + "----" + mm[3] + "---"
				        		+ mm[4] + "----" + mm[5] + "----" + recordId);
				        // Every block uses the same key "g" plus recordId, so with two cards and
				        // id 7 only the second card's fields remain under "g7".
				        CallLogSyncManager.resultMap.put("g" + recordId, mm);
					} else {
						String[] mm = new String[5];
						mm[0] = parseVCardField("TEL", data);
						mm[1] = parseVCardField("DURATION", data);
						mm[2] = parseVCardField("DATE", data);
						String type = parseVCardField("TYPE", data);
				        if (!type.equals("1") && !type.equals("2") && !type.equals("3"))
				        {
				        	type = "1";
				        }
						mm[3] = type;
				        mm[4] = String.valueOf(recordType);
				        DebugLog.debug("-doAddCallLog----" + mm[0] + "----" + mm[1] + "----" + mm[2] + "----" + mm[3] + "---" + mm[4] + "----" + recordId);
				        CallLogSyncManager.resultMap.put("g" + recordId, mm);
					}
				} else {
					String[] mm = new String[5];
					mm[0] = parseVCardField("TEL", data);
					mm[1] = parseVCardField("DURATION", data);
					mm[2] = parseVCardField("DATE", data);
					String type = parseVCardField("TYPE", data);
			        if (!type.equals("1") && !type.equals("2") && !type.equals("3"))
			        {
			        	type = "1";
			        }
					mm[3] = type;
			        mm[4] = String.valueOf(recordType);
			        DebugLog.debug("-doAddCallLog----" + mm[0] + "----" + mm[1] + "----" + mm[2] + "----" + mm[3] + "---" + mm[4] + "----" + recordId);
			        CallLogSyncManager.resultMap.put("g" + recordId, mm);
				}
			}
		}

		// The key is "l" plus the first 13 characters of state, so state must have at least 13
		// characters. The value holds "lu" plus the full state, and the record id.
		if (recordType == 2) {
			String[] mm = new String[2];
			String key = "l" + state.substring(0, 13);
			mm[0] = "lu" + state;
			mm[1] = recordId;

			DebugLog
					.debug("--把vcard解析成CallLogItem的数据结构---mm[0] = "
							+ key);
			CallLogSyncManager.resultMap.put(key, mm);
		} else {
			DebugLog
					.debug("ChangeCallLogsStorage.java doAddCallLog() sync exception----status = "
							+ recordType);
		}

	}
}
