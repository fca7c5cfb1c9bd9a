package com.sn.cloudsync.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sn.cloudsync.tools.LoginTool;
import com.mivaro.accountmanager.AccountUtils;

/**
 * Receives the timeout broadcast for SmsActivity and starts a new login.
 */
public class SmsActivity$Broadcastreceiver extends BroadcastReceiver {
	final SmsActivity activity;

	public SmsActivity$Broadcastreceiver(SmsActivity activity) {
		super();
		this.activity=activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Uses the account manager's login when it is in use; otherwise opens Login_Activity with
		// "loginOutOfTime" set to true.
		if (AccountUtils.canUseAccountLogin(SmsActivity$Broadcastreceiver.this.activity)) {
			LoginTool.startActivityForLogin(SmsActivity$Broadcastreceiver.this.activity);
		} else {
			Intent loginIntent = new Intent();
			loginIntent.setClass(SmsActivity$Broadcastreceiver.this.activity, Login_Activity.class);
			loginIntent.putExtra("loginOutOfTime", true);
			SmsActivity$Broadcastreceiver.this.activity.startActivity(loginIntent);
		}
	}
}
