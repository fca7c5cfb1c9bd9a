/*
 * Handles a tap on the contact tile by recording a "contact" statistics event and sliding the
 * top-left image 25 pixels left and 25 pixels up over 300 ms; ContactAnimationListener opens the
 * next screen.
 */
package com.sn.cloudsync.screen;

import android.view.View;
import android.view.animation.TranslateAnimation;

import com.baidu.mobstat.StatService;

class ContactClickListener implements android.view.View.OnClickListener {
	final MainActivity activity;

	ContactClickListener(MainActivity mainactivity) {
		super();
		activity = mainactivity;
	}

	public void onClick(View view) {
		StatService.onEvent(activity, "contact", "contact1");
		activity.animation = new TranslateAnimation(0.0F, -25F, 0.0F, -25F);
		// Keeps the image at its moved position after the animation ends instead of letting it
		// snap back.
		activity.animation.setFillAfter(true);
		activity.animation.setDuration(300L);
		activity.leftTopImage.startAnimation(activity.animation);
		activity.animation
				.setAnimationListener(new ContactAnimationListener(
						ContactClickListener.this));
	}
}
