/*
 * Logs the user out on click. It marks an update check as due and stores is_updating as false in
 * the global preferences. It then clears the logged-in flag and exits the whole app through
 * SysApplication.
 */
package com.sn.cloudsync.screen;

import android.view.View;
import android.view.View.OnClickListener;

import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.ModifySharedPreference;

/**
 * 退出登陆
 */
class LogoutClickListener implements OnClickListener {

    final MainActivity activity;

    LogoutClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        GlobalTool.printLog("set log out in MainActivity");
        SyncSettings.setUpdateCheckDue(true);
        ModifySharedPreference.commitBooleanSharedPreferences(
                activity.getApplicationContext(), "global", "is_updating", false);
        SyncSettings.setLoggedIn(false);
        // Runs last, so the preference and login state are set before the app exits.
        SysApplication.getInstance().exitApp();
    }
}
