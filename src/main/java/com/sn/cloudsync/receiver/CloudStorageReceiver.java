/*
 * Forwards a broadcast carrying its one expected action to the handler given at construction, as
 * empty message 66. Other actions, and a receiver built with a null handler, are ignored.
 */
package com.sn.cloudsync.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.sn.cloudsync.tools.GlobalTool;

public class CloudStorageReceiver extends BroadcastReceiver{

	private Handler handler = null;
	
	public  CloudStorageReceiver(Handler handler){
		this.handler = handler;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.mivaro.cloudstorage".equals(intent.getAction())) {
			GlobalTool.printLog("receive the update cloud storage message");
			if(handler != null) {
				handler.sendEmptyMessage(66);
			}
		}
	}

}
