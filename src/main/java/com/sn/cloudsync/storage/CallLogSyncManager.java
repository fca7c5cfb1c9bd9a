/*
 * Coordinates call log backup and restore around a set of public static lists that every instance
 * shares. Each start method calls clearAll and then initLists, and then launches a worker thread.
 * On restore, applyRestoredData calls restoreFromHashMap, which sorts the sync core's map into
 * rows to insert, luids to delete and feedback items, and then writes them through CallLogDao.
 * When the DbChangeNotifier later calls onDbChanged and resultMap holds entries,
 * generateFeedbackToServer gives each feedback item a sync status and posts message 6001. After
 * that, updateLocalAfterRecover batch-updates the ids held in localIds and deleteIds.
 */
package com.sn.cloudsync.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.sn.cloudsync.common.CallRecord;
import com.sn.cloudsync.common.ContactItem;
import com.sn.cloudsync.common.DebugLog;
import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.dedup.CallLogDao;
import com.sn.cloudsync.service.CallLogSyncService;
import com.sn.cloudsync.sync.CallLogSync;
import com.sn.cloudsync.sync.CallLogSyncThread;
import com.sn.cloudsync.sync.PackageThread;
import com.sn.cloudsync.tools.GlobalTool;
import com.sn.database.observer.DbChangeNotifier;
import com.sn.database.observer.OnDbChangeListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The backup & recover manager for CallLog
 */
public class CallLogSyncManager implements OnDbChangeListener {
    /**
     * Filled by addServiceModel; clearAll empties it and then sets it to null, so addServiceModel
     * recreates it on demand.
     */
    public static List serviceModels;
    public static List syncTypes;
    public static List tempList;
    public static HashMap resultMap;
    /**
     * Read by updateLocalAfterRecover and passed in one batch update; it stays null until
     * initLists runs.
     */
    public static List deleteIds = null;
    public static List localIds = null;
    public static List recoverModels;
    /**
     * Holds items built from one-element map values; generateFeedbackToServer places them ahead of
     * backData.
     */
    public static List localAddList = null;
    /**
     * Holds items built from two-element map values; generateFeedbackToServer appends them after
     * backData.
     */
    public static List extraList = null;
    /**
     * ContentValues rows from five- and six-element map values, inserted by applyRestoredData;
     * unlike most lists here it belongs to the instance.
     */
    public List addList;
    /**
     * Luids taken from three-element map values, which applyRestoredData deletes.
     */
    public List removeList;
    /**
     * Paired index by index with backData in generateFeedbackToServer, so both lists must have the
     * same length; an entry of "-1" yields syncStatus 100.
     */
    public static List backIds = null;
    /**
     * Feedback items; restoreFromHashMap sets it to the updated items followed by the inserted
     * items.
     */
    public static List<ContactItem> backData;
    private Context appContext;
    /**
     * Assigned only in startSyncService, which also registers this object as the listener;
     * onDbChanged sets it to null after a run that had results.
     */
    private DbChangeNotifier dbManager;
    /**
     * Receives messages 1003 and 6001 from generateFeedbackToServer.
     */
    private CallLogSyncService.CallLogServiceHandler serviceHandler;
    private static final String TAG = "SYNC";

    /**
     * Stores the context used for CallLogDao queries and batch updates; no list is created here.
     */
    public CallLogSyncManager(Context paramContext,
            CallLogSyncService.CallLogServiceHandler paramHandler) {
        appContext = paramContext;
        serviceHandler = paramHandler;
    }

    /**
     * Must run before restoreFromHashMap or getDataFromService, which dereference syncTypes,
     * localAddList, extraList and resultMap without null checks.
     */
    public static void initLists() {
        serviceModels = new ArrayList();
        syncTypes = new ArrayList();
        recoverModels = new ArrayList();
        tempList = new ArrayList();
        resultMap = new HashMap();
        backData = new ArrayList();
        backIds = new ArrayList();
        deleteIds = new ArrayList();
        localIds = new ArrayList();
        localAddList = new ArrayList();
        extraList = new ArrayList();

    }

    /**
     * Adds a call record model to the service model list
     * 
     * @param record Call Log Model Object
     */
    public static void addServiceModel(CallRecord record) {
        // Creates the list lazily so records can be added before initLists; a null record is
        // dropped.
        if (serviceModels == null)
            createServiceList();
        if (record != null)
            serviceModels.add(record);
    }

    /**
     * Keeps the given list itself, not a copy, so later addAll calls on backData also change that
     * list.
     */
    private void setBackData(List dataList) {
        backData = dataList;
    }

    /**
     * Replaces any existing list with an empty one, so earlier records are discarded.
     */
    public static List createServiceList() {
        serviceModels = new ArrayList();
        return serviceModels;
    }

    /**
     * Hands the service models to the call log sync and returns the filled result map,
     * or null when there is nothing
     * 
     * @param modelList service models
     * @return the result map or null
     */
    public HashMap getDataFromService(List<ContactItem> modelList) {
        HashMap hashMap;
        // Only syncType 0 and 2 are handed on: 0 passes the phone number, 2 passes the display
        // name, both with the note. Any other value is skipped. An empty list returns null without
        // reading resultMap; a null list throws.
        if (modelList.size() != 0) {
            for (int i = 0; i < modelList.size(); i++) {

                if (modelList.get(i).syncType == 0) {
                    DebugLog.debug("------------getDataFromService--list.get(i).mStatus ==0-" + i);
                    CallLogSync.addCallLogFromVCard(modelList.get(i).phoneNumber,
                            modelList.get(i).syncType, null, modelList.get(i).note);
                } else if (modelList.get(i).syncType == 2) {
                    DebugLog.debug("------------getDataFromService--list.get(i).mStatus ==2-" + i);
                    CallLogSync.addCallLogFromVCard(null, modelList.get(i).syncType,
                            modelList.get(i).displayName, modelList.get(i).note);
                }
            }
            // Returns the shared static map itself, so a later clearAll empties the map the caller
            // holds.
            if (!resultMap.isEmpty()) {
                hashMap = resultMap;
            } else {
                // Result map is empty
                Log.e(TAG,
                        "CallLogSyncService.java getDataFromService() sync mHashMap is null");
                hashMap = null;
            }
        } else {
            Log.e(TAG,
                    "CallLogSyncService.java getDataFromService() sync List<ServiceModel> is null");
            hashMap = null;
        }
        return hashMap;
    }

    /**
     * Starts the call log sync thread
     * 
     * @param context Application Context
     * @param syncMode Sync Mode
     * @param handler CallLogServiceHandler
     * @param modList ArrayList CallRecord list
     */
    public void startSyncService(Context context, int syncMode,
            CallLogSyncService.CallLogServiceHandler handler, ArrayList modList) {
        // Registers this object for database change callbacks before the thread starts, so the
        // change made by the restore reaches onDbChanged.
        dbManager = DbChangeNotifier.getInstance();
        dbManager.setListener(this);
        SyncSettings.setSyncIdle(false);
        // clearAll sets serviceModels, removeList and syncTypes to null, so initLists and the two
        // new lists must follow it.
        clearAll();
        initLists();
        addList = new ArrayList();
        removeList = new ArrayList();

        Thread thread;
        try {
            // The mode, handler, list and the constants 9000 and 1001 are passed through to the
            // thread unchanged.
            thread = new CallLogSyncThread(context, syncMode, null, handler, modList,
                    null, 9000, 1001);
            thread.start();
        } catch (Exception e) {
            GlobalTool.printLog(" ExceptionFileName : " + Thread.currentThread().getStackTrace()[2]
                    .getFileName());
            GlobalTool.printLog(" ExceptionLineNum : " + Thread.currentThread().getStackTrace()[2]
                    .getLineNumber());
        }

    }

    /**
     * Starts the package thread with request code 1000
     * 
     * @param context Application Context
     * @param handler CallLogServiceHandler
     */
    public void startDefaultSync(Context context, CallLogSyncService.CallLogServiceHandler handler) {

        // Resets the same state as startSyncService but does not register the change listener, so
        // dbManager keeps its earlier value.
        SyncSettings.setSyncIdle(false);
        clearAll();
        initLists();
        addList = new ArrayList();
        removeList = new ArrayList();
        Thread thread;
        try {
            thread = new PackageThread(context, null, handler, 1000, null);
            thread.start();
        } catch (Exception e) {
            GlobalTool.printLog(" ExceptionFileName : " + Thread.currentThread().getStackTrace()[2]
                    .getFileName());
            GlobalTool.printLog(" ExceptionLineNum : " + Thread.currentThread().getStackTrace()[2]
                    .getLineNumber());
        }

    }

    /**
     * Splits the map passed from the sync core into the add, remove and feedback lists
     * 
     * @param context Application Context
     * @param dataFromService HashMap passed from the sync core
     */
    public void restoreFromHashMap(Context context, HashMap dataFromService) {
        // Each key is a uid string and each value is a String[] whose length picks the kind of
        // entry; lengths other than 1, 2, 3, 5 and 6 are ignored.
        Iterator iterator = dataFromService.entrySet().iterator();
        DebugLog
                .debug("----恢复时获得从核心算法传来的mHashMap--------mHashMap.size() ="
                        + dataFromService.size());
        addList = new ArrayList();
        removeList = new ArrayList();
        syncTypes.clear();
        removeList.clear();
        addList.clear();
        List actLogsToBeUpdated = new ArrayList();
        List actLogsToBeInserted = new ArrayList();
        ContentValues contentvalues;
        String mauid;
        String[] mm;
        while (iterator.hasNext()) {
            ContactItem item = new ContactItem();

            Map.Entry entry = (Map.Entry) iterator.next();
            mauid = (String) entry.getKey();
            mm = (String[]) entry.getValue();
            DebugLog
                    .debug("----恢复时获得从核心算法传来的mHashMap--------mm.length =" + mm.length);
            // A five-element value {number, duration, date, type, "0"} becomes one insert row plus
            // a feedback item with syncType 0; with key "g42", the note is "42".
            if (mm.length == 5) {
                contentvalues = new ContentValues();
                contentvalues.put("number", mm[0]);
                contentvalues.put("duration", mm[1]);
                contentvalues.put("date", mm[2]);
                contentvalues.put("type", mm[3]);
                // A last element that is not numeric makes Integer.valueOf throw, which ends the
                // whole restore partway through the map.
                int type = Integer.valueOf(mm[4]);
                syncTypes.add(type);
                addList.add(contentvalues);
                // replace removes every "g" in the key, not only a leading one, so "g1g2" gives
                // "12".
                item.note = String.valueOf(mauid.replace("g", ""));
                item.syncType = Integer.valueOf(mm[4]);
                actLogsToBeInserted.add(item);

            }
            // Same as the five-element case, with simid taken from index 4 and syncType taken from
            // index 5.
            if (mm.length == 6) {
                contentvalues = new ContentValues();
                contentvalues.put("number", mm[0]);
                contentvalues.put("duration", mm[1]);
                contentvalues.put("date", mm[2]);
                contentvalues.put("type", mm[3]);
                contentvalues.put("simid", mm[4]);
                int type = Integer.valueOf(mm[5]);
                syncTypes.add(type);
                addList.add(contentvalues);
                item.note = String.valueOf(mauid.replace("g", ""));
                item.syncType = Integer.valueOf(mm[5]);
                actLogsToBeInserted.add(item);

            }
            // A three-element value {name, luid, note} schedules that luid for deletion and adds a
            // feedback item with syncType 2.
            if (mm.length == 3) {

                DebugLog.debug("-------------恢复时获得从核心算法传来的mHashMap-------mm[0] ="
                        + mm[0]);
                item.displayName = mm[0];
                item.syncType = 2;
                item.note = mm[2];
                actLogsToBeUpdated.add(item);
                removeList.add(mm[1]);

            }

            if (mm.length == 1) {
                String tempuid;
                // Drops the first character whatever it is, so key "x17" gives note "17"; an empty
                // key throws.
                tempuid = mauid.substring(1);
                item.note = tempuid;
                item.syncType = 0;
                item.syncStatus = 200;
                localAddList.add(item);
            }
            if (mm.length == 2) {
                item.note = mm[1];
                item.syncType = 2;
                item.syncStatus = 200;
                // Keeps mm[0] from index 2 onward, so "ab99" gives "99"; a value shorter than two
                // characters throws.
                item.displayName = mm[0].substring(2);
                extraList.add(item);
            }
        }
        
        
        //reset list to new list
        actLogsToBeUpdated.addAll(actLogsToBeInserted);
        // Items from three-element values come first, then inserted items; within each group the
        // order follows HashMap iteration, which is unspecified, and backIds must follow the same
        // order.
        setBackData(actLogsToBeUpdated);
        int size = backData.size();
        int a = 0;
        for (a = 0; a < size; a++) {
            DebugLog
                    .debug("------恢复时获得从核心算法传来的mHashMap------ mBackdata.get(a).mStatus =" +
                            backData.get(a).syncType);
        }


    }

    /**
     * Apply the data sent from server to local db
     */
    public void applyRestoredData(Context context, HashMap loadfromService,
            CallLogSyncService.CallLogServiceHandler handler) {
        // Gets a String copy of removeList, because removeList is rebuilt by restoreFromHashMap on
        // the next line.
        List removeIds = new ArrayList();
        removeIds.clear();
        restoreFromHashMap(context, loadfromService);
        // When there is nothing to add or remove, message 5005 is sent and the database is not
        // touched.
        if (addList.size() != 0 || removeList.size() != 0) {

            if (removeList.size() != 0) {
                for (int i = 0; i < removeList.size(); i++) {
                    removeIds.add((String) removeList.get(i));
                }
            }
            // Deletion runs before insertion, and it runs even with an empty list when there are
            // only additions.
            deleteCallLogs(context, removeIds);
            if (addList.size() != 0) {
                insertCallLogs(context, addList);
            }
            DebugLog.debug("----把核心算法传来的HashMap放进数据库-------(mAddList.size() ="
                    + addList.size() + "---" + removeList.size());
        } else {
            handler.sendEmptyMessage(5005);
        }

    }

    /**
     * Passes the ContentValues rows to CallLogDao; a failure is only logged, so the caller cannot
     * tell whether rows were written.
     */
    public void insertCallLogs(Context context, List insertList) {
        try {
            new CallLogDao(context).insertCallLogs(insertList);

        } catch (Exception e) {
            GlobalTool.printLog(" ExceptionFileName : " + Thread.currentThread().getStackTrace()[2]
                    .getFileName());
            GlobalTool.printLog(" ExceptionLineNum : " + Thread.currentThread().getStackTrace()[2]
                    .getLineNumber());
        }
    }

    /**
     * Disables the notifier first so that further database changes do not call this method again
     * during the work below.
     */
    @Override
    public void onDbChanged() {
        DebugLog.debug("-----------------------------------onSuccessful()");
        dbManager.setEnabled(false);
        // only go forward when the result map holds data
        if (getHashMap() != null && getHashMap().size() != 0) {
            // Feedback runs first and posts message 6001 before the local batch updates run.
            generateFeedbackToServer();
            updateLocalAfterRecover();
            dbManager = null;
        }
    }

    /**
     * Same reset as startDefaultSync, but it starts the package thread with request code 1002.
     */
    public void startChangedBackup(Context context,
            CallLogSyncService.CallLogServiceHandler handler) {
        SyncSettings.setSyncIdle(false);
        clearAll();
        initLists();
        addList = new ArrayList();
        removeList = new ArrayList();
        PackageThread backupThread;
        try {
            backupThread = new PackageThread(context, null, handler, 1002, null);
            backupThread.start();
        } catch (Exception e) {
            GlobalTool.printLog(" ExceptionFileName : " + Thread.currentThread().getStackTrace()[2]
                    .getFileName());
            GlobalTool.printLog(" ExceptionLineNum : " + Thread.currentThread().getStackTrace()[2]
                    .getLineNumber());
        }

    }

    /**
     * Each string is a luid passed to CallLogDao; a failure is only logged.
     */
    public void deleteCallLogs(Context context, List<String> luidList) {
        try {
            new CallLogDao(context).deleteCallLogs(luidList);

        } catch (Exception e) {
            GlobalTool.printLog(" ExceptionFileName : " + Thread.currentThread().getStackTrace()[2]
                    .getFileName());
            GlobalTool.printLog(" ExceptionLineNum : " + Thread.currentThread().getStackTrace()[2]
                    .getLineNumber());
        }

    }

    /**
     * serviceModels, removeList and syncTypes are cleared and set to null, while the other
     * collections are only emptied and keep their objects; addList is an instance field and is
     * only emptied.
     */
    public void clearAll() {

        if (serviceModels != null) {
            serviceModels.clear();
            serviceModels = null;
        }
        if (removeList != null) {
            removeList.clear();
            removeList = null;
        }
        if (syncTypes != null) {
            syncTypes.clear();
            syncTypes = null;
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
        if (backIds != null) {
            backIds.clear();
        }

        if (deleteIds != null) {
            deleteIds.clear();
        }
        if (localIds != null) {
            localIds.clear();
        }

        if (recoverModels != null) {
            recoverModels.clear();
        }
        if (localAddList != null) {
            localAddList.clear();
        }

        if (extraList != null) {
            extraList.clear();
        }

    }

    public HashMap getHashMap() {
        return resultMap;
    }

    /**
     * Copies localIds and then deleteIds into arrays and sends each array in its own
     * CallLogDao.applyBatchUpdates call with value 2; for example, localIds ["7","9"] becomes
     * {"7","9"}.
     */
    public void updateLocalAfterRecover() {
        String[] localIdArray;
        int i;
        if (localIds != null && localIds.size() != 0) {
            localIdArray = new String[localIds.size()];
            for (i = 0; i < localIds.size(); i++) {
                localIdArray[i] = (String) localIds.get(i);
            }
            CallLogDao.applyBatchUpdates(appContext, null, localIdArray, 2);
        }
        String[] luidArray;
        DebugLog.debug("---------getLuidAfterRecoverSuccessful--更新本地数据库------------------------delids.size()" +
                deleteIds.size());

        if (deleteIds != null && deleteIds.size() != 0) {
            luidArray = new String[deleteIds.size()];
            i = 0;
            while (i < deleteIds.size()) {
                DebugLog
                        .debug("-----------getLuidAfterRecoverSuccessful----更新本地数据库--------------------delids.get(i)"
                                + (String) deleteIds.get(i));
                luidArray[i] = (String) deleteIds.get(i);
                i++;
            }
            CallLogDao.applyBatchUpdates(appContext, null, luidArray, 2);
        }

    }

    /**
     * Builds the feedback data for the server from the restored call logs
     */
    public void generateFeedbackToServer() {
        // If backIds is null, the status step is skipped, but the merging and message 6001 below
        // still happen.
        Cursor cursor = null;
        int i = 0;
        int b = 0;
        if (backIds != null) {
            DebugLog
                    .debug("---用于生成恢复时反馈给服务器的数据----mbackids.size() = " +
                            backIds.size() + "----mBackdata.size() = " + backData.size());
            // Both lists must have the same size
            if (backIds.size() != backData.size()) {
                DebugLog.warn("mbackids.size() is not equal mBackdata.size()");
                if (serviceHandler != null) {
                    serviceHandler.sendEmptyMessage(1003);
                }
                return;
            }
            // All Preconditions are satisfied
            for (b = 0; b < backIds.size(); b++) {
                // For status 0 with an id other than "-1", syncStatus becomes 200 only when the call log
                // row is found; a missing row leaves syncStatus unchanged.
                if (backData.get(b).syncType == 0) {
                    // An id of "-1" sets syncStatus 100 without any query.
                    if (!((String) backIds.get(b)).equals("-1")) {
                        DebugLog
                                .debug("---用于生成恢复时反馈给服务器的数据------generaDataFeedbackToServer--------------------"
                                        + (String) backIds.get(b));

                        try {

                            cursor = CallLogDao.queryByCallId(appContext, (String) backIds.get(b));
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    DebugLog
                                            .debug(
                                                    "----用于生成恢复时反馈给服务器的数据-----generaDataFeedbackToServer--------------------"
                                                            +
                                                            cursor.getString(1) + "----" +
                                                            cursor.getString(0));
                                    // displayName becomes the column 1 text followed directly by
                                    // the column 0 text, with no separator.
                                    backData.get(b).displayName = (new StringBuilder(
                                            String.valueOf(cursor.getString(1)))).append(
                                            cursor.getString(0)).toString();
                                    backData.get(b).
                                        syncStatus = 200;
                                }
                            }
                        } catch (Exception e) {
                            GlobalTool.printLog(" ExceptionFileName : " +
                                    Thread.currentThread().getStackTrace()[2].
                                        getFileName());
                            GlobalTool.printLog(" ExceptionLineNum : " +
                                    Thread.currentThread().getStackTrace()[2].
                                        getLineNumber());
                        } finally {
                            // The cursor is closed in every iteration, including after a failed
                            // query, before the variable is reused for the next item.
                            if (cursor != null)
                                cursor.close();
                        }

                    } else {
                        backData.get(b).
                            syncStatus = 100;
                    }
                }
                // Status 2 needs no lookup: "-1" gives syncStatus 100 and any other id gives 200.
                if (backData.get(b).syncType == 2) {
                    if ("-1".equals(backIds.get(b))) {
                        backData.get(b).
                            syncStatus = 100;
                    } else {
                        backData.get(b).
                            syncStatus = 200;
                    }
                }
            }
        }
        // Both lists must be non-empty for the merge; localAddList gets backData appended and then
        // becomes backData, so local items come first.
        if (backData.size() != 0) {
            if (localAddList.size() != 0) {
                if (localAddList.addAll(backData)) {
                    setBackData(localAddList);
                }

            }
        }
        // extraList items go at the end, so the final order is local items, updated items,
        // inserted items, then extra items.
        if (backData.size() != 0) {
            if (extraList.size() != 0) {
                backData.addAll(extraList);

            }
        }
        if (backData != null && backData.size() > 0) {
            for (i = 0; i < backData.size(); i++) {
                DebugLog
                        .debug("------反馈给服务器的数据------" + "luid = " +
                                backData.get(i).displayName + "---guid = "
                                + backData.get(i).note +
                                "-----mStatus = " + backData.get(i).syncType
                                + "---syncStatus = " +
                                backData.get(i).syncStatus);
            }
        }
        // Sent on every path except the size mismatch above, which returns early with 1003.
        serviceHandler.sendEmptyMessage(6001);

    }
}
