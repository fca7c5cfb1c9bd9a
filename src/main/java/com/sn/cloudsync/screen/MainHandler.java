/*
 * Handles messages for MainActivity: code 49 makes it refresh its message view, and every other
 * code is ignored.
 */
package com.sn.cloudsync.screen;

import android.os.Handler;
import android.os.Message;

class MainHandler extends Handler {
	final MainActivity activity;

	MainHandler(MainActivity mainactivity) {
		super();
		activity = mainactivity;
	}

	public void handleMessage(Message message) {
		super.handleMessage(message);
		switch (message.what) {
		case 49:
			activity.refreshMessageView();
			break;

		default:
			break;
		}
	}
}
