/*
 * Handles taps on the button in the first two more-screen rows, picking the action by the position
 * captured at bind time. In row 0, if the user is logged in, it sends a sync-logout request and
 * clears the login flag, the auto-login flag and the saved login data; then it always opens the
 * login flow. In row 1 it flips the contactpicture preference and the matching button image.
 */
package com.sn.cloudsync.screen;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.LoginTool;
import com.sn.cloudsync.tools.ModifySharedPreference;
import com.mivaro.accountmanager.AccountUtils;

class MoreClickListener implements View.OnClickListener {
	final MoreAdapter adapter;
	private final int position;
	private final Button iv_more;

	MoreClickListener(MoreAdapter adapter, int position, Button iv_more) {
		this.adapter = adapter;
		this.position = position;
		this.iv_more = iv_more;
	}

	public void onClick(View view) {
		if (position == 0) {
			if (SyncSettings.isLoggedIn()) {
				adapter.userId = SyncSettings.getUserId();

				String url = "http://"
						+ ModifySharedPreference.getPreferencesStringValue(adapter.context,
                                "global", "address");

				url = url + "/cloud-api/user/synclogout" + "?userId=" + adapter.userId;
				(new LoginTool(adapter.context)).startLogin(false, false, url);
				GlobalTool
						.printLog("set log out in activitymore when click the logout button");
				// Local login state is cleared right after startLogin returns.
				SyncSettings.setLoggedIn(false);

				ModifySharedPreference.commitBooleanSharedPreferences(
						adapter.context, "global", "is_auto_login", false);

				ModifySharedPreference.clearStringSharedPreferences(
						adapter.context, "global", "login_data");

			}
			

			// This runs whether or not a logout just happened, so a tap while logged out goes
			// straight to login. FLAG_ACTIVITY_NEW_TASK is needed because adapter.context is a
			// plain Context and not necessarily an activity.
			if (AccountUtils.canUseAccountLogin(adapter.activity)) {
				LoginTool.startActivityForLogin(adapter.activity);
			} else {
				Intent i = new Intent(adapter.context,Login_Activity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				adapter.context.startActivity(i);
			}
			adapter.notifyDataSetInvalidated();
		}
		
		
		
		if (position == 1) {
			

			// A stored false, or a missing key, becomes true with the on image; a stored true
			// becomes false with the off image.
			if (!ModifySharedPreference.getPreferencesBooleanValue(adapter.context, "global", "contactpicture",false)) {
				iv_more.setBackgroundResource(R.drawable.more_btn_on);
				ModifySharedPreference.commitBooleanSharedPreferences(adapter.context, "global", "contactpicture",true);
				
				
				
			} else {
				iv_more.setBackgroundResource(R.drawable.more_btn_off);
				ModifySharedPreference.commitBooleanSharedPreferences(adapter.context, "global", "contactpicture",false);
				
			}
		}


	}
	
	
}
