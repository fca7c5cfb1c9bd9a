/*
 * Click handler for SmsActivity that closes retryDialog, records 2 in operationList, and starts
 * MessageSyncService with command 3001 under a new time-based session id.
 */
package com.sn.cloudsync.screen;

import android.content.Intent;
import android.view.View;

import com.sn.cloudsync.http.SyncEngineManager;
import com.sn.cloudsync.service.MessageSyncService;

class SmsSyncClickListener implements View.OnClickListener {
    final SmsActivity activity;

    SmsSyncClickListener(SmsActivity smsActivity) {
        activity = smsActivity;
    }

    @Override
    public void onClick(View paramView) {
        // Unlike row 1 of SmsMenuClickListener, this handler neither checks the idle state or the
        // running flag nor clears the flag.
        if (activity.retryDialog != null)
            activity.retryDialog.dismiss();
        activity.operationList.add(Integer.valueOf(2));
        String sessionID = String.valueOf(System.currentTimeMillis());
        SyncEngineManager.getInstance().setSessionId(sessionID);
        Intent intent = new Intent();
        intent.setClass(activity, MessageSyncService.class);
        intent.putExtra("session_id", sessionID);
        intent.putExtra("sync_command",
                3001);
        activity.startService(intent);
        activity.showProgressDialog(1);
    }
}
