package com.sn.cloudsync.screen;

import android.os.AsyncTask;
import android.os.Handler;

import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.NetworkTool;

class SyncServerTask extends AsyncTask {
	final FeedBackActivity activity;

	SyncServerTask(FeedBackActivity feedbackactivity) {
		super();
		activity = feedbackactivity;
	}

	protected String syncServer(Object aobj[]) {
		String s = null;
		s = NetworkTool.syncServer((Handler) aobj[0], (String) aobj[1], null,
				(byte[]) aobj[2], activity.getApplicationContext());
		return s;
	}

	protected void onSyncResult(String s) {
		super.onPostExecute(s);
		GlobalTool.printLog((new StringBuilder("syncResult == ")).append(s)
				.toString());
		activity.handleSyncResult(s);
	}

	@Override
	protected Object doInBackground(Object aobj[]) {
		return syncServer((Object[]) aobj);
	}

	@Override
	protected void onPostExecute(Object obj) {
		onSyncResult((String) obj);
	}
}
