/*
 * Validates the feedback form. Only when every check passes does it disable the submit button and
 * hand the contact, content, feedback type and user id to FeedBackActivity.submitFeedback. Checks
 * run in a fixed order: content present, contact present, content size, then contact format. The
 * first failure shows a toast and returns, and it focuses the field involved where that applies.
 */
package com.sn.cloudsync.screen;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.IOTool;
import com.sn.cloudsync.tools.MyToast;

class FeedBackSubmitListener implements android.view.View.OnClickListener {
	final FeedBackActivity activity;

	FeedBackSubmitListener(FeedBackActivity feedbackactivity) {
		activity = feedbackactivity;
	}

	public void onClick(View view) {
		String content = activity.contentInput.getText().toString();
		String contact = activity.contactInput.getText().toString();
		final String typeCode = activity.getFeedbackType();
		final String userId = SyncSettings.getUserId();
		if (TextUtils.isEmpty(content)) {
			activity.contentInput.requestFocus();
			GlobalTool.showInputType(activity.getApplicationContext(), activity.contentInput, 0);
			MyToast
					.makeText(activity.getApplicationContext(), R.string.feedback_content,
							Toast.LENGTH_SHORT).show();
			return;
		}
		if (TextUtils.isEmpty(contact)) {
			activity.contactInput.requestFocus();
			MyToast
					.makeText(activity.getApplicationContext(), R.string.feedback_from,
							Toast.LENGTH_SHORT).show();
			return;
		}
		// Size is counted in encoded bytes, not characters: with Android's default UTF-8, 150
		// Chinese characters take 450 bytes and are rejected, while 400 ASCII characters pass.
		if (content.getBytes().length > 400) {
			MyToast
					.makeText(activity.getApplicationContext(),
							R.string.feedback_too_long, Toast.LENGTH_SHORT).show();
			return;
		}
		boolean isEmail = IOTool.isEmail(contact);
		boolean isQQ = IOTool.isQQ(contact);
		// The contact must pass IOTool's email or QQ check; otherwise its text is selected and the
		// keyboard is shown so it can be retyped.
		if (!isQQ && !isEmail) {
			activity.contactInput.requestFocus();
			activity.contactInput.setSelection(0);
			activity.contactInput.selectAll();
			GlobalTool.showInputType(activity.getApplicationContext(), activity.contactInput, 0);
			MyToast
					.makeText(activity.getApplicationContext(),
							R.string.is_not_email_or_qq, Toast.LENGTH_SHORT).show();
			return;
		}
		String userName;
		// a bare QQ number becomes its QQ mail address
		if (isQQ)
			userName = contact + "@qq.com";
		else
			userName = contact;
		// Disabled here and re-enabled by FeedBackHandler, so further taps do nothing while a
		// submission is pending.
		activity.submitButton.setEnabled(false);
		activity.submitFeedback(userName, content, typeCode, userId);
	}
}
