/*
 * Broadcast receiver owned by a MainPhotoBackupActivity; every broadcast it receives sends the
 * user to sign in again from that activity.
 */
package com.sn.cloudsync.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sn.cloudsync.tools.LoginTool;
import com.mivaro.accountmanager.AccountUtils;

/**
 * Reacts to the session timeout broadcast registered by the backup screen by sending the user to
 * log in again.
 */
public class PhotoBackupTimeoutReceiver extends BroadcastReceiver {
    final MainPhotoBackupActivity activity;

    public PhotoBackupTimeoutReceiver(MainPhotoBackupActivity photoBackupActivity) {
        super();
        this.activity = photoBackupActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Account-manager login is preferred; otherwise the app's own login screen opens, marked
        // as a timed-out session.
        if (AccountUtils.canUseAccountLogin(this.activity)) {
            LoginTool.startActivityForLogin(this.activity);
            // The early return stops the Login_Activity launch from also running after the account
            // login has started.
            return;
        }
        Intent intent2 = new Intent();
        intent2.setClass(this.activity, Login_Activity.class);
        // Only this launch path sets the extra; the account-manager path sends no such flag.
        intent2.putExtra("loginOutOfTime", true);
        this.activity.startActivity(intent2);
    }
}
