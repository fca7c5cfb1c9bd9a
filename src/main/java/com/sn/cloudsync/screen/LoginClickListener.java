/*
 * Handles the login button. It reads the mailbox and password fields into Login_Activity and
 * rejects bad input with a toast. Otherwise it builds the sync-login URL and starts LoginTool with
 * the credentials and the auto-login choice kept by AutoLoginCheckListener.
 */
package com.sn.cloudsync.screen;

import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.tools.CompareWith;
import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.LoginTool;
import com.sn.cloudsync.tools.ModifySharedPreference;
import com.sn.cloudsync.tools.MyToast;
import com.sn.cloudsync.tools.PBECoder;

class LoginClickListener implements android.view.View.OnClickListener {
	final Login_Activity activity;

	LoginClickListener(Login_Activity login_activity) {
		super();
		activity = login_activity;
	}

	public void onClick(View view) {
		// The login id is lowercased, so input that differs only in case gives one account name.
		activity.username = activity.mailboxEdit.getText().toString()
				.toLowerCase();
		activity.password = activity.passwordEdit.getText()
				.toString();
		StatService.onEvent(activity, "login", "login1");
		// Checks run in order: empty id, an id containing a space, then any positive result from
		// CompareWith.checkLogonPassword. Only the first failure is reported.
		if (TextUtils.isEmpty(activity.username))
			MyToast.makeText(activity.getApplicationContext(),
					R.string.userid_empty, Toast.LENGTH_SHORT).show();
		else if (activity.username.contains(" "))
			MyToast.makeText(activity.getApplicationContext(),
					R.string.input_account_is_illegal, Toast.LENGTH_SHORT)
					.show();
		else if (CompareWith.checkLogonPassword(activity.password) > 0)
			MyToast
					.makeText(activity.getApplicationContext(),
							R.string.password_illegal, Toast.LENGTH_LONG)
					.show();
		else {
			// The server base is always plain http followed by the "address" value stored in the
			// "global" preferences.
			StringBuilder stringbuilder = new StringBuilder("http://");
			String s = ModifySharedPreference.getPreferencesStringValue(
					activity.context, "global", "address");
			String serverUrl = stringbuilder.append(s).toString();
			// The plaintext has the form logonPassword=<password>&client=android&version=<version
			// code>&appType=...&channel=appStore before it is encrypted.
			stringbuilder = new StringBuilder("logonPassword=");
			stringbuilder.append(activity.password).append(
					"&client=android&version=");
			s = stringbuilder.append(
					GlobalTool.getCurrentVersionCode(activity.context)).append(
					"&appType=loudsync&channel=appStore").toString();
			byte[] encryptData = s.getBytes();
			String dataPara = "";

			// the password travels only inside the encrypted data parameter
			try {
				// The encrypted bytes are hex-encoded by byte2hex so they fit in the query string.
				dataPara = PBECoder.byte2hex(PBECoder
						.encrypt(encryptData, "PBE_PASSWORD_PLACEHOLDER", PBECoder.salt));
			} catch (Exception exception1) {
				// If encryption throws, the click ends silently, with no toast and no request.
				return;
			}

			stringbuilder = new StringBuilder(serverUrl);
			String url = stringbuilder
					.append("/cloud-api/user/synclogin")
					.append("?loginid=")
					.append(activity.username)
					.append("&dcode=")
					.append(GlobalTool.getDeviceId(activity.context))
					.append("&platform=Androidsync")
					.append("&sysVersion=")
					.append(Build.VERSION.RELEASE)
					.append("&versionCode=")
					.append(GlobalTool.getCurrentVersionName(activity.context))
					.append("&data=").append(dataPara).append("&logonType=2")
					.append("&mobilePattern=")
					.append(GlobalTool.getPhoneModel())
					.append("&mobileClientVersion=")
					.append(GlobalTool.getCurrentVersionName(activity.context))
					.append("&mobileSystemVersion=")
					.append(Build.VERSION.RELEASE).toString();
			// The setters run before startLogin, so the login uses this click's credentials and
			// auto-login choice.
			LoginTool loginTool = new LoginTool(activity.activity);
			loginTool.setUserNameAndPassword(activity.username,
					activity.password);

			loginTool.setIsSelectAutoLogin(activity.autoLoginSelected);

			loginTool.startLogin(true, false, url);
		}
	}
}
