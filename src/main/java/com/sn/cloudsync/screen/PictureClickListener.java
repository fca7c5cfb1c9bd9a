/*
 * Handles a tap on the picture tile by recording a "picture" statistics event and sliding the
 * bottom-right image 25 pixels right and 25 pixels down over 300 ms; PictureAnimationListener
 * opens the next screen.
 */
package com.sn.cloudsync.screen;

import android.view.View;
import android.view.animation.TranslateAnimation;

import com.baidu.mobstat.StatService;

class PictureClickListener implements android.view.View.OnClickListener {
	final MainActivity activity;

	PictureClickListener(MainActivity mainactivity) {
		activity = mainactivity;
	}

	public void onClick(View view) {
		StatService.onEvent(activity, "picture", "picture1");
		activity.animation = new TranslateAnimation(0.0F, 25F, 0.0F, 25F);
		// Keeps the image at its moved position after the animation ends instead of letting it
		// snap back.
		activity.animation.setFillAfter(true);
		activity.animation.setDuration(300L);
		activity.rightBottomImage.startAnimation(activity.animation);
		activity.animation.setAnimationListener(new PictureAnimationListener(
				this));
	}
}
