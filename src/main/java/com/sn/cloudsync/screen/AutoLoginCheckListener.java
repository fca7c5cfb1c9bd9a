/*
 * Copies the login screen's auto-login checkbox state into the activity's autoLoginSelected flag
 * each time the box toggles, and LoginClickListener later hands that flag to LoginTool.
 */
package com.sn.cloudsync.screen;

import android.widget.CompoundButton;

class AutoLoginCheckListener implements
		android.widget.CompoundButton.OnCheckedChangeListener {
	final Login_Activity activity;

	AutoLoginCheckListener(Login_Activity login_activity) {
		super();
		activity = login_activity;
	}

	public void onCheckedChanged(CompoundButton compoundbutton, boolean flag) {
		if (activity.autoLoginCheckBox.isChecked())
			activity.autoLoginSelected = true;
		else
			activity.autoLoginSelected = false;
	}
}
