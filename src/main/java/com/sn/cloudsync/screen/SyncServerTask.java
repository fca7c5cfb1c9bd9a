/*
 * Runs NetworkTool.syncServer on a worker thread for FeedBackActivity and passes the returned
 * string to its handleSyncResult on the UI thread.
 */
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

	/**
	 * The params array must hold, in order, a Handler, a String and a byte array; a shorter array
	 * or other types throw. Null is always passed as NetworkTool's third argument.
	 */
	protected String syncServer(Object params[]) {
		return NetworkTool.syncServer((Handler) params[0], (String) params[1], null,
				(byte[]) params[2], activity.getApplicationContext());
	}

	protected void onSyncResult(String result) {
		super.onPostExecute(result);
		GlobalTool.printLog("syncResult == " + result);
		activity.handleSyncResult(result);
	}

	@Override
	protected Object doInBackground(Object params[]) {
		return syncServer(params);
	}

	@Override
	protected void onPostExecute(Object result) {
		onSyncResult((String) result);
	}
}
