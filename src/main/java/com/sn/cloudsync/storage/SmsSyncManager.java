/*
 * Applies server sync results to the device SMS store and builds the status feedback sent back.
 * startSync, startQuery and startSyncIds each reset the shared lists and start a background
 * thread. resolveHashmap sorts a result map into rows to insert, thread ids to delete and feedback
 * items; applyHashmap carries out the deletes and inserts and records per-id outcomes in backIds
 * and deleteIds. When the listener registered in startSync fires, onDbChanged runs prepareBackData
 * to pair outcomes with backData, notifies the handler with 6001 and marks changed ids through
 * updateLocalDb. Most lists are static, so every instance shares one state, and initLists must run
 * before any method that adds to them.
 */
package com.sn.cloudsync.storage;

import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.sn.cloudsync.common.ContactItem;
import com.sn.cloudsync.common.DebugLog;
import com.sn.cloudsync.common.SmsMessage;
import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.dedup.SmsSyncHelper;
import com.sn.cloudsync.service.MessageSyncService.MessageServiceHandler;
import com.sn.cloudsync.sync.CallLogSyncThread;
import com.sn.cloudsync.sync.MessageLoader;
import com.sn.cloudsync.sync.PackageThread;
import com.sn.cloudsync.tools.GlobalTool;
import com.sn.database.observer.DbChangeNotifier;
import com.sn.database.observer.OnDbChangeListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SmsSyncManager implements OnDbChangeListener {

    private Context context;

    /**
     * Feedback for server delete entries: length-2 map entries with status 200 and locked length-3
     * entries with status 100; prepareBackData appends it to the end of backData.
     */
    public static List delWhenDoubleList = null;

    /**
     * Feedback for length-1 map entries with status 200; prepareBackData puts it ahead of
     * backData.
     */
    public static List addWhenDoubleList = null;

    /**
     * After resolveHashmap it holds the delete items in delLidList order followed by the insert
     * items; prepareBackData may swap it for addWhenDoubleList.
     */
    public static List backData; // 用来存放合并双方之后的最后结果

    /**
     * Filled in applyHashmap only with ids whose delete reported a count of 1, then passed to
     * updateSyncBatch by updateLocalDb.
     */
    public static List deleteIds = null; // 同步事务完成后，移动到已删除的sms id 集合

    /**
     * Read by updateLocalDb; this class only clears and recreates it.
     */
    public static List addIds = null;
    public static List backupItems  ;
    /**
     * One entry per attempted delete, the thread id or "-1" on failure, in delLidList order;
     * prepareBackData pairs it by index with backData.
     */
    public static List backIds = null;
    /**
     * Returned by resolveServiceList and getResultMap; if it is null or empty, onDbChanged does
     * nothing further.
     */
    public static HashMap resultMap;
    public static List pendingIds  ;
    /**
     * The syncType of each insert row, in the same order as addList.
     */
    public static List syncTypes;
    /**
     * Thread ids from unlocked length-3 entries, handed to deleteMessages by applyHashmap.
     */
    public List delLidList;
    /**
     * ContentValues rows to insert, each marked read = 1.
     */
    public List addList;
    public static List syncItems;
    /**
     * Set only by the three-argument constructor and used by onDbChanged to send 6001.
     */
    private MessageServiceHandler handler;


    /**
     * Replaces every static list and map with a new empty one; delLidList and addList are instance
     * fields and are not touched here, so callers create them separately.
     */
    public static void initLists(){
        syncItems = new ArrayList();
        backupItems = new ArrayList();
        syncTypes = new ArrayList();
        resultMap = new HashMap();
        backData = new ArrayList();
        pendingIds = new ArrayList();
        backIds = new ArrayList();
        deleteIds = new ArrayList();
        addIds = new ArrayList();
        addWhenDoubleList = new ArrayList();
        delWhenDoubleList = new ArrayList();
    }
    public SmsSyncManager() {
    }
    public SmsSyncManager(Context context) {
        super();
        this.context = context;
    }

    public SmsSyncManager(Context context,MessageServiceHandler handler) {
        super();
        this.context = context;
        this.handler = handler;
    }
    /**
     * A null message is ignored; the list is created on first use.
     */
    public static void addSyncItem(SmsMessage message) {
        if (syncItems == null) {
            createSyncItems();
        }
        if (message != null) {
            syncItems.add(message);
        }
    }
    private void setBackData(List mBackData){
        backData = mBackData;
    }
    public static List createSyncItems() {
    	syncItems = new ArrayList();
        return syncItems;
    }
    /**
     * Set in startSync, which registers this object as its listener; onDbChanged disables it and
     * drops the reference once it finishes.
     */
    private DbChangeNotifier dbHelper;

    /**
     * Resets all state, then forwards each item to MessageLoader.storeLogs: syncType 0 passes
     * phoneNumber and note, syncType 2 passes displayName and note, and any other syncType is
     * skipped. An empty input, or a resultMap that stays empty, gives null.
     */
    public HashMap resolveServiceList(List sync) {
        // clearAll empties the lists that exist now, then initLists supplies fresh ones, so
        // resultMap starts empty before the storeLogs calls.
        clearAll();
        initLists();
        delLidList = new ArrayList();
        addList = new ArrayList();
        // sync must not be null; an empty list only logs and returns null.
        if (sync.size() != 0) {
            DebugLog.debug("--- 恢复时获取到服务器传来的ServiceModel----list.size() = "+sync.size());
            for (int i = 0; i < sync.size(); i++) {
                if (((ContactItem) sync.get(i)).syncType == 0) {
                    MessageLoader.storeLogs(((ContactItem) sync.get(i)).phoneNumber,
                            ((ContactItem) sync.get(i)).syncType, null, ((ContactItem) sync.get(i)).note);
                } else if (((ContactItem) sync.get(i)).syncType == 2) {
                    MessageLoader.storeLogs(null, ((ContactItem) sync.get(i)).syncType,
                            ((ContactItem) sync.get(i)).displayName, ((ContactItem) sync.get(i)).note);
                }
            }
            if (!resultMap.isEmpty()) {
                return resultMap;
            } else {
                return null;
            }
        } else {
            DebugLog.debug("MessageSyncService.java getDataFromService() sync List<ServiceModel> is null");
            return null;
        }
    }
    public void startSync(Context context,int needcreate,MessageServiceHandler mHandler, ArrayList mClientModel) {// 手动同步
        // initLists runs before clearAll here, so clearAll empties lists that are already new;
        // either order leaves every list empty.
        initLists();
        delLidList = new ArrayList();
        addList = new ArrayList();
        clearAll();
        // Sync is marked busy before the thread starts; startQuery leaves this flag as it is.
        SyncSettings.setSyncIdle(false);
        try {
            dbHelper = DbChangeNotifier.getInstance();
            // The listener is registered before the thread starts, and onDbChanged relies on
            // dbHelper being set here.
            dbHelper.setListener(this);
            CallLogSyncThread similarSyncThread = new CallLogSyncThread(context,
                    needcreate, mHandler, null, mClientModel, null,
                    9000, 3005);
            // An exception from creating or starting the thread is only logged, and the idle flag
            // stays false.
            similarSyncThread.start();
        } catch (Exception e) {
            GlobalTool.printLog(" ExceptionFileName : " + Thread.currentThread().getStackTrace()[2].getFileName());
            GlobalTool.printLog(" ExceptionLineNum : " + Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
    }

    public void startQuery(Context context, MessageServiceHandler mhandler) {// 查找重复
        clearAll();
        initLists();
        delLidList = new ArrayList();
        addList = new ArrayList();
        try {
            // Unlike startSyncIds, no id string is passed to the thread.
            PackageThread similarPackageThread = new PackageThread(context,
                    mhandler, null, 3002, null);
            similarPackageThread.start();
        } catch (Exception e) {
            GlobalTool.printLog(" ExceptionFileName : " + Thread.currentThread().getStackTrace()[2].getFileName());
            GlobalTool.printLog(" ExceptionLineNum : " + Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
    }
    public void startSyncIds(Context context, MessageServiceHandler mhandler, String threadId) {
    	clearAll();
        initLists();
        delLidList = new ArrayList();
        addList = new ArrayList();
        SyncSettings.setSyncIdle(false);
        StringBuffer buffer = new StringBuffer();
    	 Cursor cursor = null;
    	try {
            // Column 0 of each row is joined with commas and no trailing comma: ids 12, 15 and 20
            // give "12,15,20".
            cursor = SmsSyncHelper.querySmsByThreads(context, threadId);
           
            // A null or empty cursor, or a failing query, leaves buffer empty, and the thread
            // below still starts with "".
            if (null != cursor && cursor.moveToFirst()) {
            	do {
                int id = cursor.getInt(0);
                String IntId = String.valueOf(id);
                if(!cursor.isLast()){
                	buffer = buffer.append(IntId).append(",");
                }else{
                	buffer = buffer.append(IntId);
                }
            	} while (cursor.moveToNext());
            }		            
     
       
    		} catch (Exception e) {
    			GlobalTool.printLog(" ExceptionFileName : " + Thread.currentThread().getStackTrace()[2].getFileName());
                GlobalTool.printLog(" ExceptionLineNum : " + Thread.currentThread().getStackTrace()[2].getLineNumber());
    		}finally{
    			if (cursor != null) {
					cursor.close(); // 关闭游标
				}
    		}
    	

        try {
            // This runs in its own try after the cursor is closed, so it starts even when the id
            // query failed.
            PackageThread similarPackageThread = new PackageThread(context,
                    mhandler, null, 3004, buffer.toString());
            similarPackageThread.start();
        } catch (Exception e) {
            GlobalTool.printLog(" ExceptionFileName : " + Thread.currentThread().getStackTrace()[2].getFileName());
            GlobalTool.printLog(" ExceptionLineNum : " + Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
    }

    /**
     * Sorts result entries by the length of their value array. Length 5 is an insert (address,
     * date, type, body, id); length 3 is a delete (name, thread id, note), unless the thread is
     * locked; length 1 and length 2 only produce feedback. Other lengths are ignored. syncTypes and
     * both double lists must already exist, so initLists has to run first.
     */
    public void resolveHashmap(Context context, HashMap mResultMap) { // 解析得到了只含有需要在本地addmessage的数据 剩下的就需要deletemessage
        Iterator iter = mResultMap.entrySet().iterator();
        // syncTypes must already exist from initLists, or this throws.
        syncTypes.clear();//清空查找重复保存的id 
        addList = new ArrayList();//清空添加集合
        delLidList = new ArrayList();//清空删除id集合
        List addback = new ArrayList();
        List mbackData = new ArrayList();
        while (iter.hasNext()) {
            ContactItem sm = new ContactItem();
            Map.Entry entry = (Map.Entry) iter.next();
            String key = (String) entry.getKey();
            String[] val = (String[]) entry.getValue();
            if (val.length == 5) { // 找寻重复
                ContentValues cvh = new ContentValues();
                cvh.put("address", val[0]);
                cvh.put("date", val[1]);
                cvh.put("type", val[2]);
                cvh.put("body", val[3]);
                cvh.put("read", Integer.valueOf(1));
                syncTypes.add(Integer.valueOf(val[4]));
                addList.add(cvh);
                // Every "g" in the key is removed, e.g. "g123" becomes "123", and the result is
                // the note sent back.
                sm.note = String.valueOf(key.replace("g", ""));
                sm.syncType = Integer.valueOf(val[4]);
                // Insert feedback is kept apart in addback and added after the deletes, so delete
                // items keep index positions matching delLidList and backIds.
                addback.add(sm); // 要回馈给服务器的数据
            }
            if (val.length == 3) {// 找寻重复
                int locked = 0;
                String thread_id = val[1];
                // Lock state is read from column 1 of the first row; a null or empty cursor, or a
                // failing read, leaves locked at 0, so the thread is deleted.
                Cursor cursor = SmsSyncHelper.querySmsLockState(context, thread_id);
                if (null != cursor && cursor.getCount() > 0) {
                    try {
                        cursor.moveToFirst();
                        locked = cursor.getInt(1);
                    } catch (Exception e) {
                        DebugLog.debug("找寻锁定的短信时失败");
                    } finally {
                        cursor.close();
                    }
                }
                // A locked thread is never deleted; it is only reported back with syncStatus 100.
                if (locked == 1) {
                    GlobalTool.printLog("resolveHashmap:locked=" + locked);
                    sm.displayName = val[0];
                    sm.syncType = 2;
                    sm.note = val[2];
                    sm.syncStatus = 100;
                    delWhenDoubleList.add(sm);
                } else {
                    sm.displayName = val[0];
                    sm.syncType = 2;
                    sm.note = val[2];
                    mbackData.add(sm);
                    // The thread id from val[1], not the name, is what deleteMessages later
                    // receives.
                    delLidList.add(val[1]);
                }

            }
            if (val.length == 1) {
                // The first character of the key is dropped, e.g. "x456" becomes "456".
                sm.note = key.substring(1);
                sm.syncType = 0;
                sm.syncStatus = 200;
                addWhenDoubleList.add(sm); // 要回馈给服务器的数据
            }
            if (val.length == 2) {
                sm.note = val[1];
                sm.syncType = 2;
                sm.syncStatus = 200;
                // The first two characters of val[0] are dropped to form displayName.
                sm.displayName = val[0].substring(2);
                delWhenDoubleList.add(sm);// 要回馈给服务器的数据
            }
        }
        // The final order is deletes first, then inserts.
        mbackData.addAll(addback);
        setBackData(mbackData);
        DebugLog.debug("------解析hashmap并且分类 为入库做准备------mBackdata.size() ="+backData.size());
        DebugLog.debug("------解析hashmap并且分类 为入库做准备------mAddList.size() ="+addList.size());
        DebugLog.debug("------解析hashmap并且分类 为入库做准备------mDelLidList.size() ="+delLidList.size());
    }

    /**
     * Calls resolveHashmap first, so the same initLists precondition holds; when there is nothing
     * to insert or delete, 5005 is sent and no database work happens.
     */
    public void applyHashmap(Context context, HashMap mResultMap, MessageServiceHandler mHandler) {
        resolveHashmap(context, mResultMap);
        if (addList.size() == 0 && delLidList.size() == 0) {
            mHandler.sendEmptyMessage(5005);
        } else {
            // Deletes run before inserts.
            if (delLidList.size() != 0) {
                String lids[] = new String[delLidList.size()];
                for (int i = 0; i < delLidList.size(); i++) {
                    lids[i] = (String) delLidList.get(i);
                }
                if (lids != null && lids.length != 0) {
                    // A null or empty result, such as when deleteMessages caught an exception,
                    // records nothing in backIds or deleteIds.
                    ContentProviderResult[] results = deleteMessages(context,lids);
                    if (results != null && results.length != 0) {
                        // Outcomes are recorded only with one result per id: lids ["7","9"] with
                        // counts [1, 0] give deleteIds ["7"] and backIds ["7","-1"].
                        if (results.length == lids.length) { // 判断数据库删除是否成功
                            for (int i = 0; i < lids.length; i++) {
                                if (results[i].count == 1) { // 此处说明删除成功
                                    deleteIds.add(lids[i]);
                                    backIds.add(lids[i]);
                                    DebugLog.debug("---删除短信--- " + "删除成功的----------");
                                } else {
                                    backIds.add("-1"); // 组建要发给服务器的数据
                                    DebugLog.debug("---删除短信--- "
                                            + "删除失败的----------");
                                }
                            }
                        }
                    }
                }
            }
            if (addList.size() != 0) {
            	// Insert failures are logged inside insertMessages and not reported here.
            	insertMessages(context,addList); 
            }
        }

    }
    public void insertMessages(Context context, List insertList){
        try {
            SmsSyncHelper.insertSmsBatch(context, insertList);  
        } catch (Exception e) {
            GlobalTool.printLog(" ExceptionFileName : " + Thread.currentThread().getStackTrace()[2].getFileName());
            GlobalTool.printLog(" ExceptionLineNum : " + Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
    }
    /**
     * Returns null when the batch delete throws; the exception is only logged.
     */
    public ContentProviderResult[] deleteMessages(Context context, String lids[]){
        ContentProviderResult results[] =null;
        try {
            results = SmsSyncHelper
                    .deleteSmsBatch(context,lids);
        } catch (Exception e) {
            GlobalTool.printLog(" ExceptionFileName : " + Thread.currentThread().getStackTrace()[2].getFileName());
            GlobalTool.printLog(" ExceptionLineNum : " + Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
        return results;
    }

    @Override
    public void onDbChanged() {
        // The notifier is disabled first; if resultMap is null or empty it stays disabled and
        // dbHelper is kept.
        dbHelper.setEnabled(false);
        HashMap mResultMap = getResultMap();
        if (mResultMap == null || mResultMap.size() == 0) {
            return;
        }
        // backData is complete before 6001 is sent, and updateLocalDb runs after the message.
        prepareBackData();
        handler.sendEmptyMessage(6001);
        updateLocalDb();
        dbHelper = null;
    }

    /**
     * Only existing lists are cleared and their references kept; after prepareBackData, backData
     * and addWhenDoubleList can be one object, so clearing either empties both.
     */
    public void clearAll() {
        if (syncItems != null) {
            syncItems.clear();
        }
        if (delLidList != null) {
            delLidList.clear();
        }
        if (backupItems != null) {
            backupItems.clear();
        }
        if (syncTypes != null) {
            syncTypes.clear();
        }
        if (resultMap != null) {
            resultMap.clear();
        }
        if (addList != null) {
            addList.clear();
        }
        if (backData != null) {
            backData.clear();
        }
        if (pendingIds != null) {
            pendingIds.clear();
        }
        if (backIds != null) {
            backIds.clear();
        }
        if (deleteIds != null) {
            deleteIds.clear();
        }
        if (addIds != null) {
            addIds.clear();
        }
        if (addWhenDoubleList != null) {
            addWhenDoubleList.clear();
        }
        if (delWhenDoubleList != null) {
            delWhenDoubleList.clear();
        }

    }
    public HashMap getResultMap() {
        return resultMap;
    }
    /**
     * Both id groups go to updateSyncBatch with the same last argument 2; a null or empty group is
     * skipped.
     */
    public void updateLocalDb(){
        if(addIds != null && addIds.size() != 0){
            String[] lids = new String[addIds.size()];
            for (int i = 0; i < addIds.size(); i++) {
                lids[i] = (String) addIds.get(i);
            }
            DebugLog.debug("------用来更新本地数据库------addids.size() ="+addIds.size());
            SmsSyncHelper.updateSyncBatch(context,null, lids, 2);
        }
        if(deleteIds != null && deleteIds.size() != 0){
            String[] lids = new String[deleteIds.size()];
            for (int i = 0; i < deleteIds.size(); i++) {
                lids[i] = (String) deleteIds.get(i);
            }
            
            DebugLog.debug("------用来更新本地数据库------delids.size() ="+deleteIds.size());
            SmsSyncHelper.updateSyncBatch(context,null, lids, 2);
        }
    }

    /**
     * Requires one backIds entry per backData entry; on a mismatch it returns before setting syncStatus
     * or merging. Flag 200 means the local change succeeded and 100 means it did not.
     */
    public void prepareBackData() {
        if (backIds != null) {
            if (backIds.size() != backData.size()) {
                DebugLog.debug("-生成恢复时反馈给服务器的数据-mbackids.size() is not equal mBackdata.size()---mbackids.size() = "+backIds.size()+"--mBackdata.size() = "+backData.size());
                return;
            }
            Cursor cursor = null;
            for (int i = 0; i < backIds.size(); i++) {
            	DebugLog.debug("---生成恢复时反馈给服务器的数据---mbackids.get(i)----" + (String) backIds.get(i));
                // For an insert item with a real id, the row is looked up and displayName becomes
                // column 1 followed by column 0 of that row.
                if (((ContactItem) backData.get(i)).syncType == 0) {
                    if (!((String) backIds.get(i)).equals("-1")) {
                        try {
                        	// A missing row makes getString throw, which is caught and leaves that
                        	// item's syncStatus unchanged.
                        	cursor = SmsSyncHelper.queryBySmsId(context, (String) backIds.get(i));
                            
                            cursor.moveToFirst();
                            DebugLog.debug("-----生成恢复时反馈给服务器的数据----------mcursor.getcount = "+cursor.getCount());
                            ((ContactItem) backData.get(i)).displayName = cursor.getString(1)
                                    + cursor.getString(0);
                            ((ContactItem) backData.get(i)).syncStatus = 200;
                            DebugLog.debug("----生成恢复时反馈给服务器的数据-mBackdata="+((ContactItem) backData.get(i)).note+"------mBackdata.get(i).luid = "+((ContactItem) backData.get(i)).displayName);
                        } catch (Exception e) {
                            GlobalTool.printLog(" ExceptionFileName : " + Thread.currentThread().getStackTrace()[2].getFileName());
                            GlobalTool.printLog(" ExceptionLineNum : " + Thread.currentThread().getStackTrace()[2].getLineNumber());
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }

                    } else {
                        ((ContactItem) backData.get(i)).syncStatus = 100;
                    }

                }
                // Delete items need no lookup: only the "-1" marker decides between 100 and 200.
                if (((ContactItem) backData.get(i)).syncType == 2) {
                    if ("-1".equals(backIds.get(i))) { 
                        ((ContactItem) backData.get(i)).syncStatus = 100;
                    } else {
                        ((ContactItem) backData.get(i)).syncStatus = 200;
                    }
                }
            }
        }

        if (delWhenDoubleList != null && delWhenDoubleList.size() > 0) {
            for (int i = 0; i < delWhenDoubleList.size(); i++) {
            	DebugLog.debug("--------mBackDelWhenDouble反馈给服务器的数据------luid = "+ ((ContactItem) delWhenDoubleList.get(i)).displayName + "---guid = "
                        + ((ContactItem) delWhenDoubleList.get(i)).note
                        + "-----mStatus = "
                        + ((ContactItem) delWhenDoubleList.get(i)).syncType
                        + "---syncStatus = " + ((ContactItem) delWhenDoubleList.get(i)).syncStatus);
            }
        }
        if (addWhenDoubleList != null && addWhenDoubleList.size() > 0) {
            for (int i = 0; i < addWhenDoubleList.size(); i++) {
            	DebugLog.debug("-------mBackAddWhenDouble反馈给服务器的数据------luid = "+ ((ContactItem) addWhenDoubleList.get(i)).displayName + "---guid = "
                        + ((ContactItem) addWhenDoubleList.get(i)).note
                        + "-----mStatus = "
                        + ((ContactItem) addWhenDoubleList.get(i)).syncType
                        + "---syncStatus = " + ((ContactItem) addWhenDoubleList.get(i)).syncStatus);
            }
        }

        // When both have items, backData becomes addWhenDoubleList with the old backData appended,
        // so both names refer to one list: [A] and [D, I] give [A, D, I].
        if (backData.size() != 0 && addWhenDoubleList.size() != 0) {
            if (addWhenDoubleList.addAll(backData)) {
                setBackData(addWhenDoubleList);
            }
        }
        // delWhenDoubleList goes last, so [A, D, I] plus [L] gives [A, D, I, L]; when backData is
        // empty, neither double list is merged.
        if (backData.size() != 0 && delWhenDoubleList.size() != 0) {
            backData.addAll(delWhenDoubleList);
        }
        if (backData != null && backData.size() > 0) {
            for (int i = 0; i < backData.size(); i++) {
            	DebugLog.debug("------反馈给服务器的数据------luid = "+ ((ContactItem) backData.get(i)).displayName + "---guid = "
                        + ((ContactItem) backData.get(i)).note + "-----mStatus = "
                        + ((ContactItem) backData.get(i)).syncType + "---syncStatus = "
                        + ((ContactItem) backData.get(i)).syncStatus);
            }
        }
    }
}
