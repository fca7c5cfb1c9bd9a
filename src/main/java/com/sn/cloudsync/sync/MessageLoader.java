/*
 * Loads SMS rows for backup into the static lists of SmsSyncManager and pairs them into
 * ContactItem entries ready to upload. It also parses vCard replies back into
 * SmsSyncManager.resultMap. loadMessages must run first: it fills syncItems with messages, and
 * backupItems and syncTypes from the sync table. mergeRecords then zips the three lists by index
 * into pendingIds and appends the rows from backupUnsynced. Query errors are logged and swallowed,
 * so a failed query shows up only as shorter lists.
 */
package com.sn.cloudsync.sync;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.sn.cloudsync.common.ContactItem;
import com.sn.cloudsync.common.DebugLog;
import com.sn.cloudsync.common.SmsMessage;
import com.sn.cloudsync.dedup.SmsSyncHelper;
import com.sn.cloudsync.storage.SmsSyncManager;
import com.sn.cloudsync.tools.GlobalTool;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class MessageLoader {
	private Context context;

	public MessageLoader(Context context) {
		this.context = context;
	}

	/**
	 * 从游标将短信信息封装到bean中
	 */
	private static SmsMessage readMessageItem(Context context, Cursor cursor) {
		// Reads by column position, so the cursor must hold id, address, time, type and body in
		// columns 0 to 4.
		SmsMessage item = new SmsMessage();
		item.messageId = cursor.getInt(0);
		item.address = cursor.getString(1);
		item.time = cursor.getLong(2);
		item.type = cursor.getInt(3);
		item.body = cursor.getString(4);
		return item;
	}

	/**
	 * 把查询到的id以","分割开,返回一个字符串
	 */
	private static String queryLuidCsv(Context context) {
		Cursor smsSyncCursor = SmsSyncHelper.queryUnsynced(context);
		StringBuffer sb = new StringBuffer();
		try {
			if (smsSyncCursor != null && smsSyncCursor.getCount() > 0) {
				smsSyncCursor.moveToFirst();
				do {
					// Column 1 of each unsynced row supplies the id, and ids are joined with
					// commas; for example rows 5 and 7 build "5,7,".
					sb = sb.append(String.valueOf(smsSyncCursor.getInt(1)))
							.append(",");
					smsSyncCursor.moveToNext();
				} while (!smsSyncCursor.isAfterLast());
			}
		} finally {
			if (smsSyncCursor != null)
				smsSyncCursor.close();
		}
		// The trailing comma is cut, so "5,7," becomes "5,7". A single id such as "5," still
		// passes the length test, while no rows gives null, which callers must check before
		// querying.
		return ((sb.length() > 1) ? sb.substring(0, sb.length() - 1) : null);
	}

	/**
	 * 解码BODY 字段
	 */

	public static String decodeBody(String type, String vcardStr) {
		// Takes the text between the end of type and the next END:BODY after it, so type is
		// expected to appear before that marker.
		int start = vcardStr.indexOf(type);
		String resultStr = vcardStr.substring(start + type.length(),
				vcardStr.indexOf("END:BODY", start));

		if (!TextUtils.isEmpty(resultStr)) {
			// Colons, '=' signs, line breaks and other whitespace are dropped so only hex digits
			// remain; for example ":41 42" becomes "4142", which is decoded below to bytes 0x41
			// 0x42 and the string "AB".
			String hexStr = resultStr.replace(":", "").replace("=", "").replace
					("\r\n", "").replace("\n", "").replaceAll("\\s+", "");
			// Each pair of hex digits is one byte, so an odd digit count makes the last substring
			// run past the end and throw.
			byte[] bytes = new byte[hexStr.length() / 2];
			for (int i = 0; i < hexStr.length(); i += 2) {
				byte value = (byte) Integer
						.parseInt(hexStr.substring(i, i + 2), 16);
				bytes[i / 2] = value;
			}
			try {
				resultStr = new String(bytes, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				GlobalTool.printLog(" ExceptionFileName : "
						+ Thread.currentThread().getStackTrace()[2]
								.getFileName());
				GlobalTool.printLog(" ExceptionLineNum : "
						+ Thread.currentThread().getStackTrace()[2]
								.getLineNumber());
				// A null result means the UTF-8 charset was unavailable, while an empty body
				// yields an empty string.
				resultStr = null;
			}
		} else {
			resultStr = "";
		}
		return resultStr;
	}

	/**
	 * 把一个List<String>内容用","分割,返回一个字符串
	 */
	public static String joinList(List<String> smsIdsList) {
		StringBuffer buffer = new StringBuffer();
		if (smsIdsList != null && smsIdsList.size() != 0) {
			buffer.append(smsIdsList.get(0));
			// Removes the first element from the caller's list, so the list is one shorter after
			// the call. For ["3","8"] the result is "3,8".
			smsIdsList.remove(0);
			for (String uid : smsIdsList) {
				buffer.append("," + uid);
			}
			return buffer.toString();
		}
		// A null or empty list gives null rather than an empty string.
		return null;
	}

	/**
	 * 按状态解析vcard结果并存入结果表
	 */

	public static void storeLogs(String vcard, int status, String luid,
			String push_id) {
		// Status 0 walks every VERSION:2.1 block in vcard. Each block runs from one character past
		// the marker to just before END:VCARD.
		if (status == 0) {
			String splitKey = "VERSION:2.1";
			int testStart = -1;
			while (true) {
				if (testStart == -1) {
					testStart = vcard.indexOf(splitKey);
				} else {
					// Searching from past the previous match keeps the loop advancing; it ends
					// when no further marker is found.
					testStart = vcard.indexOf(splitKey, testStart
							+ splitKey.length());
				}

				if (testStart < 0) {
					break;
				}
				int end = vcard.indexOf("END:VCARD", testStart);
				String info = vcard.substring(testStart + splitKey.length() + 1,
						end - 1);

				// Array order is address, time, type, decoded body, then status.
				String[] m = new String[5];
				m[0] = extractValue("ADDRESS_VCARD", info);

				m[1] = extractValue("TIME", info);

				m[2] = extractValue("TYPE", info);

				m[3] = decodeBody("BEGIN:BODY", info);
				m[4] = String.valueOf(status);

				DebugLog.debug("--把vcard解析成MessageItem的数据结构---" + m[0] + "----" + m[1]
						+ "----" + m[2] + "----" + m[3] + "---" + m[4] + "----"
						+ push_id);
				SmsSyncManager.resultMap.put("g" + push_id, m);
			}
		}
		// Status 2 stores the prefixed luid and push_id under "l" plus the first 13 characters of
		// luid, so luid must be at least 13 characters long.
		if (status == 2) {
			String[] mm = new String[2];
			mm[0] = "lu" + luid;
			mm[1] = push_id;
			String key = "l" + luid.substring(0, 13);
			DebugLog.debug("--把vcard解析成MessageItem的数据结构---mm[0] = " + key);
			SmsSyncManager.resultMap.put(key, mm);
		} else {
			DebugLog
					.debug("ChangeMessagesStorage.java doAddMessageLog() sync exception----status = "
							+ status);
		}
	}

	/**
	 * 从字符串中截取指定的字段
	 */
	private static String extractValue(String type, String vcardStr) {
		int start = vcardStr.indexOf(type);
		// The +1 skips one separator after the field name; for info "TIME:42\nTYPE:1" and type
		// "TIME" the text runs from index 5 to the newline at index 7, giving "42".
		String resultStr = vcardStr.substring(start + 1 + type.length(),
				vcardStr.indexOf("\n", start));
		if (TextUtils.isEmpty(resultStr))
			resultStr = "";
		return resultStr;
	}

	public void backupUnsynced() {
		ContactItem mservicemodel;
		Cursor smsSyncCursor;
		// Each row becomes a ContactItem with syncType 2 and no vCard text. Its displayName joins
		// column 1 (long) and column 0 (int), so 123 and 4 give "1234".
		smsSyncCursor = SmsSyncHelper.queryPendingSyncs(context);

		DebugLog
				.debug("------------------用于备份时装载客户端删除但是没有同步的短信息--------------------"
						+ smsSyncCursor);
		try {
			if (smsSyncCursor != null && smsSyncCursor.moveToFirst()) {
				do {
					DebugLog
							.debug("---------------用于备份时装载客户端删除但是没有同步的短信息-----------------------"
									+ smsSyncCursor.getCount()
									+ "----"
									+ String.valueOf(smsSyncCursor.getLong(1)));
					mservicemodel = new ContactItem();
					mservicemodel.displayName = (String
							.valueOf(smsSyncCursor.getLong(1)) + String
							.valueOf(smsSyncCursor.getInt(0)));
					mservicemodel.syncType = 2 ;
					SmsSyncManager.pendingIds.add(mservicemodel);
					DebugLog
							.debug("--用于备份时装载客户端删除但是没有同步的短信息--mservicemodel.luid ="
									+ String.valueOf(smsSyncCursor.getLong(1))
									+ String.valueOf(smsSyncCursor.getInt(0)));
				} while (smsSyncCursor.moveToNext());
			}
		} catch (Exception e) {
			GlobalTool.printLog(" ExceptionFileName : "
					+ Thread.currentThread().getStackTrace()[2].getFileName());
			GlobalTool.printLog(" ExceptionLineNum : "
					+ Thread.currentThread().getStackTrace()[2].getLineNumber());
		} finally {
			if (smsSyncCursor != null)
				smsSyncCursor.close();
		}
	}

	/**
	 * 装载短信
	 */
	public void loadMessages(Context context, int type, String ids) {

		Cursor smsSyncCursor = null;
		Cursor cursor = null;
		List<String> smsIdsList = new ArrayList<String>();
		String smsIds = null;
		try {
			String idsCsv = null;
			// Type 4003 loads the messages whose ids come from queryLuidCsv, and 4001 those listed
			// in ids. Any other type, or having no unsynced ids, leaves cursor null, so nothing is
			// loaded.
			if (4003 == type) {
				idsCsv = queryLuidCsv(context);
				if (idsCsv != null) {
					cursor = SmsSyncHelper.querySmsByIds(context, idsCsv);
				}
			} else if (4001 == type) {
				GlobalTool.printLog("mids == " + ids);
				cursor = SmsSyncHelper.querySmsByIds(context, ids);
			}
			if (cursor != null && cursor.moveToFirst()) {
				do {
					DebugLog.debug("--全备份的入口方法----"
							+ cursor.getColumnCount() + "---------"
							+ cursor.getCount());
					// Each loaded id is kept so that the sync-table lookup below covers the same
					// messages.
					smsIdsList.add(String.valueOf(cursor.getInt(0)));
					SmsMessage item = readMessageItem(context, cursor);
					SmsSyncManager.addSyncItem(item);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			GlobalTool.printLog(" ExceptionFileName : "
					+ Thread.currentThread().getStackTrace()[2].getFileName());
			GlobalTool.printLog(" ExceptionLineNum : "
					+ Thread.currentThread().getStackTrace()[2].getLineNumber());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		// joinList returns null when no message was loaded.
		smsIds = joinList(smsIdsList);
		try {
			GlobalTool.printLog("ids == " + smsIds);
			smsSyncCursor = SmsSyncHelper.querySyncBySmsIds(context, smsIds);

			if (smsSyncCursor != null && smsSyncCursor.moveToFirst()) {
				do {

					// Each sync row adds column 3 followed by column 0 to backupItems and column 2
					// to syncTypes, in the order the query returns them. mergeRecords relies on
					// that order matching syncItems.
					SmsSyncManager.backupItems.add(String
							.valueOf(smsSyncCursor.getLong(3))
							+ String.valueOf(smsSyncCursor.getInt(0)));
					SmsSyncManager.syncTypes.add(smsSyncCursor.getInt(2));
				} while (smsSyncCursor.moveToNext());
			}
		} catch (Exception e) {
			GlobalTool.printLog(" ExceptionFileName : "
					+ Thread.currentThread().getStackTrace()[2].getFileName());
			GlobalTool.printLog(" ExceptionLineNum : "
					+ Thread.currentThread().getStackTrace()[2].getLineNumber());

		} finally {
			if (smsSyncCursor != null)
				smsSyncCursor.close();
		}
	}

	/**
	 * 把加载的短信信息封装后加入待同步列表
	 */

	public int mergeRecords(List<SmsMessage> smsList) {
		int total = 0;

		int size = smsList.size();

		// Returns 0 without changes when either list is shorter than smsList. syncTypes may be
		// longer, but backupItems must match the size exactly for any merge to happen.
		if (SmsSyncManager.backupItems.size() < size) {
			return total;
		}
		if (SmsSyncManager.syncTypes.size() < size) {
			return total;
		}

		if (SmsSyncManager.backupItems.size() == size) {
			// Messages are paired with backupItems and syncTypes by index, so all three lists must be
			// in the same order.
			for (int i = 0; i < size; i++) {
				StringBuffer sb = new StringBuffer();
				ContactItem mitem = new ContactItem();
				// phoneNumber carries the message's vCard text.
				sb = sb.append(smsList.get(i).toVCard());
				mitem.displayName = (String) SmsSyncManager.backupItems.get(i);
				mitem.syncType = (Integer) SmsSyncManager.syncTypes.get(i);
				mitem.phoneNumber = sb.toString();
				SmsSyncManager.pendingIds.add(mitem);
			}
			// total counts all of pendingIds, including entries added before this call, and is
			// taken before backupUnsynced appends more; for example, 3 merged into an empty list
			// returns 3 even if two pending rows are added afterwards.
			total = SmsSyncManager.pendingIds.size();
			backupUnsynced();
		}
		return total;
	}
}
