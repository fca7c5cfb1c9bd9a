/*
 * Performs the delayed contact handling for SilentSyncObserver: when a message's tag still equals
 * the change count, it resets the count and passes the context and current time to
 * ContactDao.handleContactChange, sending nothing to DbChangeNotifier.
 */
package com.sn.database.observer;

import android.os.Handler;
import android.os.Message;

import com.sn.cloudsync.dedup.ContactDao;

class SilentSyncHandler extends Handler {
	final SilentSyncObserver observer;

	SilentSyncHandler(SilentSyncObserver observer) {
		this.observer = observer;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		if (msg.what == observer.changeCount) {
			observer.changeCount = 0;
			long lastModifyTime = System.currentTimeMillis();
			ContactDao.handleContactChange(observer.context, lastModifyTime);
		}
	}
}
