/*
 * Records a "registration" statistics event and opens Register_Activity from the login screen on
 * each tap.
 */
package com.sn.cloudsync.screen;

import android.content.Intent;
import android.view.View;

import com.baidu.mobstat.StatService;

class LoginRegisterListener implements android.view.View.OnClickListener {
	final Login_Activity activity;

	LoginRegisterListener(Login_Activity login_activity) {
		super();
		activity = login_activity;
	}

	public void onClick(View view) {
		StatService.onEvent(activity, "registration", "registration1");
		Intent intent = new Intent(activity, Register_Activity.class);
		activity.startActivity(intent);
	}
}
