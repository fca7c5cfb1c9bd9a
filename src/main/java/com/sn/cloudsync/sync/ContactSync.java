/*
 * Moves contacts between ContactStorage's shared model list and the device contacts provider
 * through ContactDao, and reports progress to a ContactStorageHandler with message codes 1003,
 * 2001 and 4001. Backup and restore map each model's numeric displayName, which holds a contact
 * id, to its list index. They then look those contacts up, write raw ids into the models' address
 * field, and start a ContactRestoreThread in mode 0 or 1. startContactSync and syncContactsByIds
 * instead start a ParserThread with a selection string. ContactSyncService's cancel flag is
 * checked between steps, and a cancel during mapping clears the shared list.
 */
package com.sn.cloudsync.sync;

import android.content.Context;
import android.database.Cursor;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.sn.cloudsync.common.ContactItem;
import com.sn.cloudsync.common.DebugLog;
import com.sn.cloudsync.dedup.ContactDao;
import com.sn.cloudsync.service.ContactSyncService;
import com.sn.cloudsync.storage.ContactStorage;
import com.sn.cloudsync.storage.ContactStorageHandler;
import com.sn.cloudsync.tools.GlobalTool;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 对手机内存的读取
 */

public class ContactSync {

	private Context context;
	/**
	 * Replaced by startContactSync and syncContactsByIds, so later messages from this object go to
	 * the last handler given.
	 */
	private ContactStorageHandler handler;

	public ContactSync(Context context,
			ContactStorageHandler distributionHandler) {
		super();
		this.handler = distributionHandler;
		this.context = context;
	}

	/**
	 * 对联系人数据库操作的接口
	 * 
	 * @param context
	 * @return 0： 成功，-1：失败
	 */
	public static int insertRawContacts(Context context, long mUserId,
			String[] insertData) {
		// Returns 0 on success and -1 on any exception. Stack frame 2 is this method's caller, so
		// the log names the caller's file and line rather than the exception.
		int ret = 0;
		try {
			ContactDao.insertRawContacts(context, mUserId, insertData);
		} catch (Exception e) {
			GlobalTool.printLog(" ExceptionFileName : "
					+ Thread.currentThread().getStackTrace()[2].getFileName());
			GlobalTool.printLog(" ExceptionLineNum : "
					+ Thread.currentThread().getStackTrace()[2].getLineNumber());
			ret = -1;
		}
		return ret;

	}

	/**
	 * 清除联系人数据库
	 * 
	 * @param context
	 */
	public static void clearContactData(Context context) {
		try {
			ContactDao.clearContacts(context);
		} catch (Exception e) {
			GlobalTool.printLog(" ExceptionFileName : "
					+ Thread.currentThread().getStackTrace()[2].getFileName());
			GlobalTool.printLog(" ExceptionLineNum : "
					+ Thread.currentThread().getStackTrace()[2].getLineNumber());
		}
	}

	/**
	 * Saves the contacts of the given indexes and writes the returned ids back
	 * into the matching models.
	 * 
	 * @param context
	 * @param indexMap
	 */
	public static void saveContacts(Context context, HashMap indexMap) {
		// The i-th returned id goes to the model at the i-th entry's key, in indexMap's iteration
		// order. For example, entries for 3 and 8 with ids ["101","102"] set model 3 to "101" and
		// model 8 to "102". This relies on ContactDao returning ids in that same order.
		List ids = ContactDao.saveContacts(context, indexMap);
		if (ids != null && ids.size() != 0) {
			int i = 0;
			for (Map.Entry entry : (Set<Map.Entry>) indexMap.entrySet()) {
				int index = (Integer) entry.getKey();
				// displayName holds a contact id here, not a name.
				ContactStorage.getModelList().get(index).displayName = (String) ids.get(i);
				i++;
			}
		}
	}

	/**
	 * 更新联系人
	 * 
	 * @param ids
	 */
	public static int updateRawContacts(Context context, long mUserId,
			String[] ids) {
		int ret = 0;
		try {
			ContactDao.updateRawContacts(context, ids, mUserId);
		} catch (Exception e) {
			GlobalTool.printLog(" ExceptionFileName : "
					+ Thread.currentThread().getStackTrace()[2].getFileName());
			GlobalTool.printLog(" ExceptionLineNum : "
					+ Thread.currentThread().getStackTrace()[2].getLineNumber());
			ret = -1;
		}
		return ret;
	}

	/**
	 * 获取联系人ID
	 * 
	 * @param const_index
	 * @param mUserId
	 */
	private static String[] fetchContactIds(Context context,
			HashMap<String, Integer> const_index, long mUserId) {
		// Returns null when the query fails, the cursor has no rows, or any exception occurs.
		// const_index is filled by ContactDao.collectContactIds.
		Cursor cursor = null;
		String[] ids = null;
		try {
			cursor = queryRawContacts(context, mUserId);
			if (null != cursor && cursor.moveToFirst()) {
				ids = ContactDao.collectContactIds(cursor, const_index);
			}
		} catch (Exception e) {

		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return ids;
	}

	/**
	 * 查询联系人表
	 * 
	 * @return
	 */
	private static Cursor queryRawContacts(Context context, long mUserId) {
		Cursor cur = null;
		try {
			cur = ContactDao.queryRawContacts(context);
		} catch (Exception e) {
			GlobalTool.printLog(" ExceptionFileName : "
					+ Thread.currentThread().getStackTrace()[2].getFileName());
			GlobalTool.printLog(" ExceptionLineNum : "
					+ Thread.currentThread().getStackTrace()[2].getLineNumber());
		}
		return cur;
	}

	/**
	 * 生成本地存放的云端联系人id与位置Index的对应关系
	 * 
	 * @return
	 */
	private HashMap<String, Integer> buildIdIndexMap() {

		// Maps each displayName to its list index and skips models that are null, have an empty
		// name or have id 0. For example, ["12","","0"] gives {"12"→0}. A non-numeric name makes
		// Integer.valueOf throw out of this method.
		HashMap<String, Integer> const_index = new HashMap<String, Integer>();
		int size = ContactStorage.getModelList().size();
		for (int i = 0; i < size; i++) {
			// On cancel it sends 1003, clears the shared list and returns the partial map.
			if (ContactSyncService.isSyncCancel()) {
				Message message = new Message();
				message.what = 1003;
				handler.sendMessage(message);
				ContactStorage.getModelList().clear();
				break;
			} else {
				ContactItem model = ContactStorage.getModelList().get(i);
				if (null != model && !TextUtils.isEmpty(model.displayName)) {
					int remote_contact_id = Integer.valueOf(model.displayName);
					if (remote_contact_id != 0) {
						const_index.put(model.displayName, i);
					}
				}
			}

		}
		return const_index;

	}

	/**
	 * 开始备份
	 */
	public void startBackup() {
		// An empty or missing list reports 1003 (done, nothing written) and starts no thread.
		if (ContactStorage.getModelList() == null
				|| ContactStorage.getModelList().size() == 0) {
			Message message = new Message();
			message.what = 1003;
			handler.sendMessage(message);
			return;
		}
		// 生成对应关系
		HashMap<String, Integer> const_index = buildIdIndexMap();
		// A cancel stops the restore thread (mode 0) from starting.
		if (ContactSyncService.isSyncCancel()) {
			return;
		}
		// 更新联系人
		queryContactsByIds(const_index);
		// Mode 0 selects backup. A failure to start the thread is ignored, and no message is sent.
		try {
			new ContactRestoreThread(context,
					0, handler).start();
		} catch (Exception e) {
		}
	}

	/**
	 * 格式大括号包的id,用于更新联系人表
	 * 
	 * @param const_index
	 */
	private void queryContactsByIds(HashMap<String, Integer> const_index) {
		// Builds a selection such as "_id IN(12,34)" from the map keys. An empty or null map
		// returns without querying.
		if (null == const_index || const_index.size() == 0) {
			return;
		}
		StringBuffer sb = new StringBuffer();
		sb.append(ContactsContract.Contacts._ID).append(" IN(");
		for (Map.Entry<String, Integer> entry : const_index.entrySet()) {
			sb.append(entry.getKey()).append(",");
		}
		sb.setLength(sb.length() - 1);
		sb.append(")");
		Cursor cursor = null;
		try {
			cursor = ContactDao.queryContacts(context, sb.toString());
			restoreContactIds(cursor, const_index);
		} catch (Exception e) {
			GlobalTool.printLog(" ExceptionFileName : "
					+ Thread.currentThread().getStackTrace()[2].getFileName());
			GlobalTool.printLog(" ExceptionLineNum : "
					+ Thread.currentThread().getStackTrace()[2].getLineNumber());
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}

	}

	/**
	 * 恢复联系人号码
	 * 
	 * @param cursor
	 * @param const_index
	 */
	private void restoreContactIds(Cursor cursor, HashMap<String, Integer> const_index) {
		// Row columns are 0 contact id, 1 raw id, 2 target id, 3 command and 4 dirty. Only dirty
		// rows whose contact id is in the map change a model.
		if (cursor != null && cursor.moveToFirst()) {
			do {
				int ids = cursor.getInt(0);
				int raw_id = cursor.getInt(1);
				int target_id = cursor.getInt(2);
				int cmd_id = cursor.getInt(3);
				int dirty = cursor.getInt(4);
				if (dirty != 0) {
					if (const_index.containsKey(String.valueOf(ids))) {
						ContactItem model = ContactStorage.getModelList().get(const_index.get(String.valueOf(ids)));
						model.address = String.valueOf(raw_id);
						DebugLog.warn("恢复 contact_id =" + target_id
								+ " ; raw_id =" + raw_id);
						// For models with syncType 2, raw contacts of a non-zero target are
						// deleted unless cmd_id is 2. If nothing was deleted, address is set to
						// "-1".
						if (2 == model.syncType) {
							if (target_id != 0 && 2 != cmd_id) {
								int result = context.getContentResolver()
										.delete(
												ContactsContract.RawContacts.CONTENT_URI,
												ContactsContract.RawContacts.CONTACT_ID
														+ " IN (" + target_id + ")",
												null);
								DebugLog.warn("恢复 successful deleted contact_id ="
										+ target_id);
								if (result == 0) {
									model.address = "-1";
								}
							}
						}
					}
				}
			} while (cursor.moveToNext());
		}
	}

	/**
	 * 开始同步联系人
	 * 
	 * @param context
	 * @param distributionHandler
	 */
	public void startContactSync(Context context, ContactStorageHandler distributionHandler) {
		this.handler = distributionHandler;
		// If ContactDao's loaded count equals the list size, or the list is null, 2001 is sent at
		// once. Otherwise a ParserThread reads all undeleted contacts with contact_id > 0 and
		// reports with 2001.
		if (ContactSyncService.isSyncCancel()) {
			DebugLog.warn("sync contact is cancel");
		} else {
			HashMap<String, Integer> const_index = new HashMap<String, Integer>();
			int records_in_distributor = ContactDao.loadContactIndex(context, const_index);
			if (null != ContactStorage.getModelList()
					&& records_in_distributor != ContactStorage.getModelList().size()) {
				if (ContactSyncService.isSyncCancel) {
					ContactStorage.getModelList().clear();
					DebugLog.warn("sync contact is cancel");
				} else {
					try {
						new ParserThread(context,
								"contact_id > 0 AND deleted = 0 ",
										null, distributionHandler, const_index,
										2001)
								.start();
					} catch (Exception e) {
						ParserThread.interrupted();
					}
				}
			} else {
				distributionHandler
						.sendEmptyMessage(2001);
			}
		}

	}

	public boolean syncContactsByIds(Context context, long mUserId,
			ContactStorageHandler distributionHandler) {
		this.handler = distributionHandler;
		// build const_index
		HashMap<String, Integer> const_index = new HashMap<String, Integer>();
		// With no ids, 4001 is sent straight away. The method returns true on every path,
		// including when building or starting the parser fails.
		String[] ids = fetchContactIds(context, const_index, mUserId);
		if (null == ids || ids.length == 0) {
			handler
					.sendEmptyMessage(4001);
			return true;
		}

		String ret = null;
		try {
			int in_item = ids.length;
			StringBuffer sb = new StringBuffer();
			// Builds a selection such as "_id IN (5,9)" from the fetched ids.
			sb.append(ContactsContract.Contacts._ID).append(" IN (");
			for (int i = 0; i < in_item; i++) {
				sb.append(ids[i]).append(",");
			}
			sb.setLength(sb.length() - 1);
			sb.append(")");
			ret = sb.toString();
			new ParserThread(context, ret, null, handler, const_index,
					4001).start();
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * 恢复联系人
	 */
	public void startRestore() {
		// Follows startBackup's steps, but a cancel after mapping sends 1003 instead of returning
		// silently, and the thread runs in mode 1.
		if (ContactStorage.getModelList() == null
				|| ContactStorage.getModelList().size() == 0) {
			Message message = new Message();
			message.what = 1003;
			handler.sendMessage(message);
			return;
		}
		// 生成对应关系
		HashMap<String, Integer> const_index = buildIdIndexMap();
		if (ContactSyncService.isSyncCancel()) {
			Message message = new Message();
			message.what = 1003;
			handler.sendMessage(message);
			const_index.clear();
		} else {
			// 恢复联系人
			queryContactsByIds(const_index);
			// A second cancel check runs after lookups and deletions, so a cancel raised meanwhile
			// still sends 1003 and starts no thread.
			if (ContactSyncService.isSyncCancel) {
				Message message = new Message();
				message.what = 1003;
				handler.sendMessage(message);
			} else {
				try {
					new ContactRestoreThread(context,
							1, handler).start();
				} catch (Exception e) {

				}
			}
		}
	}
}
