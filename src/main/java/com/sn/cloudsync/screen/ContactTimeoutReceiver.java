/*
 * Broadcast receiver tied to a ContactActivity that starts a fresh login from that activity
 * whenever it receives a broadcast.
 */
package com.sn.cloudsync.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sn.cloudsync.tools.LoginTool;
import com.mivaro.accountmanager.AccountUtils;

/**
 * Title: ContactTimeoutReceiver.java
 * Description: 接收超时过期广播
 * 
 * @path com.sn.cloudsync.screen.ContactTimeoutReceiver.java
 */
public class ContactTimeoutReceiver extends BroadcastReceiver{
	
	final ContactActivity activity;
	
	/***
	 * 
	 * @param activity
	 */
	public ContactTimeoutReceiver(ContactActivity activity) {
		
		super();
		this.activity = activity;
		
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// On the timeout broadcast, a still logged-in account goes through LoginTool's login flow.
		// Otherwise Login_Activity opens with loginOutOfTime set.
		if(AccountUtils.isLoggedIn(activity)){
			// Unlike the call log, photo and SMS receivers, which test canUseAccountLogin, this
			// branch is chosen by AccountUtils.isLoggedIn.
			LoginTool.startActivityForLogin(activity);
		}
		else{		
			Intent data = new Intent();
			data.setClass(activity, Login_Activity.class);
			// The loginOutOfTime extra is only set on this path; the LoginTool path passes no such
			// flag.
			data.putExtra("loginOutOfTime", true);
			activity.startActivity(data);
		}
		
	}

}
