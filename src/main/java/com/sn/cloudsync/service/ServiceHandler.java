/*
 * Handles SyncEngine callbacks for MessageSyncService, since initialSync binds the engine to this
 * handler. Ready messages (4, 7) start the local step for the stored commandType unless cancelled.
 * Error codes report -1 and release the engine. Code 32 finishes the sync: a backup updates local
 * SMS status, a restore writes history, and then the engine and storage are released.
 */
package com.sn.cloudsync.service;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.MHistorySharedPreference;

/**
 * Reads and clears MessageSyncService fields directly, so it must belong to the same package.
 */
class ServiceHandler extends Handler {
    final MessageSyncService service;

    ServiceHandler(MessageSyncService service) {
        this.service = service;
    }

    @Override
    public void dispatchMessage(Message msg) {
        if (msg != null) {
            switch (msg.what) {
                case 4:
                    GlobalTool.printLog("start execute service");
                    if (service.listener != null)
                        service.listener.getProgress(1);
                    // Both ready codes check the static cancel flag, so a 5001 start received
                    // meanwhile stops the local step.
                    if (!service.isSyncCancel) {
                        service.doActiveFromCommandType(service.commandType);
                    }
                    break;
                case 7:
                    GlobalTool.printLog("receive data complete");
                    if (service.listener != null)
                        service.listener.getProgress(1);
                    if (!service.isSyncCancel) {
                        service.doActiveFromCommandType(service.commandType);
                    }
                    break;

                // Deal with the timeout
                case 69:
                    // Only broadcasts the "TIMEOUT_CATION" action; the engine and listener are
                    // left as they are.
                    Intent i = new Intent("TIMEOUT_CATION");
                    service.sendBroadcast(i);
                    break;

                // 请求出错
                case 1: // MessageSyncService.REQUEST_ERROR
                // Codes 1, 19, 20 and 21 share the same handling; the toast is skipped once a
                // restore has reached matching.
                case 19:
                    if (service.listener != null)
                        service.listener.getProgress(-1);
                    if (SyncSettings.isReportNetworkErrors()) {
                        service.showToast(R.string.no_network);
                    }

                    // Releases exchange data only if it has not been cleared yet, so a repeated
                    // error is harmless.
                    if (service.mClearData != null) {
                        service.mClearData.clearData();
                        service.mClearData = null;
                        service.syncEngine = null;
                    }
                    break;
                case 20:
                case 21:
                    if (service.listener != null)
                        service.listener.getProgress(-1);
                    if (SyncSettings.isReportNetworkErrors()) {
                        service.showToast(R.string.no_network);
                    }
                    if (service.mClearData != null) {
                        service.mClearData.clearData();
                        service.mClearData = null;
                        service.syncEngine = null;
                    }
                    break;

                case 70:
                    if (service.listener != null)
                        service.listener.getProgress(-1);
                    // Releases the storage manager without clearing mClearData or the engine.
                    service.onDestroy();
                    break;
                // 同步结束
                case 32:
                    // msg.obj must be a non-null Integer; a null value fails when it is unboxed.
                    // The value is stored as the cloud SMS count and then reported as the count.
                    int serverCount = (Integer) msg.obj;
                    // 修改同步大小
                    SyncSettings.setCloudSmsCount(serverCount);
                    GlobalTool.printLog("server sms times == " + serverCount);

                    if (service.listener != null) {
                        service.listener.getCount(SyncSettings
                                .getCloudSmsCount());
                        service.listener.getProgress(3);
                    }
                    // updateSmsSync must run before syncEngine is nulled below, because it reads
                    // the engine's backup LUID map.
                    if (MessageSyncService.isBackup) {
                        service.updateSmsSync(
                                service.getApplication(),
                                service.syncEngine.getBackupLUIDMap());
                    } else {
                        // Example: restore command 3001 with a server count of 40 is saved as
                        // "3001*40".
                        MHistorySharedPreference.setRecordHistory(
                                service.getApplicationContext(),
                                service.commandType + "*" + serverCount);
                        if (service.listener != null)
                            service.listener.getProgress(4);
                    }
                    if (service.mClearData != null) {
                        service.mClearData.clearData();
                        service.mClearData = null;
                        service.syncEngine = null;
                    }
                    // Releases the storage manager; mMessageServiceHandler survives, so the
                    // delayed 7002 cleanup from updateSmsSync still runs.
                    service.onDestroy();

                    break;

                default:
                    break;

            }
        }
    }

}
