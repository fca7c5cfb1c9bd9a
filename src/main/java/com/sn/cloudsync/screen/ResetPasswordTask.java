/*
 * Sends the password-reset request built from ForgetPassword_Activity's account name, activation
 * code, new password and confirmation. onPreExecute shows progress on the UI thread.
 * doInBackground builds the URL, fetches the reply through the activity's requestUrl and
 * readResponse, and parses it as JSON on a worker thread. onPostExecute shows either the parsed
 * result or a check_network toast, then hides progress. The outcome is shared through the
 * activity's responseText and responseJson fields, the same fields ForgetPasswordTask uses.
 */
package com.sn.cloudsync.screen;

import android.os.AsyncTask;
import android.widget.Toast;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.ModifySharedPreference;
import com.sn.cloudsync.tools.MyToast;

import java.net.URI;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

class ResetPasswordTask extends AsyncTask {
	final ForgetPassword_Activity activity;

	protected String resetPassword(Void avoid[]) {
		// Both shared fields are cleared first, so a failure here cannot leave the reply of an
		// earlier forgot-password or reset run to be shown.
		activity.responseText = null;
		activity.responseJson = null;

		java.net.URI uri;
		try {
			// Each of the four values is URL-encoded as UTF-8, so a password such as "p&ss w" is
			// sent as "p%26ss+w" and cannot split the query into extra parameters.
			uri = new URI((new StringBuilder(
					GlobalTool.getPreHTTP(activity)
							+ ModifySharedPreference.getPreferencesStringValue(activity, "global", "address")
							+ "/webapp/wcs/stores/servlet/SNmobileResetPassword?storeId=10052&logonId="))
					.append(URLEncoder.encode(activity.accountName, "UTF-8")).append("&activeCode=")
					.append(URLEncoder.encode(activity.activeCode, "UTF-8")).append("&password=")
					.append(URLEncoder.encode(activity.newPassword, "UTF-8")).append("&passwordVerify=")
					.append(URLEncoder.encode(activity.passwordVerify, "UTF-8")).toString());
			activity.responseText = activity.readResponse(activity.requestUrl(uri));
		} catch (Exception e) {
			// Any exception while building the URI or reading the reply only logs a file name and
			// line taken from the current stack trace, and responseText stays null.
			GlobalTool.printLog((new StringBuilder(" ExceptionFileName : "))
					.append(Thread.currentThread().getStackTrace()[2]
							.getFileName()).toString());
			GlobalTool.printLog((new StringBuilder(" ExceptionLineNum : "))
					.append(Thread.currentThread().getStackTrace()[2]
							.getLineNumber()).toString());
		}
		if (activity.responseText != null) {
			try {
				activity.responseJson = new JSONObject(activity.responseText);
			} catch (JSONException e) {
				// Text that is not valid JSON leaves responseJson null, so it is reported the same
				// way as no reply at all.
				GlobalTool.printLog((new StringBuilder(" ExceptionFileName : "))
						.append(Thread.currentThread().getStackTrace()[2]
								.getFileName()).toString());
				GlobalTool.printLog((new StringBuilder(" ExceptionLineNum : "))
						.append(Thread.currentThread().getStackTrace()[2]
								.getLineNumber()).toString());
			}
		}
		return activity.responseText;
	}

	protected void onResetPasswordDone(String s) {
		super.onPostExecute(s);
		// The choice rests on responseJson, not on the returned string, so both a missing reply
		// and an unparsable reply give the check_network toast.
		if (activity.responseJson == null) {
			MyToast.makeText(activity.getApplicationContext(),
					R.string.check_network, Toast.LENGTH_LONG).show();
		} else {
			activity.showResult(activity.responseJson);
		}
		// Progress is hidden on both branches.
		activity.hideProgress();
	}

	@Override
	protected Object doInBackground(Object aobj[]) {
		return resetPassword(null);
	}

	@Override
	protected void onPostExecute(Object obj) {
		onResetPasswordDone((String) obj);
	}

	protected void onPreExecute() {
		activity.showProgress();
		super.onPreExecute();
	}

	ResetPasswordTask(ForgetPassword_Activity forgetpassword_activity) {
		super();
		activity = forgetpassword_activity;
	}
}
