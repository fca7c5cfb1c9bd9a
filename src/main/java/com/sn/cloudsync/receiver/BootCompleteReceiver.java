/*
 * Starts SyncService on every broadcast it receives, without checking the intent's action, so
 * whichever actions it is registered for decide when this runs.
 */
package com.sn.cloudsync.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sn.cloudsync.common.DebugLog;
import com.sn.cloudsync.service.SyncService;

public class BootCompleteReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		DebugLog.debug("start syncService");
		Intent service = new Intent();
		service.setClass(context, SyncService.class);
		// 启动服务
		context.startService(service);
	}
}
