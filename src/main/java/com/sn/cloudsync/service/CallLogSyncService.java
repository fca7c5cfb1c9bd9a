/*
 * Runs a call-log backup or restore as an Android service, driven by the sync_command and
 * session_id extras of the starting intent. onStart maps the command to a backup or restore type,
 * builds a SyncEngine that reports to mHandler and begins the session; mHandler then calls
 * doActiveFromCommandType once the engine is ready. Local reads and writes go through
 * CallLogSyncManager and CallLogSyncThread, which report on CallLogServiceHandler, and their
 * results are fed back into the engine by getCallLogSuccessful or getReplyRecoveryDataSuccessful.
 * The static isSyncCancel and isBackup flags and the static instance are shared process-wide, and
 * an optional TransportProgressProcess listener receives progress codes and counts.
 */
package com.sn.cloudsync.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.ContactItem;
import com.sn.cloudsync.common.DebugLog;
import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.dedup.CallLogDao;
import com.sn.cloudsync.http.ClearData;
import com.sn.cloudsync.http.SyncEngine;
import com.sn.cloudsync.http.SyncEngineManager;
import com.sn.cloudsync.screen.DoingServiceActivity;
import com.sn.cloudsync.storage.CallLogSyncManager;
import com.sn.cloudsync.sync.CallLogSyncThread;
import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.MHistorySharedPreference;
import com.sn.cloudsync.tools.MyToast;
import com.sn.database.observer.DbChangeNotifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CallLogSyncService extends Service
{

    private static final int REQUEST_ERROR = 1;
    /**
     * Set by onStart: true when sync_command 5001 arrives, false otherwise. The mHandler ready
     * cases and the result callbacks check it and skip their work while it is true.
     */
    static boolean isSyncCancel = false;

    /** 标识当前是备份还是恢复Action状态–true：备份--false：恢复 */
    static boolean isBackup;
    /**
     * Assigned only by initCallLogSyncService during onStart, so it stays null until the service
     * has been started once.
     */
    public static CallLogSyncService mCallLogSyncService;
    private Context mContext = null;
    /**
     * Created per session in initialSync and set to null together with mClearData when the handler
     * releases exchange data, so engine calls after that need a new session.
     */
    SyncEngine syncEngine = null;
    /**
     * Handle returned by the engine for releasing its exchange data; the handler cases call
     * clearData on it and then drop it.
     */
    ClearData mClearData = null;
    /**
     * Holds arg1 of the last 2001 message received by CallLogServiceHandler.
     */
    int itemCount = 0;
    /**
     * Filled from DbChangeNotifier.getInstance and enabled when a 5001 message arrives.
     */
    DbChangeNotifier dbChangeHandler;
    /**
     * sync_command of the last non-cancel start; a cancel intent leaves it unchanged, so the
     * mHandler ready cases still act on the earlier command.
     */
    int commandType;
    /**
     * displayName of each read item that is not syncType 2, collected in getCallLogSuccessful;
     * updateCallLogSync counts a success only for keys found in this list.
     */
    private List mSyncBackUpLuidList;
    /**
     * Created in onStart, set to null by onDestroy, and rebuilt on demand by the do...Active
     * methods together with the handler.
     */
    private CallLogSyncManager mCallLogStorage;
    private CallLogServiceHandler mCallLogServiceHandler;
    /**
     * Both branches return the static field, so the result is null only before the first onStart.
     */
    public static CallLogSyncService getServiceInstance()
    {
        if (mCallLogSyncService != null)
        {
            return mCallLogSyncService;
        }
        else
        {
            return null;
        }
    }

    private void initCallLogSyncService()
    {
        mCallLogSyncService = this;
    }

    /**
     * A cancel also sets DoingServiceActivity running back to true, so the guarded backup buttons
     * accept clicks again; clearing the cancel leaves that flag as it is.
     */
    private void setIsSyncCancel(boolean isSyncCancel)
    {

        CallLogSyncService.isSyncCancel = isSyncCancel;
        if (isSyncCancel)
        {
            DoingServiceActivity.getInstance().setRunning(Boolean.valueOf(true));
        }
    }

    private void setIsBackup(boolean isBackup)
    {
        CallLogSyncService.isBackup = isBackup;
    }

    /**
     * Short toast on the application context, used for the network-error and nothing-to-back-up
     * messages.
     */
    final void showToast(int resId)
    {
        MyToast.makeText(getApplicationContext(), resId, Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Receives engine messages for the session begun in initialSync. Codes 4 and 7 start the local
     * work for commandType, 32 records the total and finishes the session, and the failure codes
     * report -1 to the listener.
     */
    private Handler mHandler = new Handler()
    {

        @Override
        public void dispatchMessage(Message msg)
        {
            if (msg != null)
            {
                switch (msg.what)
                {
                    case 4:
                    {
                        GlobalTool.printLog("start execute service");
                        if(null != listener){
                            listener.getProgress(1);
                        }
                        // Skipped after a cancel, so no local read or write starts for a canceled
                        // session.
                        if (!isSyncCancel)
                        {
                            doActiveFromCommandType(commandType);
                        }
                       
                        break;
                    }
                    case 7:
                    {
                        GlobalTool.printLog("receive data complete");
                        if(null != listener){
                            listener.getProgress(1);
                        }
                        if (!isSyncCancel)
                        {
                            doActiveFromCommandType(commandType);
                        }
                        break;
                    }
                    case 32:
                    {
                        if (msg != null)
                        {
                            // msg.obj must hold an Integer count; the cast unboxes it, so a null
                            // obj would throw here.
                            int backupTimes = (Integer) msg.obj;
                            DebugLog.debug("--------------------------"+backupTimes);

                            SyncSettings.setTotalCount(backupTimes);
                            GlobalTool.printLog("server callLog times == "
                                    + backupTimes);
                            if(null != listener){
                                listener.getProgress(5);
                                listener.getCount(SyncSettings.getTotalCount());
                            }
                            // Saved as commandType and total joined by '*'; for example command
                            // 1000 with 12 items is stored as "1000*12".
                            MHistorySharedPreference
                                    .setRecordHistory(getApplicationContext(),
                                            commandType + "*"
                                                    + SyncSettings.getTotalCount());
                        }
                        // On backup, the engine's map of server replies is applied to local rows;
                        // the restore commands only report progress 4 here.
                        if (isBackup)
                        {
                            updateCallLogSync(getApplication(),
                                    syncEngine.getBackupLUIDMap());
                        }
                        else
                        {
                            if(null != listener){
                                listener.getProgress(4);
                            }
                        }

                        // Releasing the exchange data also drops the engine, so syncEngine is null
                        // from this point on.
                        if (mClearData != null)
                        {
                            mClearData.clearData();
                            mClearData = null;
                            syncEngine = null;
                        }
                        // onDestroy clears and nulls mCallLogStorage; the do...Active methods
                        // rebuild it if another command follows.
                        onDestroy();
                        break;
                    }
                    // Reports failure and clears local storage, but leaves the engine and its
                    // exchange data in place.
                    case 70:
                    {
                        if(null != listener){
                            listener.getProgress(-1);
                        }
                        onDestroy();
                        break;
                    }
                    // REQUEST_ERROR and cases 19 to 21 report failure and release sync data but keep
                    // the service running.
                    case REQUEST_ERROR:
                    case 19:
                    {
                        if(null != listener){
                            listener.getProgress(-1);
                        }
                        // The toast appears only while SyncSettings reports network errors; the
                        // 1003, 5001, 6001 and 5005 cases in CallLogServiceHandler turn that
                        // setting off.
                        if (SyncSettings.isReportNetworkErrors())
                            showToast(R.string.no_network);
                        if (mClearData != null)
                        {
                            mClearData.clearData();
                            mClearData = null;
                            syncEngine = null;
                        }
                        break;
                    }
                    case 20:
                    {
                        if(null != listener){
                            listener.getProgress(-1);
                        }
                        if (SyncSettings.isReportNetworkErrors())
                            showToast(R.string.no_network);
                        if (mClearData != null)
                        {
                            mClearData.clearData();
                            mClearData = null;
                            syncEngine = null;
                        }
                        break;
                    }
                    case 21:
                    {
                        if(null != listener){
                            listener.getProgress(-1);
                        }
                        if (SyncSettings.isReportNetworkErrors())
                            showToast(R.string.no_network);
                        if (mClearData != null)
                        {
                            mClearData.clearData();
                            mClearData = null;
                            syncEngine = null;
                        }
                        break;
                    }
                    
                    // Only broadcasts the TIMEOUT_CATION action; no session state is cleared here.
                    case 69:
                    {
                        Intent it  = new Intent("TIMEOUT_CATION");
                        sendBroadcast(it);
                        break;
                    }
                    
                    default:
                    {
                        break;
                    }
                }
            }
        }
    };
    /**
     * Sync engine . 通过不同的TID做不同的操作
     */
    public void doActiveFromCommandType(int syncCommand)
    {
        // The table schema is probed before any local work, and the result is stored in
        // SyncSettings as the sim id column flag.
        CallLogDao callLogSync = new CallLogDao(this);
        Cursor cursor = null;
        // A null cursor or fewer than 16 columns throws inside the try and is ignored, leaving the
        // previous flag; the cursor is closed either way.
        try
        {
            cursor = callLogSync.queryAllCallLogIds();
            // 检查通话记录表的第16列是否为simid
            if (cursor.getColumnNames()[15].equals("simid"))
            {
                SyncSettings.setSimIdColumn(true);
            }
            else
            {
                SyncSettings.setSimIdColumn(false);
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        // 1001 and 1003 share the restore path; any other command does nothing.
        switch (syncCommand)
        {
        case 1000:
            doAllCallBackupActive();
            break;
        case 1001:
            doCallLogRestoreActive();
            break;
        case 1002:
            doChangeCallBackupActive();
            break;
        case 1003:
            doCallLogRestoreActive();
            break;
        default:
            break;
        }
    }

    /**
     * Handler and storage are created lazily because onDestroy may have set the storage to null;
     * the read results arrive later on CallLogServiceHandler as a 2001 message.
     */
    public void doAllCallBackupActive()
    {
        if (mCallLogServiceHandler == null)
        {
            mCallLogServiceHandler = new CallLogServiceHandler();
        }
        if (mCallLogStorage == null)
        {
            mCallLogStorage = new CallLogSyncManager(CallLogSyncService.this,
                    mCallLogServiceHandler);
        }
        mCallLogStorage.startDefaultSync(getApplicationContext(),
                mCallLogServiceHandler);
    }

    /**
     * On cancel it reports progress 3 then 5 and sends 1003 to CallLogServiceHandler, which
     * reports -1 and clears storage.
     */
    public void doCallLogRestoreActive()
    {
        if (isSyncCancel)
        {
            if(null != listener){
                listener.getProgress(3);
                listener.getProgress(5);
            }
            mCallLogServiceHandler.sendEmptyMessage(1003);
        }
        else
        {
            if (mCallLogServiceHandler == null)
            {
                mCallLogServiceHandler = new CallLogServiceHandler();
            }
            if (mCallLogStorage == null)
            {
                mCallLogStorage = new CallLogSyncManager(CallLogSyncService.this,
                        mCallLogServiceHandler);
            }
            // Local writes start only when the engine holds a received data list; otherwise the
            // listener gets count 0 and the closing progress codes 3 and 5.
            if (syncEngine != null && syncEngine.getDatasList() != null)
            {
                mCallLogStorage.startSyncService(getApplicationContext(), 1000,
                        mCallLogServiceHandler, syncEngine.getDatasList());
            }
            else
            {
                if(null != listener){
                    listener.getCount(0);
                    listener.getProgress(3);
                    listener.getProgress(5);
                }
                DebugLog.debug("------doCallLogRestoreActive-----no_restore_calllog");
            }
        }
    }

    /**
     * Same lazy setup as the full backup, but starts the changed-only backup; results come back on
     * CallLogServiceHandler.
     */
    public void doChangeCallBackupActive()
    {
        if (mCallLogServiceHandler == null)
        {
            mCallLogServiceHandler = new CallLogServiceHandler();
        }
        if (mCallLogStorage == null)
        {
            mCallLogStorage = new CallLogSyncManager(CallLogSyncService.this,
                    mCallLogServiceHandler);
        }
        mCallLogStorage.startChangedBackup(getApplicationContext(),
                mCallLogServiceHandler);
    }
    
    /**
     * Optional: every call on it in this class is null-checked, and
     * setTransportProgressProcessListener can replace it at any time.
     */
    TransportProgressProcess listener;
    /**
     * getProgress receives -1 on the error and cancel paths and 0 through 5 at the other steps;
     * getCount receives item counts.
     */
    public interface TransportProgressProcess {
        public void getProgress(int i);
        public void getCount(int i);
    }
    
    /**
     * Replaces any previous engine; the engine's clear-data handle is kept so the handler cases
     * can release it, and engine messages go to the handler passed in, which onStart sets to
     * mHandler.
     */
    public void initialSync(int syncmlType, Handler handler, String sessionId)
    {
        syncEngine = new SyncEngine(getApplicationContext(), handler,
                103);
        mClearData = syncEngine.setClearSyncExchangeDataListener(mClearData);
        syncEngine.initialSync(syncmlType, sessionId);
    }

    /**
     * 处理备份完服务器反馈给本地的同步uid
     * 
     * @param BackupLUIDMap 一个Map对象
     */
    public void updateCallLogSync(final Context mContext, HashMap BackupLUIDMap)
    {
        if (isSyncCancel)
        {
            return;
        }
        DebugLog.debug("----------updateCallL"+BackupLUIDMap);
        // A null map ends here, with no progress report and no delayed 7002 purge.
        if (BackupLUIDMap != null)
        {
            DebugLog.debug("----------备份通话记录第二次交互接受服务器传来的luid用于更新本地数据库的同步标签------------BackupLUIDMap.size"+BackupLUIDMap.size());
            // Each entry maps a key to a status array, and "200" in element 0 counts as success;
            // only the keys of successful entries go on to the batch update.
            Iterator iterator = BackupLUIDMap.entrySet().iterator();
            List<String> tempList = new ArrayList<String>();
            int successItemCount = 0;

            while (iterator.hasNext())
            {
                Map.Entry entry = (Map.Entry) iterator.next();
                String data = (String) entry.getKey();
                String[] opt = (String[]) entry.getValue();

                if (opt != null && opt.length > 0
                        && opt[0].equals("200"))
                {
                    // successItemCount counts only successes whose key is in mSyncBackUpLuidList,
                    // and the listener gets this count rather than the size of tempList.
                    if (mSyncBackUpLuidList != null)
                    {
                        if (mSyncBackUpLuidList.contains(data))
                        {
                            successItemCount++;
                        }
                    }
                    // Successful keys must be at least 13 characters long; what follows them is
                    // kept as the local id, for example 13 characters followed by 57 yields "57".
                    tempList.add(data.substring(13));
                }
            }

            String[] syncSuccessIdStrs = new String[tempList.size()];
            for (int idStrIndex = 0; idStrIndex < tempList.size(); idStrIndex++)
            {
                syncSuccessIdStrs[idStrIndex] = tempList.get(idStrIndex);
            }
            if (syncSuccessIdStrs != null && syncSuccessIdStrs.length != 0)
            {
                // Passes all collected ids with value 1 to one batch update; skipped when no entry
                // succeeded.
                CallLogDao.applyBatchUpdates(mContext, null,
                        syncSuccessIdStrs, 1);
            }
            if(null != listener){
                listener.getProgress(3);
            }
            if (tempList != null && listener != null)
            {
                listener.getCount(successItemCount);
            }
            // After 3 seconds the 7002 message makes CallLogServiceHandler purge synced deletions.
            mCallLogServiceHandler.sendEmptyMessageDelayed(7002, 3000L);
        }
    }

    /**
     * 
     * 把服务器发送过来的数据写入系统数据库，完成后再把结果反馈给服务器
     */
    public void doPullChangeCallLogToSystemDataBase(HashMap resultMap)
    {
        // Writing happens on a new CallLogSyncThread that reports to mCallLogServiceHandler, so
        // this method returns at once; a failure to create or start the thread is only logged.
        try
        {
            CallLogSyncThread backupThread = new CallLogSyncThread(
                    CallLogSyncService.this,
                    1000, null,
                    mCallLogServiceHandler, null, resultMap,
                    9001,
                    1001);
            backupThread.start();
        }
        catch (Exception e)
        {
            GlobalTool.printLog(" ExceptionFileName : "
                    + Thread.currentThread().getStackTrace()[2].getFileName());
            GlobalTool.printLog(" ExceptionLineNum : "
                    + Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
    }

    /**
     * Handles results of local storage work. Each message first runs the normal dispatch, reports
     * progress 2 and marks sync idle, then only the block for msg.what acts.
     */
    public class CallLogServiceHandler extends Handler
    {

        @Override
        public void dispatchMessage(Message msg)
        {
            super.dispatchMessage(msg);
            
            if(null != listener){
                listener.getProgress(2);
            }
           
            SyncSettings.setSyncIdle(true);

            // 通话记录备份请求的数据读取完毕后调用其回调函数
            if (2001 == msg.what)
            {
                // arg1 is kept in itemCount; the items come from the static
                // CallLogSyncManager.recoverModels.
                itemCount = msg.arg1;
                getCallLogSuccessful((ArrayList<?>) CallLogSyncManager.recoverModels);
            }

            // Nothing to back up: reports progress 3 and 5 and shows no_item_to_backup.
            if (7001 == msg.what)
            {
            	if(null != listener){
            		listener.getProgress(3);
            		listener.getProgress(5);
            	}
            	showToast(R.string.no_item_to_backup);
            }

            if (2002 == msg.what)
            {
                if(null != listener)
                	listener.getProgress(-1);
            }

            if (1003 == msg.what)
            {
            	if(null != listener)
            		listener.getProgress(-1);
                SyncSettings.setReportNetworkErrors(false);
                onDestroy();
            }
            
            // Re-enables the database change notifier. With an empty resultMap nothing is written
            // locally, and every received item is replied to the engine with status 200; otherwise
            // the map is written by a CallLogSyncThread.
            if (5001 == msg.what)
            {
                dbChangeHandler = DbChangeNotifier.getInstance();
                SyncSettings.setReportNetworkErrors(false);
                dbChangeHandler.setEnabled(true);
                if (CallLogSyncManager.resultMap.isEmpty())
                {
                    if(null != listener){
                    	listener.getProgress(3);
                    	listener.getProgress(5);
                    }
                    DebugLog.debug("------doMessageRestoreActive-----no_restore_calllog");
                    if (syncEngine.getDatasList() != null
                            && syncEngine.getDatasList().size() != 0)
                    {
                        int datasSize = syncEngine.getDatasList().size();
                        for (int datasIndex = 0; datasIndex < datasSize; datasIndex++)
                        {
                            ContactItem tmpCMi = (ContactItem) syncEngine.getDatasList()
                                    .get(datasIndex);
                            tmpCMi.syncStatus = 200;
                        }
                    }
                    getReplyRecoveryDataSuccessful(syncEngine.getDatasList());
                }
                else
                {
                    doPullChangeCallLogToSystemDataBase(CallLogSyncManager.resultMap);
                }
            }

            // Replies with the items in CallLogSyncManager.backData, then clears local storage.
            if (6001 == msg.what)
            {
                SyncSettings.setReportNetworkErrors(false);
                getReplyRecoveryDataSuccessful(
                        (ArrayList<?>) CallLogSyncManager.backData);
                onDestroy();
            }

            // Same reply as an empty 5001 result, but the change notifier is left untouched.
            if (5005 == msg.what)
            {
                SyncSettings.setReportNetworkErrors(false);
                if(null != listener){
                	listener.getProgress(3);
                	listener.getProgress(5);
                }
                DebugLog.debug("------FIND_NO_ITEM_WHEN_READY_PUSH_DATEBASE-----no_restore_message");
                // 手机数据库内容没有改变的情况下 直接也照常发送server
                if (syncEngine.getDatasList() != null
                        && syncEngine.getDatasList().size() != 0)
                {
                    int datasSize = syncEngine.getDatasList().size();
                    for (int datasIndex = 0; datasIndex < datasSize; datasIndex++)
                    {
                        ContactItem tmpCMi = (ContactItem) syncEngine.getDatasList()
                                .get(datasIndex);
                        tmpCMi.syncStatus = 200;
                    }
                }
                getReplyRecoveryDataSuccessful(syncEngine.getDatasList());
            }

            // Arrives 3 seconds after updateCallLogSync has applied a backup reply.
            if (7002 == msg.what)
            {
                CallLogDao.purgeSyncedDeletions(getApplicationContext());
            }
        }
    }

    
    /**
     * 通话记录系统数据库数据拉取完毕后调用的回调函数
     * 
     * @param arraylist
     */
    public void getCallLogSuccessful(final ArrayList arraylist)
    {
        GlobalTool.printLog("source items == " + arraylist);
        if (isSyncCancel)
        {
            return;
        }
        // A null list is only logged, and no engine call follows from here.
        if (arraylist != null)
        {
            // Reset on every call, so success counts in updateCallLogSync refer to the latest read
            // only.
            mSyncBackUpLuidList = new ArrayList();
            ArrayList<ContactItem> syncCommands = new ArrayList<ContactItem>();
            ArrayList<ContactItem> removeCommands = new ArrayList<ContactItem>();
            if (arraylist.size() > 0)
            {
                // Null items are skipped. syncType 2 items go into syncCommands and all others
                // into removeCommands, so types [0, 2, 2] end up ordered [2, 2, 0].
                for (int listIndex = 0; listIndex < arraylist.size(); listIndex++)
                {
                    if (arraylist.get(listIndex) != null)
                    {
                        if (((ContactItem) arraylist.get(listIndex)).syncType == 2)
                        {
                            syncCommands.add((ContactItem) arraylist
                                    .get(listIndex));
                        }
                        else
                        {
                            removeCommands.add((ContactItem) arraylist
                                    .get(listIndex));
                            mSyncBackUpLuidList
                                    .add(((ContactItem) arraylist
                                            .get(listIndex)).displayName);
                        }
                    }
                }
                // Inserting at the current size appends the other items after the syncType 2
                // group.
                syncCommands.addAll(syncCommands.size(), removeCommands);
                removeCommands.clear();
            }
            // If the engine throws, REQUEST_ERROR goes to mHandler, which reports -1 and releases
            // the exchange data.
            try
            {
                syncEngine.setAllCommands(syncCommands);
                syncEngine.syncData(false, null, false);
            }
            catch (Exception e)
            {
                GlobalTool.printLog(" ExceptionFileName : "
                        + Thread.currentThread().getStackTrace()[2]
                                .getFileName());
                GlobalTool.printLog(" ExceptionLineNum : "
                        + Thread.currentThread().getStackTrace()[2]
                                .getLineNumber());
                mHandler.sendEmptyMessage(REQUEST_ERROR);

            }
        }
        else
        {
            GlobalTool.printLog("calllog getVcardSuccessful items is null");
        }

    }

    /**
     * 此函数接收通话记录更新完服务器传来的数据之后的返回值
     * 
     * @param replyItems
     */
    public void getReplyRecoveryDataSuccessful(
            ArrayList replyItems)
    {
        if (isSyncCancel)
        {
            return;
        }
        GlobalTool.printLog("enter get reply recovery data successful function");
        if (replyItems != null)
        {
            int replyItemsSize = replyItems.size();

            if (replyItemsSize > 0)
            {
                // Only syncType 0 items add note-to-displayName pairs, and the map stays null when
                // none match, so syncData then receives null.
                HashMap replyCommandMap = null;
                boolean isFirst = true;
                for (int replyItemsIndex = 0; replyItemsIndex < replyItemsSize; replyItemsIndex++)
                {
                    ContactItem tmpItem = (ContactItem) replyItems.get(replyItemsIndex);
                    if (tmpItem != null)
                    {
                        if (tmpItem.syncType == 0)
                        {
                            if (isFirst)
                            {
                                replyCommandMap = new HashMap();
                                isFirst = false;
                            }
                            GlobalTool
                                    .printLog("model.guid == " + tmpItem.note);
                            // A repeated note keeps the displayName of the last item that has it.
                            replyCommandMap.put(tmpItem.note, tmpItem.displayName);
                        }
                    }

                }
                // The whole reply list is passed as the status list, whether or not any item
                // matched.
                syncEngine.setSyncSuccessStatusList(replyItems);
                syncEngine.setAllCommands(null);
                syncEngine.syncData(true, replyCommandMap, false);
            }
            else
            {
                GlobalTool.printLog("replyItemsSize less than zero");
                // An empty list still completes the exchange, with a null map.
                syncEngine.setSyncSuccessStatusList(replyItems);
                syncEngine.setAllCommands(null);
                syncEngine.syncData(true, null, false);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * 销毁Service的时候清除SyncManager里所有的数据
     */
    @Override
    public void onDestroy()
    {
        // Clears the manager's data; leaving mCallLogStorage null makes the do...Active methods
        // rebuild it.
        if (mCallLogStorage != null)
        {
            mCallLogStorage.clearAll();
            mCallLogStorage = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        super.onStart(intent, startId);

        // Handler, static instance and storage are rebuilt on every start, before the intent is
        // read.
        mCallLogServiceHandler = new CallLogServiceHandler();
        initCallLogSyncService();
        mCallLogStorage = new CallLogSyncManager(CallLogSyncService.this,
                mCallLogServiceHandler);
        mContext = CallLogSyncService.this;
        String currentSessionId = null;
        if (intent != null)
        {
            int mSyncStopCommand = intent.getIntExtra(
                    "sync_command", -1);
            // sync_command 5001 means cancel: commandType keeps its earlier value, and a current
            // session is marked canceled.
            if (5001 == mSyncStopCommand)
            {
                setIsSyncCancel(true);
                if (!TextUtils.isEmpty(SyncEngineManager.getInstance()
                        .getSessionId()))
                {
                    SyncEngineManager.getInstance().setCanceledSessionId();
                }
            }
            else
            {
                setIsSyncCancel(false);
                commandType = intent.getIntExtra(
                        "sync_command", -1);
                currentSessionId = intent
                        .getStringExtra("session_id");
            }

            if (!isSyncCancel)
            {
                int syncmlType = -1;
                // Commands 1000 and 1002 are backups (isBackup true); 1001 and 1003 are
                // restores. Each maps to its own sync type.
                switch (commandType)
                {
                case 1000:
                    setIsBackup(true);
                    syncmlType = 203;
                    break;
                case 1001:
                    setIsBackup(false);
                    syncmlType = 205;
                    break;
                case 1002:
                    setIsBackup(true);
                    syncmlType = 202;
                    break;
                case 1003:
                    setIsBackup(false);
                    syncmlType = 204;
                    break;
                default:
                    break;
                }

                GlobalTool.printLog("initial sync syncmlType == " + syncmlType
                        + "-----currentSessionId =" + currentSessionId);
                // The session starts only with a known command and a non-empty session_id; for
                // example 1002 with a session_id gives type 202 and calls initialSync, while an
                // unknown command keeps type -1 and nothing starts.
                if (-1 != syncmlType && !TextUtils.isEmpty(currentSessionId))
                {
                    if(null != listener){
                    	listener.getProgress(0);
                    }
                    initialSync(syncmlType, mHandler, currentSessionId);
                }
            }
        }
        else
        {
            // A null intent only clears storage; no session is started.
            onDestroy();
        }
    }
    
    /**
     * Replaces any earlier listener; passing null stops all progress and count callbacks.
     */
    public void setTransportProgressProcessListener(TransportProgressProcess listener){
    	this.listener = listener;
    }
}
