/*
 * Handles a tap on the SMS tile by recording a "massage" statistics event and sliding the
 * bottom-left image 25 pixels left and 25 pixels down over 300 ms; SmsAnimationListener opens the
 * next screen.
 */
package com.sn.cloudsync.screen;

import android.view.View;
import android.view.animation.TranslateAnimation;

import com.baidu.mobstat.StatService;

class SmsClickListener implements android.view.View.OnClickListener {
	final MainActivity activity;

	SmsClickListener(MainActivity mainactivity) {
		super();
		activity = mainactivity;
	}

	public void onClick(View view) {
		StatService.onEvent(activity, "massage", "massage1");
		activity.animation = new TranslateAnimation(0.0F, -25F, 0.0F, 25F);
		activity.animation.setDuration(300L);
		// Keeps the image at its moved position after the animation ends instead of letting it
		// snap back.
		activity.animation.setFillAfter(true);
		activity.leftBottomImage.startAnimation(activity.animation);
		activity.animation.setAnimationListener(new SmsAnimationListener(
				SmsClickListener.this));
	}
}
