/*
 * Broadcast receiver bound to SmsActivity; any broadcast it gets starts a new login from that
 * activity, whatever the intent holds.
 */
package com.sn.cloudsync.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sn.cloudsync.tools.LoginTool;
import com.mivaro.accountmanager.AccountUtils;

/**
 * Receives the timeout broadcast for SmsActivity and starts a new login.
 */
public class SmsTimeoutReceiver extends BroadcastReceiver {
	final SmsActivity activity;

	public SmsTimeoutReceiver(SmsActivity activity) {
		super();
		this.activity=activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Uses the account manager's login when it is in use; otherwise opens Login_Activity with
		// "loginOutOfTime" set to true.
		if (AccountUtils.canUseAccountLogin(activity)) {
			LoginTool.startActivityForLogin(activity);
		} else {
			Intent loginIntent = new Intent();
			loginIntent.setClass(activity, Login_Activity.class);
			loginIntent.putExtra("loginOutOfTime", true);
			activity.startActivity(loginIntent);
		}
	}
}
