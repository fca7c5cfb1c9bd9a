/*
 * Closes the feedback screen by finishing FeedBackActivity when the bound view is tapped.
 */
package com.sn.cloudsync.screen;

import android.view.View;

class FeedBackCloseListener implements android.view.View.OnClickListener {
	final FeedBackActivity activity;

	FeedBackCloseListener(FeedBackActivity feedbackactivity) {
		super();
		activity = feedbackactivity;
	}

	public void onClick(View view) {
		activity.finish();
	}
}
