/*
 * Performs the delayed SMS change handling for ListenerSyncObserver: a message acts only if its
 * tag equals the observer's current change count. It then resets the count and calls
 * SmsSyncHelper.handleDbChange with the current time.
 */
package com.sn.database.observer;

import android.os.Handler;
import android.os.Message;

import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.dedup.SmsSyncHelper;

class ListenerSyncHandler extends Handler {
	final ListenerSyncObserver observer;

	ListenerSyncHandler(ListenerSyncObserver observer) {
		this.observer = observer;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		if (msg.what == observer.changeCount) {
			observer.changeCount = 0;
			long lastModifyTime = System.currentTimeMillis();
			SmsSyncHelper.handleDbChange(observer.context, lastModifyTime);
			// DbChangeNotifier is told only while SyncSettings.isSyncing() returns true; otherwise
			// listeners hear nothing about this pass.
			if (SyncSettings.isSyncing()) {
				observer.notifier = DbChangeNotifier.getInstance();
				observer.notifier.sendEmptyMessage(0);
			}
		}
	}
}
