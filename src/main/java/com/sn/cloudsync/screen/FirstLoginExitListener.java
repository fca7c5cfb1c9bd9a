/*
 * Click handler that stores true under isfirstlogin in the global preferences, then asks the
 * SysApplication instance to close the whole app.
 */
package com.sn.cloudsync.screen;

import android.view.View;

import com.sn.cloudsync.tools.ModifySharedPreference;

class FirstLoginExitListener implements android.view.View.OnClickListener {

	final OtherActivity activity;

	FirstLoginExitListener(OtherActivity otheractivity) {
		activity = otheractivity;
	}

	public void onClick(View view) {

		ModifySharedPreference.commitBooleanSharedPreferences(
				activity.getApplicationContext(), "global", "isfirstlogin", true);

		SysApplication.getInstance().exitApp();
	}
}
