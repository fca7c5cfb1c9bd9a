/*
 * Debounces content changes for ListenerSyncHandler: every onChange increments changeCount and
 * schedules a message tagged with that count 3000 ms later. The handler acts only on the newest
 * tag, so a burst of changes yields one handling.
 */
package com.sn.database.observer;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Message;

public class ListenerSyncObserver extends ContentObserver {
	// 计数器，每发生一次数据变化changeCount +1
	int changeCount = 0;
	// Context
	Context context;

	// Db change notifier
	public DbChangeNotifier notifier;

	/**
	 * Runs on the constructing thread's Looper, because the implicit Handler() constructor binds
	 * to it; that thread needs a Looper.
	 */
	Handler delayHandler = new ListenerSyncHandler(this);

	public ListenerSyncObserver(Context context, Handler handler) {
		super(handler);
		this.context = context;
	}

	/**
	 * 如果发生改变会以干扰-开锁的方式精确统计数据变化次数 - 每次数据发生变化后，在当前线程延迟3秒后执行同步线程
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
