package com.sn.cloudsync.screen;

import android.os.Handler;
import android.os.Message;

import com.sn.cloudsync.activity.R;

/**
 * Runs the 120-second countdown on the registration screen's "get code" button. Message 111
 * disables the button and shows 120. Each 112 message, sent one second apart, subtracts a second.
 * When the count reaches zero, 113 re-enables the button and restores its label.
 */
class VerifyCodeCountdownHandler extends Handler {

	final Register_Activity activity;
	/**
	 * Milliseconds left. The static constant is initialized before any instance exists, so this
	 * starts at 120000.
	 */
	private int countdownMillis = msCountDown;
	private static final int msCountDown = 120 * 1000;

	VerifyCodeCountdownHandler(Register_Activity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		// 从注册界面增加倒计时
		case 111:
			activity.obtainCodeButton.setEnabled(false);
			activity.obtainCodeButton.setClickable(false);
			// The count is reset on each 111, so a resend restarts the countdown from 120 seconds.
			countdownMillis = msCountDown;
			activity.obtainCodeButton.setText("" + countdownMillis / 1000);
			sendEmptyMessageDelayed(112,
					1000);
			break;
		case 112:
			countdownMillis -= 1000;
			activity.obtainCodeButton.setText("" + countdownMillis / 1000);
			// Trace: 120000 drops by 1000 per tick; after the 120th tick it shows "0", is no
			// longer positive, and 113 is sent immediately instead of another tick.
			if (countdownMillis > 0) {
				sendEmptyMessageDelayed(112,
						1000);
			} else {
				sendEmptyMessage(113);
			}
			break;
		case 113:
			activity.obtainCodeButton.setClickable(true);
			activity.obtainCodeButton.setEnabled(true);
			activity.obtainCodeButton
					.setText(R.string.activity_forget_obtain_verification_code);
			break;
		}

	}

}
