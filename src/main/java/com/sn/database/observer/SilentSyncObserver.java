/*
 * Debounces contact changes for SilentSyncHandler with the same 3000 ms count-tagged messages as
 * the other observers, but posts nothing while ContactRestoreThread.running is true.
 */
package com.sn.database.observer;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Message;

import com.sn.cloudsync.sync.ContactRestoreThread;

public class SilentSyncObserver extends ContentObserver {
	// 计数器，每发生一次数据变化changeCount +1
	int changeCount = 0;
	// Context
	Context context;

	Handler delayHandler = new SilentSyncHandler(this);

	public SilentSyncObserver(Context context, Handler handler) {
		super(handler);
		this.context = context;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		// 计数器加1
		changeCount++;
		// 判断是否正在恢复数据
		if (!ContactRestoreThread.running) {
			// 新建消息
			Message msg = new Message();
			// 赋值，其利用计数器的当前值实现开锁的思想
			msg.what = changeCount;
			// 发送消息(Handler)
			delayHandler.sendMessageDelayed(msg, 3000);
		}

	}
}
