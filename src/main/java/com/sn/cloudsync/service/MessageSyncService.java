/*
 * Runs SMS backup and restore against a sync server as an Android service. onStart turns the
 * "sync_command" extra into a server operation code and starts a SyncEngine whose callbacks go to
 * ServiceHandler. Those callbacks call doActiveFromCommandType, which queries local SMS or applies
 * server data through SmsSyncManager. SmsSyncManager reports back through the nested
 * MessageServiceHandler, which sends data or restore results to the server. Both handlers share
 * this instance's fields (syncEngine, commandType, listener, mClearData) and the static
 * isSyncCancel and isBackup flags.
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
import com.sn.cloudsync.common.DebugLog;
import com.sn.cloudsync.common.ContactItem;
import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.storage.SmsSyncManager;
import com.sn.cloudsync.sync.CallLogSyncThread;
import com.sn.cloudsync.dedup.SmsSyncHelper;
import com.sn.cloudsync.http.ClearData;
import com.sn.cloudsync.http.SyncEngine;
import com.sn.cloudsync.http.SyncEngineManager;
import com.sn.cloudsync.screen.DoingServiceActivity;
import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.MHistorySharedPreference;
import com.sn.cloudsync.tools.MyToast;
import com.sn.database.observer.DbChangeNotifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// 同步逻辑类
public class MessageSyncService extends Service {
  /**
   * Sent to mHandler when submitting backup items throws; ServiceHandler handles it in its case 1
   * as a request error.
   */
  private static final int REQUEST_ERROR = 1;
  SyncEngine syncEngine = null;

  /**
   * Static so ServiceHandler can read it at sync end: true after a 3002 or 3004 command (update
   * local SMS status), false after 3001 or 3003 (record restore history).
   */
  static boolean isBackup;

  /**
   * Set and enabled only in the 5001 branch, just before restored messages are written to the
   * system database.
   */
  DbChangeNotifier dbChangeHandler;
  private SmsSyncManager mMessageStorage;
  /**
   * Holds the displayName of each non-top item sent in the last backup; updateSmsSync counts a
   * confirmed key only if it appears here.
   */
  private List mSyncBackUpLuidList;
  // 如果取消就为true
  public static boolean isSyncCancel = false;
  /**
   * commandType keeps the last non-cancel sync_command, because a 5001 start leaves it unchanged.
   * itemCount comes from arg1 of message 2001 and is saved in history as "commandType*itemCount".
   */
  int commandType, itemCount;
  /**
   * Reset to null on every non-cancel start, then taken from the "chooseid" extra, so a start
   * without that extra backs up with null ids.
   */
  private String chooseids = null;

  /**
   * Returned by the SyncEngine in initialSync; ServiceHandler calls clearData on it, then drops it
   * and the engine, on error and at sync end.
   */
  ClearData mClearData = null;

  private Context mContext = null;

  /**
   * Receives plain progress codes: 0 at start, 1 when the server is ready, 2 on every
   * MessageServiceHandler message, 3 on finish or cancel, 4 after restore history, -1 on errors.
   */
  TransportProgressProcess listener;

  /**
   * Set on each onStart, so it refers to the latest started instance.
   */
  public static MessageSyncService mMessageSyncService;
  private MessageServiceHandler mMessageServiceHandler;

  /**
   * Returns null until onStart has run once.
   */
  public static MessageSyncService getServiceInstance() {
    if (mMessageSyncService != null)
      return mMessageSyncService;
    else
      return null;
  }

  private void initMessageSyncService() {
    mMessageSyncService = this;
  }

  /**
   * Cancelling also sets DoingServiceActivity's running flag to true; clearing the flag leaves
   * that activity alone.
   */
  private void setIsSyncCancel(boolean syncCancel) {
    isSyncCancel = syncCancel;
    if (isSyncCancel) {
      DoingServiceActivity.getInstance().setRunning(true);
    }
  }

  private void setIsBackup(boolean isBackup) {
    MessageSyncService.isBackup = isBackup;
  }

  final void showToast(int messageId) {
    MyToast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
  }

  // 3001/3003：恢复，3002：备份全部，3004：备份选中的短信
  public void doActiveFromCommandType(int commandType) {
    // 3001 and 3003 both restore; the server-side difference was already chosen in onStart. Any
    // other code does nothing.
    switch (commandType) {
      case 3002:
        doAllMessageBackupActive();
        break;
      case 3001:
        doMessageRestoreActive();
        break;
      case 3004:
        doChooseMessageBackupActive();
        break;
      case 3003:
        doMessageRestoreActive();
        break;
    }
  }

  // 备份所有短信
  public void doAllMessageBackupActive() {
    // Creates the handler and storage manager if they are absent, so this still works after
    // onDestroy has released mMessageStorage.
    if (mMessageServiceHandler == null)
      mMessageServiceHandler = new MessageServiceHandler(this);
    if (mMessageStorage == null)
      mMessageStorage = new SmsSyncManager(this, mMessageServiceHandler);
    // The handler passed here is the one whose 2001 branch hands SmsSyncManager.pendingIds to
    // getMessageSuccessful.
    mMessageStorage.startQuery(getApplicationContext(), mMessageServiceHandler);

  }

  public void doChooseMessageBackupActive() {
    if (mMessageServiceHandler == null)
      mMessageServiceHandler = new MessageServiceHandler(this);
    if (mMessageStorage == null)
      mMessageStorage = new SmsSyncManager(this, mMessageServiceHandler);
    DebugLog
            .debug("-----------------------chooseids" + chooseids);
    // chooseids may be null when the start intent carried no "chooseid" extra.
    mMessageStorage.startSyncIds(getApplicationContext(), mMessageServiceHandler, chooseids);

  }

  // 恢复短信，没有可恢复的数据时给出提示
  public void doMessageRestoreActive() {
    // A cancelled restore only reports progress 3 and touches no storage.
    if (isSyncCancel) {
      if (listener != null)
        listener.getProgress(3);
    } else {
      if (mMessageServiceHandler == null)
        mMessageServiceHandler = new MessageServiceHandler(this);
      if (mMessageStorage == null)
        mMessageStorage = new SmsSyncManager(this, mMessageServiceHandler);
      // The data list is what the engine received from the server; without an engine or list there
      // is nothing to restore, so the UI is told it is finished.
      if (syncEngine != null && syncEngine.getDatasList() != null) {
        mMessageStorage.startSync(this, 1001,
                mMessageServiceHandler, syncEngine.getDatasList());

      } else {
        if (listener != null)
          listener.getProgress(3);
        MyToast.makeText(getApplicationContext(), R.string.no_restore_message, Toast.LENGTH_SHORT).show();
        DebugLog.debug("------doMessageRestoreActive-----no_restore_message");
      }
    }
  }

  /**
   * resultMap is the match result from SmsSyncManager. The thread runs asynchronously, and a
   * failure to start it is only logged.
   */
  public void doPullChangeMessagesToSystemDataBase(HashMap resultMap) {
    try {
      // Runs asynchronously with resultMap and mMessageServiceHandler, so its results come back
      // through that handler.
      CallLogSyncThread callLogSyncThread = new CallLogSyncThread(this,
              1001, mMessageServiceHandler, null,
              null, resultMap, 9001,
              3005);
      callLogSyncThread.start();
    } catch (Exception ex) {
      GlobalTool.printLog(" ExceptionFileName : "
              + Thread.currentThread().getStackTrace()[2].getFileName());
      GlobalTool.printLog(" ExceptionLineNum : "
              + Thread.currentThread().getStackTrace()[2].getLineNumber());
    }
  }

  // 短信查询完成后调用该函数，将数据提交给服务器进行同步
  public void getMessageSuccessful(ArrayList items) {
    GlobalTool.printLog("source items == " + items);
    if (isSyncCancel) {

    } else {
      if (items != null) {
        // Rebuilt per call, so updateSmsSync only counts items from the latest backup.
        mSyncBackUpLuidList = new ArrayList();
        ArrayList topItems = new ArrayList();
        ArrayList backupItems = new ArrayList();
        int itemsSize = items.size();
        if (itemsSize > 0) {
          for (int i = 0; i < items.size(); i++) {
            if (items.get(i) != null) {
              // Items with syncType 2 go first and the rest after, keeping their order. Example:
              // [A(2), B(0), C(2)] becomes [A, C, B], and only B's displayName is recorded.
              if (((ContactItem) items.get(i)).syncType == 2) {
                topItems.add(((ContactItem) items.get(i)));
              } else {
                backupItems.add(((ContactItem) items.get(i)));
                mSyncBackUpLuidList.add(((ContactItem) items.get(i)).displayName);
              }
            }
          }
          topItems.addAll(topItems.size(), backupItems);
          backupItems.clear();
        }

        try {
          // Any exception here, including a null syncEngine, ends the sync through REQUEST_ERROR
          // instead of reaching the caller.
          syncEngine.setAllCommands(topItems);
          syncEngine.syncData(false, null, false);
        } catch (Exception ex) {
          GlobalTool.printLog(" ExceptionFileName : "
                  + Thread.currentThread().getStackTrace()[2].getFileName());
          GlobalTool.printLog(" ExceptionLineNum : "
                  + Thread.currentThread().getStackTrace()[2].getLineNumber());
          mHandler.sendEmptyMessage(REQUEST_ERROR);
        }
      } else {
        GlobalTool.printLog("message getVcardSuccessful items is null");
      }
    }
  }

  // 将恢复结果反馈给服务器
  public void getReplyRecoveryDataSuccessful(ArrayList replyItems) {
    DebugLog.debug("-----服务器传过来的数据大小--syncStatus = "
            + (syncEngine.getDatasList() != null ? syncEngine.getDatasList().size() : 0));
    DebugLog.debug("-----反馈给服务器的数据大小--syncStatus = "
            + (replyItems != null ? replyItems.size() : 0));
    GlobalTool.printLog("enter get reply recovery data successful function");
    // Stays null unless at least one item has syncType 0, so the engine then gets a null map.
    HashMap replyCommandMap = null;
    if (replyItems != null) {
      int replyItemsSize = replyItems.size();
      if (replyItemsSize > 0) {
        ContactItem model = null;
        int k = 0;
        boolean isFirst = true;
        for (k = 0; k < replyItemsSize; k++) {
          model = (ContactItem) replyItems.get(k);
          if (model != null) {
            if (model.syncType == 0) {
              if (isFirst) {
                replyCommandMap = new HashMap<String, String>();
                isFirst = false;
              }
              GlobalTool.printLog("model.guid == " + model.note);
              // Maps each item's note to its displayName; a duplicate note keeps the last item's
              // name.
              replyCommandMap.put(model.note, model.displayName);
            }
          }
        }

        syncEngine.setSyncSuccessStatusList(replyItems);
        syncEngine.setAllCommands(null);
        // true marks this call as the restore reply, unlike the false used when sending backup
        // data.
        syncEngine.syncData(true, replyCommandMap, false);

      } else {
        GlobalTool.printLog("replyItemsSize less than zero");

        // An empty list still sends a reply, so the server sees the round finish with no results.
        syncEngine.setSyncSuccessStatusList(replyItems);
        syncEngine.setAllCommands(null);
        syncEngine.syncData(true, null, false);
      }
    } else {
      // A null list sends nothing, so no sync-end message follows from this call.
      GlobalTool.printLog("in ContactSyncService items is null");
    }
  }

  // 初始同步的回调
  private Handler mHandler = new ServiceHandler(this);

  /**
   * Each call builds a new SyncEngine bound to the given handler, replacing any previous engine
   * and its data list.
   */
  public void initialSync(final int syncmlType, Handler handler,
                          String sessionId) {
    syncEngine = new SyncEngine(getApplicationContext(), handler,
            102);

    // The previous mClearData is passed in and replaced by whatever the engine returns.
    mClearData = syncEngine.setClearSyncExchangeDataListener(mClearData);

    syncEngine.initialSync(syncmlType, sessionId);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    if (mMessageStorage != null) {
      mMessageStorage.clearAll();
      mMessageStorage = null;
    }
    super.onDestroy();
  }

  @Override
  public void onStart(Intent intent, int startId) {
    // Handler and storage manager are rebuilt on every start, dropping those of any earlier start.
    mMessageServiceHandler = new MessageServiceHandler(this);
    mMessageStorage = new SmsSyncManager(this, mMessageServiceHandler);
    initMessageSyncService();
    super.onStart(intent, startId);
    // Cleared here and set again below only for the restore commands 3001 and 3003.
    SyncSettings.setSyncing(false);
    mContext = this;
    if (intent != null) {
      int action = intent
              .getIntExtra("sync_command", -1);
      // 取消同步
      if (5001 == action) {
        // Cancelling only sets flags; the engine's session is marked cancelled when a session id
        // exists, and no new sync starts.
        setIsSyncCancel(true);
        if (!TextUtils.isEmpty(SyncEngineManager.getInstance().getSessionId()))
          SyncEngineManager.getInstance().setCanceledSessionId();
      } else {
        setIsSyncCancel(false);
        commandType = action;
        intent.getStringExtra("session_id");
      }
      if (!isSyncCancel) {
        chooseids = null;
        String ids = null;
        if (intent.getStringExtra("chooseid") != null) {
          ids = intent.getStringExtra("chooseid");
          chooseids = ids;
        }
        // 3002 and 3004 map to 203, 3001 to 205 and 3003 to 204; anything else stays -1.
        int syncmlType = -1;
        String sessionId = intent.getStringExtra("session_id");
        // 将界面中的指令转换成同步的指令
        switch (commandType) {
          case 3002:
            syncmlType = 203;
            setIsBackup(true);
            break;
          case 3001:
            syncmlType = 205;
            setIsBackup(false);
            SyncSettings.setSyncing(true);
            break;
          case 3004:
            syncmlType = 203;
            setIsBackup(true);
            break;
          case 3003:
            syncmlType = 204;
            setIsBackup(false);
            SyncSettings.setSyncing(true);
            break;
          default:
            syncmlType = -1;
            break;
        }
        GlobalTool.printLog("initial sync syncmlType == " + syncmlType);
        //syncmlType表示发送到服务器的操作码
        //syncmlType == -1 就不会开始同步
        if (-1 != syncmlType && !TextUtils.isEmpty(sessionId)) {
          // Sync starts only with a known operation code and a non-empty session_id; otherwise the
          // service stays idle.
          if (listener != null)
            listener.getProgress(0);
          initialSync(syncmlType, mHandler, sessionId);
        }
      }
    }
    else {
      // A null intent only releases the storage manager.
      onDestroy();
    }
  }

  public void setTransportProgressProcessListener(
          TransportProgressProcess listener) {
    this.listener = listener;
  }

  /**
   * Only entries whose first result code is "200" count. For each one, the local id is the key
   * from index 13 onward, so keys must be at least 13 characters long. Example: 5 entries with
   * "200", 3 of them in mSyncBackUpLuidList, give successItemCount 3 and update 5 ids to status 1.
   */
  public void updateSmsSync(Context context, HashMap backupLuids) {
    if (isSyncCancel)
      return;
    if (backupLuids != null) {
      Iterator iter = backupLuids.entrySet().iterator();
      String[] resultCode = null;
      String guid = null;
      List smsLuidList = new ArrayList();
      int successItemCount = 0;
      while (iter.hasNext()) {
        java.util.Map.Entry entry = (java.util.Map.Entry) iter.next();
        guid = (String) entry.getKey();

        resultCode = (String[]) entry.getValue();
        if (null != resultCode && resultCode.length > 0) {
          if (resultCode[0].equals("200")) {
            if (mSyncBackUpLuidList != null
                    && mSyncBackUpLuidList.contains(guid)) {
              successItemCount++;
            }
            // Drops the first 13 characters of the key to get the local SMS id.
            smsLuidList.add(guid.substring(13));
          }
        }
      }
      String[] syncSuccessIds = new String[smsLuidList.size()];
      for (int i = 0; i < smsLuidList.size(); i++) {
        syncSuccessIds[i] = (String) smsLuidList.get(i);
      }
      // syncSuccessIds is never null; this only skips an empty batch.
      if (syncSuccessIds != null && syncSuccessIds.length != 0) {
        // Marks every confirmed id with status 1, including ids not in mSyncBackUpLuidList.
        SmsSyncHelper.updateSyncBatch(context, null, syncSuccessIds, 1);
      }
      if (listener != null) {
        listener.getProgress(3);
      }
      if (listener != null && smsLuidList != null) {
        listener.getCount(successItemCount);
      }

      // Example: command 3002 with itemCount 25 is saved as "3002*25".
      MHistorySharedPreference.setRecordHistory(
              getApplicationContext(), commandType + "*" + itemCount);

      // Three seconds later the 7002 branch of MessageServiceHandler deletes the completed sync
      // records.
      mMessageServiceHandler.sendEmptyMessageDelayed(
              7002, 3000);
    }
  }

  /**
   * Receives SmsSyncManager and CallLogSyncThread results and moves each stage forward, mostly by
   * sending data or replies through the service's SyncEngine.
   */
  public static class MessageServiceHandler extends Handler {

    final MessageSyncService service;

    public MessageServiceHandler(MessageSyncService service) {
      this.service = service;
    }

    @Override
    public void dispatchMessage(Message msg) {
      // super runs first, so any Runnable callback posted to this handler executes before the
      // branches below.
      super.dispatchMessage(msg);
      if (service.listener != null)
        service.listener.getProgress(2);
      // Every message, of any kind, reports progress 2 and marks sync idle before the
      // code-specific handling.
      SyncSettings.setSyncIdle(true);
      if (msg != null) {
        // 查询完成，开始进行syncml协议
        if (2001 == msg.what) {
          // arg1 is kept for the backup history string written in updateSmsSync.
          service.itemCount = msg.arg1;
          ArrayList pendingIds = (ArrayList) SmsSyncManager.pendingIds;
          service.getMessageSuccessful(pendingIds);
        }
        // 当可备份数 为0
        if (7001 == msg.what) {
          DebugLog
                  .debug("---------------NO_ITEM_WHEN_MAKE_VCARD-----");
          DoingServiceActivity.getInstance().setRunning(true);
          if (service.listener != null)
            service.listener.getProgress(-1);
        }
        if (2002 == msg.what) {
          GlobalTool.printLog("2mcheckeslist.size() == 0");
          service.showToast(R.string.no_item_to_backup);
        }
        // 匹配完成：没有需要恢复的数据时直接反馈给服务器，否则写入系统数据库
        if (5001 == msg.what) {
          // From match onward, later network failures no longer show the no-network toast in
          // ServiceHandler.
          SyncSettings.setReportNetworkErrors(false);
          HashMap hashMap = SmsSyncManager.resultMap;
          // resultMap must be non-null here. An empty match means nothing to write, so every
          // server item is marked 200 and replied at once.
          if (hashMap.isEmpty()) {
            DebugLog
                    .debug("------MATCH_SUCCESS_SMS_OR_CALL-----no_restore_message");
            if (service.syncEngine.getDatasList() != null
                    && service.syncEngine.getDatasList().size() != 0) {
              int listSize = service.syncEngine.getDatasList().size();
              for (int i = 0; i < listSize; i++) {
                ((ContactItem) service.syncEngine.getDatasList().get(i)).syncStatus = 200;
                DebugLog
                        .debug("----如果没有需要恢复的就直接反馈给服务器--syncStatus = "
                                + ((ContactItem) service.syncEngine.getDatasList()
                                .get(i)).syncStatus);

              }
            }
            service.getReplyRecoveryDataSuccessful(service.syncEngine
                    .getDatasList());
          } else {
            // Notifications are enabled before the thread starts writing restored messages.
            service.dbChangeHandler = DbChangeNotifier.getInstance();
            service.dbChangeHandler.setEnabled(true);
            service.doPullChangeMessagesToSystemDataBase(hashMap);
          }
        }
        // 将恢复结果反馈给服务器
        if (6001 == msg.what) {
          SyncSettings.setReportNetworkErrors(false);
          // backData holds the per-item restore results that become the reply to the server.
          ArrayList replySuccessList = (ArrayList) SmsSyncManager.backData;
          if (replySuccessList != null) {
            int size = replySuccessList.size();
            for (int i = 0; i < size; i++) {
            }
          }
          service.getReplyRecoveryDataSuccessful(replySuccessList);
          // Clears the restoring flag set in onStart for 3001 and 3003.
          SyncSettings.setSyncing(false);
        }
        // 没有需要恢复的短信，直接反馈给服务器
        if (5005 == msg.what) {
          SyncSettings.setReportNetworkErrors(false);
          // Same reply path as an empty match: every server item is acknowledged with 200.
          if (service.syncEngine.getDatasList() != null
                  && service.syncEngine.getDatasList().size() != 0) {
            int listSize = service.syncEngine.getDatasList().size();
            for (int i = 0; i < listSize; i++) {
              ((ContactItem) service.syncEngine.getDatasList().get(i)).syncStatus = 200;
            }
          }
          service.getReplyRecoveryDataSuccessful(service.syncEngine
                  .getDatasList());
        }
        // 清除已经同步成功的记录
        if (7002 == msg.what) {
          SmsSyncHelper.deleteCompletedSyncRecords(service
                  .getApplicationContext());
        }
        // Starts a backup of the chosen ids again with the current chooseids.
        if (8001 == msg.what) {
          service.doChooseMessageBackupActive();
        }

      }
    }
  }

  /**
   * Implemented by the UI. getProgress receives the codes listed at the listener field; getCount
   * receives a success or server count.
   */
  public interface TransportProgressProcess {
    public void getProgress(int process);

    public void getCount(int count);

  }

}
