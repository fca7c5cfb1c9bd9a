/*
 * Builds toasts: when GlobalTool.isPad returns true, each makeText overload builds a toast around
 * its own TextView, styled with the app's background shape and text colour; otherwise it returns
 * the platform Toast.makeText result.
 */
package com.sn.cloudsync.tools;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import com.sn.cloudsync.activity.R;

public class MyToast extends Toast{

	public MyToast(Context context) {
		super(context);
	}
	
	/**
	 * setText(int) looks the text up in resources, so resId must name a string resource.
	 */
	public static Toast makeText(Context context, int resId, int duration) {
		Toast toast;
		if (GlobalTool.isPad(context)) {
			toast = new Toast(context);
			TextView view = new TextView(context);
			view.setTextSize(15);
			view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.toast_shape));
			view.setText(resId);
			view.setTextColor(context.getResources().getColor(R.color.toast_white));
			toast.setDuration(duration);
			// A toast built with new Toast has no view, so showing it without this call would
			// fail.
			toast.setView(view);
		} else {
			toast = Toast.makeText(context, resId, duration);
		}
		return toast;
	}
	
	/**
	 * The same styling as the resource-id overload, but the text is used as given.
	 */
	public static Toast makeText(Context context, CharSequence text, int duration) {
		Toast toast;
		if (GlobalTool.isPad(context)) {
			toast = new Toast(context);
			TextView view = new TextView(context);
			view.setTextSize(15);
			view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.toast_shape));
			view.setText(text);
			view.setTextColor(context.getResources().getColor(R.color.toast_white));
			toast.setDuration(duration);
			toast.setView(view);
		} else {
			toast = Toast.makeText(context, text, duration);
		}
		return toast;
	}
	
	
	
}
