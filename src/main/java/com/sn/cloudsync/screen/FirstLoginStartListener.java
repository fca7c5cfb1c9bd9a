/*
 * Click handler that first stores false under isfirstlogin in the global preferences and then
 * calls openMainActivity on the owning OtherActivity.
 */
package com.sn.cloudsync.screen;

import android.view.View;

import com.sn.cloudsync.tools.ModifySharedPreference;

class FirstLoginStartListener implements android.view.View.OnClickListener {

	final OtherActivity activity;

	FirstLoginStartListener(OtherActivity otheractivity) {
		activity = otheractivity;
	}

	public void onClick(View view) {

		ModifySharedPreference.commitBooleanSharedPreferences(
				activity.getApplicationContext(), "global", "isfirstlogin", false);

		activity.openMainActivity();
	}
}
