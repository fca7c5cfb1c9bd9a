/*
 * Click handler for the retry dialog of SmsListActivity. Unlike the first backup, it skips the
 * sync-idle and running-flag checks and does not rebuild selectedItems, relying on the chosenIds
 * left by the earlier click.
 */
package com.sn.cloudsync.screen;

import android.content.Intent;
import android.view.View;

import com.sn.cloudsync.http.SyncEngineManager;
import com.sn.cloudsync.service.MessageSyncService;

/**
 * Retry of the selected-item backup: resends chosenIds under a fresh session id.
 */
class SmsBackupConfirmClickListener implements View.OnClickListener {
    final SmsListActivity activity;

    SmsBackupConfirmClickListener(SmsListActivity smsListActivity) {
        activity = smsListActivity;
    }
    @Override
    public void onClick(View paramView) {
        // The same value is set on SyncEngineManager and passed in the intent, so both refer to
        // one session.
        String sessionID = String.valueOf(System.currentTimeMillis());
        SyncEngineManager.getInstance().setSessionId(sessionID);
        if (activity.retryDialog != null)
            activity.retryDialog.dismiss();
        Intent intent = new Intent();
        intent.setClass(activity, MessageSyncService.class);
        activity.itemList.add(Integer.valueOf(1));
        intent.putExtra("sync_command",
                3004);
        intent.putExtra("session_id", sessionID);
        intent.putExtra("chooseid", activity.chosenIds);
        activity.startService(intent);
        // The service starts even with an empty selection; only the progress dialog depends on
        // selectedItems being non-empty.
        if (activity.selectedItems.size() != 0) {
            activity.showProgressDialog();
        }
    }
}
