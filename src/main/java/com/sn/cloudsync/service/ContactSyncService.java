/*
 * Ties the server session to local contact storage. A start intent records the command, stamps
 * mLastModifyTime and creates a SyncEngine. The engine's message 4 or 7 runs
 * doActiveFromCommandType, which reads or writes contacts through ContactStorage.
 * ContactServiceHandler then feeds the result back: getContactSuccessful sends a backup and
 * getReplyRecoveryDataSuccessful confirms a restore. Message 32 ends the run by marking synced
 * rows or recording the restore count, and clearData drops the engine. The static isSyncCancel is
 * checked at each hop, and the instance fields carry one run's state between hops, so a new start
 * overwrites them.
 */
package com.sn.cloudsync.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.ContactItem;
import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.dedup.ContactDao;
import com.sn.cloudsync.http.ClearData;
import com.sn.cloudsync.http.SyncEngine;
import com.sn.cloudsync.http.SyncEngineManager;
import com.sn.cloudsync.screen.DoingServiceActivity;
import com.sn.cloudsync.storage.ContactStorage;
import com.sn.cloudsync.sync.ContactSync;
import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.MHistorySharedPreference;
import com.sn.cloudsync.tools.MyToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Runs one contacts backup or restore per sync_command: 2000 backs up all (sync type 203), 2002
 * the changes (202), 2001 restores all (205), 2003 the difference (204); 5001 cancels. The
 * contacts twin of CallLogSyncService. Progress goes to the listener as "0" at the start, "1" when
 * the server answered, "2" on each storage step, "3-count" when done, "5" to close and "4" on
 * failure.
 */
public class ContactSyncService extends Service
{
    /**
     * Set by a 5001 start; ContactSync, ParserThread and ContactRestoreThread stop on it.
     */
    public static boolean isSyncCancel = false;

    /**
     * Time stamped on the change rows a sync writes; taken when the sync starts.
     */
    public static long mLastModifyTime = 0;

    /** true: backup, false: restore */
    static boolean isBackup;

    /**
     * Set on every onStart, even one with a null intent, so getServiceInstance stays null until
     * the first start.
     */
    public static ContactSyncService mContactSyncService;
    /**
     * Built in initialSync and set back to null by clearData, so it is null between runs.
     */
    SyncEngine syncEngine = null;
    /**
     * Handed to setClearSyncExchangeDataListener and replaced by what that call returns; clearData
     * runs it once and forgets it.
     */
    ClearData mClearData = null;
    /**
     * The sync_command of the current run; it picks the local step in doActiveFromCommandType and
     * prefixes the history record, as in "2000*5".
     */
    int commandType;
    /** Contacts read for a backup (arg1 of 2001/4001) or written by a restore (arg2 of 1001). */
    int itemCount = 0;
    /**
     * Holds the displayName of each item sent as a vCard; updateContactSync matches the server's
     * keys against it. Rebuilt on every getContactSuccessful.
     */
    private List<String> mSyncBackUpLuidList;
    /**
     * Holds the displayName of each item sent as a deletion (syncType 2); updateContactSync checks
     * this list before the backup list.
     */
    private List<String> mSyncDeleteLuidList;
    private ContactStorage mContactStorage;
    /**
     * Replaced on each accepted start; ContactStorage reports to it, as the constructor call in
     * onStart shows.
     */
    private ContactServiceHandler mContactServiceHandler;
    /**
     * Optional and set by the screen; with no listener, progress steps are dropped.
     */
    TransportProgressProcess listener;

    public interface TransportProgressProcess {
        public void getProgress(String value);
    }

    public static ContactSyncService getServiceInstance()
    {
        return mContactSyncService;
    }

    public static boolean isSyncCancel()
    {
        return isSyncCancel;
    }

    /**
     * Cancelling also sets the screen's running flag to true so the guarded listeners accept a new
     * tap.
     */
    private void setIsSyncCancel(boolean cancel)
    {
        // A new run passes false here, so a cancel only lasts until the next accepted start.
        isSyncCancel = cancel;
        if (cancel)
        {
            DoingServiceActivity.getInstance().setRunning(Boolean.valueOf(true));
        }
    }

    final void showToast(int resId)
    {
        MyToast.makeText(getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
    }

    private void progress(String value)
    {
        // Every progress step goes through this null check, so a service without a screen attached
        // still syncs.
        if (listener != null)
        {
            listener.getProgress(value);
        }
    }

    /**
     * Receives SyncEngine messages.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void dispatchMessage(Message msg)
        {
            switch (msg.what)
            {
                // 4: the server took the backup's start; 7: the restore's contacts came
                case 4:
                case 7:
                    // "1" is reported even after a cancel, but the local step is then skipped, so
                    // the run stops here.
                    progress("1");
                    if (!isSyncCancel)
                    {
                        doActiveFromCommandType(commandType);
                    }
                    break;
                case 32:
                    // the sync ended; obj is the number of contacts the server holds
                    SyncSettings.setTotalCount((Integer) msg.obj);
                    if (isBackup)
                    {
                        // For a backup, the count step and the history record are written inside
                        // updateContactSync, from the server's per-item answers.
                        updateContactSync(getApplicationContext(), syncEngine.getBackupLUIDMap());
                    }
                    else
                    {
                        // For a restore, itemCount comes from 1001's arg2: with 12 written and
                        // command 2001 the listener gets "3-12" and the history gets "2001*12".
                        progress("3-" + itemCount);
                        MHistorySharedPreference.setRecordHistory(getApplicationContext(),
                                commandType + "*" + itemCount);
                    }
                    // Runs after both branches, so the next start always builds a fresh engine.
                    clearData();
                    break;
                // 19 to 21: the request failed; 70: the answer was refused (as for a cancelled session)
                case 19:
                case 20:
                case 21:
                    if (SyncSettings.isReportNetworkErrors())
                        showToast(R.string.no_network);
                case 70:
                    progress("4");
                    clearData();
                    break;
                case 69:
                    // A timeout only broadcasts; the engine is kept and no progress step is sent.
                    sendBroadcast(new Intent("TIMEOUT_CATION"));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Drops the engine and what it holds, so the next start builds a new one.
     */
    private void clearData()
    {
        if (mClearData != null)
        {
            mClearData.clearData();
            mClearData = null;
        }
        syncEngine = null;
    }

    /**
     * Runs the local part of the current command once the server answered.
     */
    public void doActiveFromCommandType(int syncCommand)
    {
        switch (syncCommand)
        {
        case 2000:
            // contacts the change table does not know yet get their rows (and luids) first
            ContactDao.handleContactChange(getApplicationContext(), mLastModifyTime);
            // Reading all contacts happens after the change rows were written, so every contact
            // has a luid when the vCards are built; the result reaches ContactServiceHandler.
            mContactStorage.recoverAll(getApplicationContext());
            break;
        case 2002:
            // Passes the stamp taken when this run started.
            mContactStorage.recoverByLastModify(getApplicationContext(), mLastModifyTime);
            break;
        case 2001:
        case 2003:
            // A null list from the engine becomes an empty one, and a non-null one is copied, so
            // the storage never holds the engine's own list.
            ArrayList datas = syncEngine.getDatasList();
            mContactStorage.setModelList(datas == null ? new ArrayList() : new ArrayList(datas));
            // the difference keeps contacts already on the phone; all writes every one
            if (2003 == syncCommand)
            {
                mContactStorage.startContactSync();
            }
            else
            {
                mContactStorage.stopContactSync();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Sends the contacts read for a backup: deletions first, then the vCards.
     */
    public void getContactSuccessful(List<ContactItem> items)
    {
        // A cancelled run sends nothing and reports no progress.
        if (isSyncCancel)
        {
            return;
        }
        mSyncBackUpLuidList = new ArrayList<String>();
        mSyncDeleteLuidList = new ArrayList<String>();
        ArrayList<ContactItem> syncCommands = new ArrayList<ContactItem>();
        ArrayList<ContactItem> vcards = new ArrayList<ContactItem>();
        for (ContactItem item : items)
        {
            // Items without a displayName are skipped, because the displayName is what both luid
            // lists record and what updateContactSync matches.
            if (item == null || TextUtils.isEmpty(item.displayName))
            {
                continue;
            }
            // syncType 2 routes an item to the deletions; any other item needs a phone number to
            // be sent. An item with a name but no number is dropped.
            if (item.syncType == 2)
            {
                syncCommands.add(item);
                mSyncDeleteLuidList.add(item.displayName);
            }
            else if (!TextUtils.isEmpty(item.phoneNumber))
            {
                vcards.add(item);
                mSyncBackUpLuidList.add(item.displayName);
            }
        }
        // Deletions stay at the front of the command list and the vCards follow.
        syncCommands.addAll(vcards);
        // Example: three contacts that all lack a phone number give an empty list, so the toast,
        // "3" and "5" follow with no count and no history record.
        if (syncCommands.isEmpty())
        {
            showToast(R.string.no_item_to_backup);
            progress("3");
            progress("5");
            return;
        }
        try
        {
            // Any exception from the engine reports "4"; the engine itself is left in place.
            syncEngine.setAllCommands(syncCommands);
            syncEngine.syncData(false, null, false);
        }
        catch (Exception e)
        {
            GlobalTool.printLog(" ExceptionFileName : "
                    + Thread.currentThread().getStackTrace()[2].getFileName());
            progress("4");
        }
    }

    /**
     * Answers the server for the restored contacts: each taken (200), new ones with the luid
     * they got.
     */
    public void getReplyRecoveryDataSuccessful(ArrayList<ContactItem> replyItems)
    {
        // After clearData or a cancel, a late 1001 from storage does nothing.
        if (isSyncCancel || syncEngine == null)
        {
            return;
        }
        HashMap<String, String> replyCommandMap = null;
        for (ContactItem item : replyItems)
        {
            // Every restored item is answered as taken, whatever its type.
            item.syncStatus = 200;
            // Only syncType 0 items with a displayName enter the map, keyed by note. The map is
            // created lazily, so it stays null when there are none.
            if (item.syncType == 0 && !TextUtils.isEmpty(item.displayName))
            {
                if (replyCommandMap == null)
                {
                    replyCommandMap = new HashMap<String, String>();
                }
                replyCommandMap.put(item.note, item.displayName);
            }
        }
        syncEngine.setSyncSuccessStatusList(replyItems);
        // Clearing the commands leaves only the status list and the map for this second syncData
        // call.
        syncEngine.setAllCommands(null);
        syncEngine.syncData(true, replyCommandMap, false);
    }

    /**
     * Marks the contacts the server took (status 200) as synced, and its deletions as done.
     */
    public void updateContactSync(final Context context, HashMap backupLUIDMap)
    {
        // A null map ends the call with no rows marked and no "3-" step; handler case 32 still
        // clears the engine afterwards.
        if (isSyncCancel || backupLUIDMap == null)
        {
            return;
        }
        List<String> added = new ArrayList<String>();
        List<String> deleted = new ArrayList<String>();
        Iterator iterator = backupLUIDMap.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry entry = (Map.Entry) iterator.next();
            String luid = (String) entry.getKey();
            String[] opt = (String[]) entry.getValue();
            // Only a first status of "200" counts. Example: {A:["200"], B:["500"]} with A and B in
            // the backup list gives added [A] and "3-1".
            if (opt != null && opt.length > 0 && "200".equals(opt[0]))
            {
                // The deletion list is checked first, so a luid in both lists is treated as a
                // deletion.
                if (mSyncDeleteLuidList != null && mSyncDeleteLuidList.contains(luid))
                {
                    deleted.add(luid);
                }
                else if (mSyncBackUpLuidList != null && mSyncBackUpLuidList.contains(luid))
                {
                    added.add(luid);
                }
            }
        }
        if (!deleted.isEmpty())
        {
            // Deletions are applied before additions, and both carry this run's mLastModifyTime.
            ContactStorage.deleteFromContacts(context, deleted.toArray(new String[deleted.size()]), mLastModifyTime);
        }
        if (!added.isEmpty())
        {
            ContactStorage.addContacts(context, added.toArray(new String[added.size()]), mLastModifyTime);
        }
        ContactSync.clearContactData(context);
        // The count is of additions only: three added and two deleted report "3-3".
        progress("3-" + added.size());
        MHistorySharedPreference.setRecordHistory(context, commandType + "*" + added.size());
    }

    /**
     * Replaces any earlier engine; results arrive as messages on the given handler.
     */
    public void initialSync(int syncmlType, Handler handler, String sessionId)
    {
        syncEngine = new SyncEngine(getApplicationContext(), handler, 101);
        // The previous holder goes in and the returned one is kept, so clearData always reaches
        // the latest one.
        mClearData = syncEngine.setClearSyncExchangeDataListener(mClearData);
        syncEngine.initialSync(syncmlType, sessionId);
    }

    /**
     * Messages from ContactStorage: 2001/4001 the vCards for a backup are read (arg1 how many),
     * 2002/4002 reading failed or was cancelled, 1001 a restore is written (arg2 how many).
     */
    public class ContactServiceHandler extends Handler
    {
        @Override
        public void dispatchMessage(Message msg)
        {
            // The base dispatch runs first, so any callback or handleMessage still sees the
            // message.
            super.dispatchMessage(msg);
            // Every message, even one this class does not know, reports "2" and marks sync idle.
            progress("2");
            SyncSettings.setSyncIdle(true);
            if (2001 == msg.what || 4001 == msg.what)
            {
                itemCount = msg.arg1;
                // arg1 is stored before the send, so it is ready for later use.
                getContactSuccessful(ContactStorage.getModelList());
            }
            else if (2002 == msg.what || 4002 == msg.what)
            {
                progress("4");
            }
            else if (1001 == msg.what)
            {
                itemCount = msg.arg2;
                // A copy of the storage's list is passed, so marking statuses to 200 does not
                // change the list storage holds.
                getReplyRecoveryDataSuccessful(new ArrayList<ContactItem>(ContactStorage.getModelList()));
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * A known command with a session id starts the sync with the server, with a new handler and
     * storage; other starts leave a sync under way as it is.
     */
    @Override
    public void onStart(Intent intent, int startId)
    {
        super.onStart(intent, startId);
        // Set before the null check, so even a restart with a null intent makes this the known
        // instance.
        mContactSyncService = this;
        if (intent == null)
        {
            return;
        }
        // A missing extra gives -1, which matches no command and starts nothing.
        int command = intent.getIntExtra("sync_command", -1);
        if (5001 == command)
        {
            // A cancel marks the flag and the engine's session; the engine object itself stays
            // until a later message clears it.
            setIsSyncCancel(true);
            if (!TextUtils.isEmpty(SyncEngineManager.getInstance().getSessionId()))
            {
                SyncEngineManager.getInstance().setCanceledSessionId();
            }
            return;
        }
        String currentSessionId = intent.getStringExtra("session_id");
        int syncmlType = -1;
        switch (command)
        {
        case 2000:
            isBackup = true;
            syncmlType = 203;
            break;
        case 2001:
            isBackup = false;
            syncmlType = 205;
            break;
        case 2002:
            isBackup = true;
            syncmlType = 202;
            break;
        case 2003:
            isBackup = false;
            syncmlType = 204;
            break;
        default:
            break;
        }
        GlobalTool.printLog("initial sync syncmlType == " + syncmlType
                + "-----currentSessionId =" + currentSessionId);
        // Without a session id or with an unknown command, no run starts and the previous run's
        // fields stay as they were.
        if (-1 != syncmlType && !TextUtils.isEmpty(currentSessionId))
        {
            setIsSyncCancel(false);
            commandType = command;
            // Taken once per run, before any rows are touched, so every row this run writes shares
            // the same stamp.
            mLastModifyTime = System.currentTimeMillis();
            mContactServiceHandler = new ContactServiceHandler();
            mContactStorage = new ContactStorage(this, mContactServiceHandler);
            // "0" goes out before the engine starts, so the screen sees the start before any
            // answer.
            progress("0");
            initialSync(syncmlType, mHandler, currentSessionId);
        }
    }

    public void setTransportProgressProcessListener(TransportProgressProcess listener)
    {
        this.listener = listener;
    }
}
