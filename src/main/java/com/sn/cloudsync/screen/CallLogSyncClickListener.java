/*
 * Starts a call-log sync when clicked: any retry dialog is closed, a progress dialog is shown,
 * operation code 1 is recorded in the activity's operation list, and CallLogSyncService is started
 * with command 1000.
 */
package com.sn.cloudsync.screen;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

import com.sn.cloudsync.http.SyncEngineManager;
import com.sn.cloudsync.service.CallLogSyncService;

class CallLogSyncClickListener implements OnClickListener {
	final CallLogActivity activity;

	CallLogSyncClickListener(CallLogActivity callLogActivity) {
		activity = callLogActivity;
	}

	@Override
	public void onClick(View arg0) {
		if (activity.retryDialog != null)
			activity.retryDialog.dismiss();

		// The id is the current time in milliseconds, and the same string goes to
		// SyncEngineManager and into the intent, so the engine and the service share one session.
		final String sessionId = String.valueOf(System.currentTimeMillis());
		SyncEngineManager.getInstance().setSessionId(sessionId);
		activity.showProgressDialog(0);
		Intent intent = new Intent();
		intent.setClass(activity, CallLogSyncService.class);
		activity.operationList.add(Integer.valueOf(1));
		intent.putExtra("sync_command", 1000);
		intent.putExtra("session_id", sessionId);
		activity.startService(intent);
	}
}
