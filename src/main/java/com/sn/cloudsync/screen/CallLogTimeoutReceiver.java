/*
 * Broadcast receiver bound to a CallLogActivity that answers a broadcast by starting a new login
 * from that activity.
 */
package com.sn.cloudsync.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sn.cloudsync.tools.LoginTool;
import com.mivaro.accountmanager.AccountUtils;

/**
 * Any received broadcast starts a login. It uses the account manager flow when in use; otherwise
 * it opens Login_Activity flagged with loginOutOfTime.
 */
public class CallLogTimeoutReceiver extends BroadcastReceiver {

	final CallLogActivity activity;

	public CallLogTimeoutReceiver(final CallLogActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The stored activity, not the receiving context, is used for the check and for the
		// launch, so it must still be valid when the broadcast arrives.
		if (AccountUtils.canUseAccountLogin(activity)) {
			LoginTool.startActivityForLogin(activity);
		} else {
			Intent i = new Intent();
			i.setClass(activity, Login_Activity.class);
			i.putExtra("loginOutOfTime", true);
			activity.startActivity(i);
		}
	}

}
