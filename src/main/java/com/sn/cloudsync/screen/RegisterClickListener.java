/*
 * Validates the registration form and, if every check passes, asks the activity to send a
 * verification code. It copies the phone, password and confirm-password fields into the activity,
 * then checks them in a fixed order. Only the first failing check shows a toast, and a failed
 * check sends nothing.
 */
package com.sn.cloudsync.screen;

import android.view.View;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.tools.CompareWith;
import com.sn.cloudsync.tools.MyToast;

class RegisterClickListener implements View.OnClickListener {

	final Register_Activity activity;

	RegisterClickListener(Register_Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// The values are written to the activity before validation, so they hold the latest input
		// even when a check fails.
		activity.loginId = activity.phoneInput.getText().toString();
		activity.password = activity.passwordInput.getText().toString();
		activity.passwordVerify = activity.passwordVerifyInput.getText()
				.toString();
		// A "register" event is logged to Baidu Mobile Statistics on every click, before
		// validation.
		StatService.onEvent(activity, "register", "register1");
		// 判断手机号码 和 用户输入的密码
		// 判断是否同意
		if (!activity.agreeCheckBox.isChecked()) {
			MyToast.makeText(activity.getApplicationContext(),
					R.string.agreeme, Toast.LENGTH_LONG).show();
		}
		// 判断手机号码
		else if (!CompareWith.checkPhoneNumber(activity.loginId)) {
			MyToast.makeText(activity.getApplicationContext(),
					R.string.activity_register_input_cell_phone,
					Toast.LENGTH_LONG).show();
		}
		// 过于简单
		else if (CompareWith.checkRegisterPassword(activity.password) == 5) {
			MyToast.makeText(activity.getApplicationContext(),
					R.string.password_easy, Toast.LENGTH_LONG).show();
		}
		// 包含中文错误
		else if (CompareWith.checkRegisterPassword(activity.password) == 6) {
			MyToast.makeText(activity.getApplicationContext(),
					R.string.password_withcn, Toast.LENGTH_LONG).show();
		}
		// 密码不合法错误
		else if (CompareWith.checkRegisterPassword(activity.password) > 0
				|| CompareWith.checkLogonPassword(activity.passwordVerify) > 0) {
			MyToast.makeText(activity.getApplicationContext(),
					R.string.password_illegal, Toast.LENGTH_LONG).show();
		} else if (!activity.password.equals(activity.passwordVerify)) {
			MyToast.makeText(activity.getApplicationContext(),
					R.string.password_not_match, Toast.LENGTH_LONG).show();
		}
		else {
			// Step 17 is set before submitRegistration, so the activity knows this request sends a
			// new verification code.
			activity.step = 17;
			activity.submitRegistration("sendVerifyCode");
		}

	}

}
