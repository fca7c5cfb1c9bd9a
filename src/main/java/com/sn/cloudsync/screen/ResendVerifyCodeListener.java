/*
 * Resends the registration verification code after re-checking the phone number field. On success
 * it marks step 18, sends the activity's handler message 111 and submits the "reSendVerifyCode"
 * request.
 */
package com.sn.cloudsync.screen;

import android.view.View;
import android.widget.Toast;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.tools.CompareWith;
import com.sn.cloudsync.tools.MyToast;

/**
 * 重新发送验证码
 * 
 */
class ResendVerifyCodeListener implements android.view.View.OnClickListener {

	final Register_Activity activity;

	ResendVerifyCodeListener(Register_Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.loginId = activity.phoneInput.getText().toString();
		// 判断手机号码
				if (!CompareWith.checkPhoneNumber(activity.loginId)) {
					MyToast.makeText(activity.getApplicationContext(),
							R.string.activity_register_input_cell_phone,
							Toast.LENGTH_LONG).show();
				}
				
				// 成功
				else {
					activity.step = 18;
					// Message 111 is the code VerifyCodeCountdownHandler uses to start its
					// countdown, so the countdown starts before the request is submitted.
					activity.handler.sendEmptyMessage(111);
					activity.submitRegistration("reSendVerifyCode");
				}
	}

}
