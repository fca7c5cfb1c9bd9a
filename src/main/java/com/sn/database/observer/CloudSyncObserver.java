/*
 * Counts content changes and debounces them: each onChange bumps changeCount and posts a message
 * tagged with the new count to delayHandler, due 3000 ms later, so only the last change of a burst
 * leads to a sync.
 */
package com.sn.database.observer;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Message;

import com.sn.cloudsync.dedup.CallLogDao;

public class CloudSyncObserver extends ContentObserver {
	// 计数器，每发生一次数据变化changeCount +1
	int changeCount = 0;
	// Context
	Context context;
	CallLogDao syncTask;
	// Db change notifier
	public DbChangeNotifier notifier;

	/**
	 * ListenerSyncHandler, SilentSyncHandler and CloudSyncHandler call the no-argument Handler
	 * constructor, so this handler runs on the Looper of the thread that constructs the observer,
	 * and that thread must have one.
	 */
	Handler delayHandler = new CloudSyncHandler(this);

	public CloudSyncObserver(Context context, Handler handler) {
		super(handler);
		this.context = context;
	}

	/**
	 * - 如果发生改变会以干扰-开锁的方式精确统计数据变化次数 - 每次数据发生变化后，在当前线程延迟3秒后执行同步线程
	 */
	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		// 计数器加1
		changeCount++;
		// 新建消息
		Message msg = new Message();
		// 赋值，其利用计数器的当前值实现开锁的思想
		msg.what = changeCount;
		// 发送消息(Handler)
		delayHandler.sendMessageDelayed(msg, 3000);
	}
}
