/*
 * Turns message codes into short toasts and, for every message, re-enables the submit button that
 * FeedBackSubmitListener disables before submitting. The no-argument Handler constructor binds it
 * to the looper of the thread that creates it.
 */
package com.sn.cloudsync.screen;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.tools.MyToast;

class FeedBackHandler extends Handler {
	final FeedBackActivity activity;

	FeedBackHandler(FeedBackActivity feedbackactivity) {
		super();
		activity = feedbackactivity;
	}

	public void handleMessage(Message message) {
		super.handleMessage(message);
		switch (message.what) {
		// Codes 19 and 20 both show the no_network text, and 21 shows server_response_failure.
		case 19:
			MyToast
					.makeText(activity.getApplicationContext(), R.string.no_network,
							Toast.LENGTH_SHORT).show();
			break;

		case 20:
			MyToast
					.makeText(activity.getApplicationContext(), R.string.no_network,
							Toast.LENGTH_SHORT).show();
			break;

		case 21:
			MyToast
					.makeText(activity.getApplicationContext(),
							R.string.server_response_failure, Toast.LENGTH_SHORT)
					.show();
			break;

		default:
			break;
		}
		// Sits outside the switch, so any code, even an unknown one, lets the user submit again.
		activity.submitButton.setEnabled(true);
	}
}
