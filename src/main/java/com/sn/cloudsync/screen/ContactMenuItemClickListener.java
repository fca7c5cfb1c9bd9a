/*
 * Menu-item handler for ContactActivity, keyed by row position. Rows 0 and 1 require a login: a
 * logged-out user is sent to the account-manager login or to Login_Activity, and a logged-in user
 * gets showContactDialog with 1 or 2. Row 2 opens MergeContactsListActivity without any login
 * check, and other positions do nothing.
 */
package com.sn.cloudsync.screen;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.tools.LoginTool;
import com.mivaro.accountmanager.AccountUtils;

class ContactMenuItemClickListener implements AdapterView.OnItemClickListener {
    final ContactActivity activity;
    ContactMenuItemClickListener(ContactActivity contactActivity) {
        activity = contactActivity;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position,
                            long id) {
        // Read once per click, so a login that completes afterwards takes effect on the next tap.
        boolean syncEnabled = SyncSettings.isLoggedIn();
        switch (position) {
            case 0:
                // When not logged in the user goes to login, and the route depends on
                // the account-manager mode.
                if (!syncEnabled) {
                    if (AccountUtils.canUseAccountLogin(activity)) {
                        LoginTool.startActivityForLogin(activity);
                        return;
                    } else {
                        Intent intent = new Intent(activity,
                                Login_Activity.class);
                        activity.startActivity(intent);
                        return;
                    }
                } else {
                    // Type 1 here and type 2 for row 1 select which contact dialog appears.
                    activity.showContactDialog(1);
                }
                break;
            // Same login gate as row 0; only the dialog type passed differs.
            case 1:
                if (!syncEnabled) {
                    if (AccountUtils.canUseAccountLogin(activity)) {
                        LoginTool.startActivityForLogin(activity);
                        return;
                    } else {
                        Intent intent = new Intent(activity,
                                Login_Activity.class);
                        activity.startActivity(intent);
                        return;
                    }
                } else {
                    activity.showContactDialog(2);
                }
                break;
            // Row 2 skips the login test and uses the application context as the Intent's source.
            case 2:
                Intent intent = new Intent();
                intent.setClass(activity.getApplicationContext(),
                        MergeContactsListActivity.class);
                activity.startActivity(intent);
        }
    }
}
