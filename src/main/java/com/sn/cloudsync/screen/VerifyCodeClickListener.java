/*
 * Submits the registration verification code. It reads the code input into the activity and
 * validates it with CompareWith. On success it sets step 19 and calls requestVerificationCode; on
 * failure it shows an "enter verification code" toast.
 */
package com.sn.cloudsync.screen;

import android.view.View;
import android.widget.Toast;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.tools.CompareWith;
import com.sn.cloudsync.tools.MyToast;

/**
 * 提交验证码
 * 
 */
class VerifyCodeClickListener implements android.view.View.OnClickListener {

	final Register_Activity activity;

	VerifyCodeClickListener(Register_Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.verifyCode = activity.verificationCodeInput.getText()
		.toString();
		// 判断验证码
		if (!CompareWith.checkVerificationCode(activity.verifyCode)) {
			MyToast.makeText(activity.getApplicationContext(),
					R.string.input_verification_code, Toast.LENGTH_LONG)
					.show();
		}
		else {
			// Step 19 is set before the request, so the activity can tell this request apart from
			// steps 17 and 18.
			activity.step = 19;
			activity.requestVerificationCode();
		}
	}

}
