/*
 * Performs the delayed call-log sync for CloudSyncObserver: a message acts only if its tag still
 * equals the observer's change count. It then resets that count, runs CallLogDao.syncChanges with
 * the current time and sends message 0 to DbChangeNotifier.
 */
package com.sn.database.observer;

import android.os.Handler;
import android.os.Message;

import com.sn.cloudsync.dedup.CallLogDao;

class CloudSyncHandler extends Handler {
	final CloudSyncObserver observer;

	CloudSyncHandler(CloudSyncObserver observer) {
		this.observer = observer;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		// Changes at 0 s and 1 s post tags 1 and 2; at 3 s tag 1 no longer equals 2 and is
		// dropped, and at 4 s tag 2 matches.
		if (msg.what == observer.changeCount) {
			observer.changeCount = 0;
			long lastModifyTime = System.currentTimeMillis();
			observer.syncTask = new CallLogDao(observer.context);
			observer.syncTask.syncChanges(lastModifyTime);
			observer.notifier = DbChangeNotifier.getInstance();
			observer.notifier.sendEmptyMessage(0);
		}
	}
}
