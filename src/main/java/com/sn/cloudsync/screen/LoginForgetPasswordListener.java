/*
 * Records a "forgetpassword" statistics event and opens ForgetPassword_Activity, whose
 * ForgetPasswordTask and ResetPasswordTask carry out the password requests.
 */
package com.sn.cloudsync.screen;

import android.content.Intent;
import android.view.View;

import com.baidu.mobstat.StatService;

class LoginForgetPasswordListener implements android.view.View.OnClickListener {
	final Login_Activity activity;

	LoginForgetPasswordListener(Login_Activity login_activity) {
		super();
		activity = login_activity;
	}

	public void onClick(View view) {
		StatService.onEvent(activity, "forgetpassword", "forgetpassword1");
		Intent intent = new Intent(activity, ForgetPassword_Activity.class);
		activity.startActivity(intent);
	}
}
