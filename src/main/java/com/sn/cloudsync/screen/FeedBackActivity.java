/*
 * Feedback screen: it reads the type, text and contact fields and posts them as a URL-encoded form
 * to the feedback endpoint. submitFeedback builds the URL and form and hands them, with the
 * handler, to SyncServerTask. handleSyncResult takes the reply text: result "0" shows a toast and
 * closes the screen, and any other reply sends code 21 to the handler.
 */
package com.sn.cloudsync.screen;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.ModifySharedPreference;
import com.sn.cloudsync.tools.MyToast;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我要反馈: FeedBackSubmitListener checks the fields, SyncServerTask posts them, FeedBackHandler
 * reports network failures.
 */
public class FeedBackActivity extends Activity {

	EditText contentInput;
	EditText contactInput;
	Button submitButton;
	private RadioGroup typeGroup;
	/**
	 * One handler per activity instance, passed to the task and also used by handleSyncResult, so
	 * all failures go through FeedBackHandler.
	 */
	private final Handler handler = new FeedBackHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().registerActivity(this);
		setContentView(R.layout.activity_feedback);
		typeGroup = (RadioGroup) findViewById(R.id.feedback_type);
		contentInput = (EditText) findViewById(R.id.feedback_content);
		contactInput = (EditText) findViewById(R.id.feedback_contact);
		submitButton = (Button) findViewById(R.id.feedback_submit);
		submitButton.setOnClickListener(new FeedBackSubmitListener(this));
		findViewById(R.id.feedback_close).setOnClickListener(new FeedBackCloseListener(this));
	}

	/** The checked type's place in the group, from "1". */
	final String getFeedbackType() {
		// Example: with the third radio button checked, indexOfChild gives 2 and the type is "3".
		// With none checked, the id is -1, findViewById finds nothing, indexOfChild returns -1 and
		// the type is "0".
		return String.valueOf(typeGroup.indexOfChild(findViewById(typeGroup.getCheckedRadioButtonId())) + 1);
	}

	final void submitFeedback(String userName, String content, String typeCode, String userId) {
		String url = GlobalTool.getPreHTTP(this)
				+ ModifySharedPreference.getPreferencesStringValue(this, "global", "address")
				+ "/cloud-api/feedback/submit";
		// userName and content are encoded, while typeCode and userId are appended as given; a
		// null userId becomes an empty value.
		String form = "userName=" + URLEncoder.encode(userName, StandardCharsets.UTF_8)
				+ "&content=" + URLEncoder.encode(content, StandardCharsets.UTF_8)
				+ "&type=" + typeCode + "&userId=" + (userId == null ? "" : userId);
		new SyncServerTask(this).execute(handler, url, form.getBytes(StandardCharsets.UTF_8));
	}

	/** A null result was already reported to the handler by NetworkTool. */
	final void handleSyncResult(String result) {
		// A null or empty reply ends here with no toast and no handler message.
		if (TextUtils.isEmpty(result)) {
			return;
		}
		try {
			// Only the string "0" under "result" counts as success; a missing key, any other value
			// or an unparsable reply all fall through to code 21.
			if ("0".equals(new JSONObject(result).optString("result"))) {
				MyToast.makeText(getApplicationContext(), R.string.feedback_success, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		} catch (JSONException e) {
			GlobalTool.printLogE(e.toString());
		}
		handler.sendEmptyMessage(21);
	}
}
