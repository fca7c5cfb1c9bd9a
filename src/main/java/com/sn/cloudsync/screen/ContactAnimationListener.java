/*
 * Waits for the contact tile animation started by ContactClickListener to finish, then opens
 * ContactActivity with the current time in milliseconds under the "contacttime" extra.
 */
package com.sn.cloudsync.screen;

import android.content.Intent;
import android.view.animation.Animation;

class ContactAnimationListener implements
		android.view.animation.Animation.AnimationListener {
	final ContactClickListener owner;

	ContactAnimationListener(ContactClickListener contactclicklistener1) {
		super();
		owner = contactclicklistener1;
	}

	/**
	 * Runs only after the 300 ms slide has ended, so the screen switch follows the visible motion.
	 */
	public void onAnimationEnd(Animation animation) {
		Intent intent = new Intent(owner.activity, ContactActivity.class);
		intent.putExtra("contacttime", System.currentTimeMillis());
		owner.activity.startActivity(intent);
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}
}
