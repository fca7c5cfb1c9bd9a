/*
 * Retry handler of the call log screen that restarts the sync through CallLogSyncService with a
 * new session id.
 */
package com.sn.cloudsync.screen;

import android.content.Intent;
import android.view.View;

import com.sn.cloudsync.http.SyncEngineManager;
import com.sn.cloudsync.service.CallLogSyncService;

/**
 * Retry button: closes the retry dialog if it is showing and starts a fresh call log sync.
 */
class CallLogRestoreRetryClickListener implements View.OnClickListener {
  final CallLogActivity activity;

  CallLogRestoreRetryClickListener(CallLogActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View view) {
    if (activity.retryDialog != null) {
      activity.retryDialog.dismiss();
    }
    // The current time in ms is the session id. The same value goes to the engine and to the
    // service, so both refer to one session.
    String nsessionId = String.valueOf(System.currentTimeMillis());
    SyncEngineManager.getInstance().setSessionId(nsessionId);
    // The progress dialog is shown before startService, so it is already up while the service
    // starts.
    activity.showProgressDialog(1);
    Intent intent = new Intent();
    intent.setClass(activity, CallLogSyncService.class);
    // Operation code 2 is added to the activity's list before the service starts, so the list
    // already holds it when results come back.
    activity.operationList.add(Integer.valueOf(2));
    // Command 1001 and the session id travel as extras under "sync_command" and "session_id", the
    // keys the service has to read.
    intent.putExtra("sync_command", 1001);
    intent.putExtra("session_id", nsessionId);
    activity.startService(intent);
  }
}
