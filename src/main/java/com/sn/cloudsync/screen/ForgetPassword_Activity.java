/*
 * Password recovery screen with two actions over one set of inputs: asking for an active code for
 * an account, and setting a new password with that code. onClick reads all four fields into
 * package-private fields on every click, then validates and starts ForgetPasswordTask or
 * ResetPasswordTask. The resetting flag records which task was started, so showResult can pick the
 * success toast and decide whether to finish. requestUrl and readResponse do a blocking GET and
 * read its body; showProgress and hideProgress manage one progress dialog.
 */
package com.sn.cloudsync.screen;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.DialogUtils;
import com.sn.cloudsync.tools.CompareWith;
import com.sn.cloudsync.tools.MyToast;
import com.mivaro.accountmanager.util.HttpClientUtils;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 忘记密码: the server sends an active code to the account's phone (ForgetPasswordTask); with it
 * the password is set anew (ResetPasswordTask).
 */
public class ForgetPassword_Activity extends Activity implements View.OnClickListener {
	String responseText;
	JSONObject responseJson;
	String accountName;
	String activeCode;
	String newPassword;
	String passwordVerify;
	private EditText accountInput;
	private EditText activeCodeInput;
	private EditText newPasswordInput;
	private EditText passwordVerifyInput;
	private Dialog progressDialog;
	// true while the reset, not the code request, is under way
	private boolean resetting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().registerActivity(this);
		setContentView(R.layout.activity_forget_password);
		accountInput = (EditText) findViewById(R.id.forget_account);
		activeCodeInput = (EditText) findViewById(R.id.forget_active_code);
		newPasswordInput = (EditText) findViewById(R.id.forget_new_password);
		passwordVerifyInput = (EditText) findViewById(R.id.forget_password_verify);
		findViewById(R.id.forget_obtain_code).setOnClickListener(this);
		findViewById(R.id.forget_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		accountName = accountInput.getText().toString().trim();
		activeCode = activeCodeInput.getText().toString();
		newPassword = newPasswordInput.getText().toString();
		passwordVerify = passwordVerifyInput.getText().toString();
		// An empty account blocks both buttons. The code button needs nothing more, while submit
		// checks the code, the password rules and the confirmation in that order, showing only the
		// first failure.
		if (TextUtils.isEmpty(accountName)) {
			MyToast.makeText(this, R.string.userid_empty, Toast.LENGTH_SHORT).show();
		} else if (v.getId() == R.id.forget_obtain_code) {
			// Cleared before the code request, so a successful reply afterwards reads as "code
			// sent" and not as a reset.
			resetting = false;
			new ForgetPasswordTask(this).execute();
		} else if (!CompareWith.checkVerificationCode(activeCode)) {
			MyToast.makeText(this, R.string.input_verification_code, Toast.LENGTH_LONG).show();
		} else if (CompareWith.checkLogonPassword(newPassword) > 0) {
			MyToast.makeText(this, R.string.password_illegal, Toast.LENGTH_LONG).show();
		} else if (!newPassword.equals(passwordVerify)) {
			MyToast.makeText(this, R.string.password_not_match, Toast.LENGTH_LONG).show();
		} else {
			resetting = true;
			new ResetPasswordTask(this).execute();
		}
	}

	HttpResponse requestUrl(URI uri) throws IOException {
		// Each call builds a new client and runs a GET that blocks until the response arrives, so
		// it has to be called off the main thread.
		return HttpClientUtils.createHttpClient(false, this).execute(new HttpGet(uri));
	}

	String readResponse(HttpResponse response) throws IOException {
		// A response with no entity makes EntityUtils throw, so callers must pass one that has a
		// body.
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}

	/**
	 * An empty errorCode is success: the code was sent, or the password was reset and this screen
	 * closes. Otherwise the server's errorMessage is shown.
	 */
	void showResult(JSONObject json) {
		// optString returns "" for a missing key, so a reply without errorCode counts as success,
		// and resetting then chooses which success message appears.
		if (!TextUtils.isEmpty(json.optString("errorCode"))) {
			String message = json.optString("errorMessage");
			// An error reply without errorMessage falls back to a generic message.
			MyToast.makeText(this, TextUtils.isEmpty(message) ? "本次操作出错！" : message, Toast.LENGTH_LONG).show();
		} else if (resetting) {
			MyToast.makeText(this, "密码已重置，请用新密码登录！", Toast.LENGTH_LONG).show();
			finish();
		} else {
			MyToast.makeText(this, "验证码已发送，请查收短信！", Toast.LENGTH_LONG).show();
		}
	}

	void showProgress() {
		View view = LayoutInflater.from(this).inflate(R.layout.progress_dialog, null);
		// The reference is kept so that hideProgress can close this dialog later.
		progressDialog = DialogUtils.createWideDialog(this, view);
	}

	void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Nulling the field makes extra hideProgress calls do nothing.
			progressDialog = null;
		}
	}
}
