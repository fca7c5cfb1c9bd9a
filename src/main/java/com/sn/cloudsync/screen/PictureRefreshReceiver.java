/*
 * Listens for a broadcast and, on any intent it receives, asks PictureActivity's handler to
 * recount scanned photos and refresh the summary text (code 2).
 */
package com.sn.cloudsync.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PictureRefreshReceiver extends BroadcastReceiver {

	final PictureActivity activity;

	PictureRefreshReceiver(PictureActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.handler.sendEmptyMessage(2);
	};

}
