/*
 * Waits for the SMS tile animation started by SmsClickListener to finish, then opens SmsActivity
 * with the current time in milliseconds under the "smstime" extra.
 */
package com.sn.cloudsync.screen;

import android.content.Intent;
import android.view.animation.Animation;

class SmsAnimationListener implements
		android.view.animation.Animation.AnimationListener {
	final SmsClickListener owner;

	SmsAnimationListener(SmsClickListener smsclicklistener1) {
		super();
		owner = smsclicklistener1;
	}

	/**
	 * Runs only after the 300 ms slide has ended, so the screen switch follows the visible motion.
	 */
	public void onAnimationEnd(Animation animation) {
		Intent intent = new Intent(owner.activity, SmsActivity.class);
		intent.putExtra("smstime", System.currentTimeMillis());
		owner.activity.startActivity(intent);
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}
}
