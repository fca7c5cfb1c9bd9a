/*
 * Waits for the picture tile animation started by PictureClickListener to finish, then opens
 * PictureActivity with the current time in milliseconds under the "picturetime" extra.
 */
package com.sn.cloudsync.screen;

import android.content.Intent;
import android.view.animation.Animation;

class PictureAnimationListener implements
		android.view.animation.Animation.AnimationListener {
	final PictureClickListener owner;

	PictureAnimationListener(PictureClickListener clickListener) {
		owner = clickListener;
	}

	/**
	 * Runs only after the 300 ms slide has ended, so the screen switch follows the visible motion.
	 */
	public void onAnimationEnd(Animation animation) {
		Intent intent = new Intent(owner.activity, PictureActivity.class);
		intent.putExtra("picturetime", System.currentTimeMillis());
		owner.activity.startActivity(intent);
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}
}
