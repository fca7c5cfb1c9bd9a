/*
 * Waits for the call-log tile animation started by CallLogClickListener to finish, then opens
 * CallLogActivity with the current time in milliseconds under the "calllogtime" extra.
 */
package com.sn.cloudsync.screen;

import android.content.Intent;
import android.view.animation.Animation;

class CallLogAnimationListener implements
		android.view.animation.Animation.AnimationListener {
	final CallLogClickListener owner;

	CallLogAnimationListener(CallLogClickListener calllogclicklistener1) {
		super();
		owner = calllogclicklistener1;
	}

	/**
	 * Runs only after the 300 ms slide has ended, so the screen switch follows the visible motion.
	 */
	public void onAnimationEnd(Animation animation) {
		Intent intent = new Intent(owner.activity, CallLogActivity.class);
		intent.putExtra("calllogtime", System.currentTimeMillis());
		owner.activity.startActivity(intent);
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}
}
