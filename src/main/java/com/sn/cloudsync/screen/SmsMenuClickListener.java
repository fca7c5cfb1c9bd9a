/*
 * Menu-item handler for SmsActivity, keyed by row position. Both rows first refresh syncEnabled
 * from SyncSettings and send a logged-out user to login, through the account manager when allowed
 * and otherwise to Login_Activity. Row 0 opens SmsListActivity when there are local messages. Row
 * 1 starts MessageSyncService with command 3001 under a new session id. Both rows depend on the
 * running flag of DoingServiceActivity, and row 1 also needs the sync to be idle. Other positions
 * do nothing.
 */
package com.sn.cloudsync.screen;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.http.SyncEngineManager;
import com.sn.cloudsync.service.MessageSyncService;
import com.sn.cloudsync.tools.LoginTool;
import com.sn.cloudsync.tools.MyToast;
import com.mivaro.accountmanager.AccountUtils;

class SmsMenuClickListener implements AdapterView.OnItemClickListener {
    final SmsActivity activity;

    SmsMenuClickListener(SmsActivity smsActivity) {
        activity = smsActivity;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View paramView, int position, long paramLong) {
        // Stored on the activity rather than in a local, so the activity keeps the login state
        // read at this click.
        activity.syncEnabled = SyncSettings.isLoggedIn();
        switch (position) {
            case 0:
                if (!activity.syncEnabled) {
                    if (AccountUtils.canUseAccountLogin(activity)) {
                        LoginTool.startActivityForLogin(activity);
                        return;
                    } else {
                        Intent intent = new Intent(activity, Login_Activity.class);
                        activity.startActivity(intent);
                        return;
                    }
                }
                // Row 0 checks the running flag but leaves it set; the flag is cleared only when a
                // sync actually starts, as in SmsBackupClickListener.
                if (DoingServiceActivity.getInstance().getRunning()) {
                    Intent intent = new Intent();
                    if (activity.getSmsCount() != 0) {
                        intent.setClass(activity, SmsListActivity.class);
                        activity.startActivity(intent);
                    } else if (activity.getSmsCount() == 0) {
                        MyToast.makeText(activity.getApplicationContext(),
                                R.string.local_no_need_backup, 1000)
                                .show();
                    }
                } else {
                    MyToast.makeText(activity.getApplicationContext(),
                            R.string.please_waitting, Toast.LENGTH_SHORT).show();
                }
                return;
            case 1:
                if (!activity.syncEnabled) {
                    if (AccountUtils.canUseAccountLogin(activity)) {
                        LoginTool.startActivityForLogin(activity);
                        return;
                    } else {
                        Intent intent = new Intent(activity, Login_Activity.class);
                        activity.startActivity(intent);
                        return;
                    }
                }
                // Two gates apply: SyncSettings must report idle and the running flag must be
                // true. If either fails the please-wait toast appears, and only a failed flag
                // check also closes an open progress dialog.
                if (SyncSettings.isSyncIdle()) {
                    if (DoingServiceActivity.getInstance().getRunning()) {
                        SyncSettings.setReportNetworkErrors(true);
                        // Operation 2 is recorded before the service starts, so it is already in
                        // the list when the service reports back.
                        activity.operationList.add(Integer.valueOf(2));
                        // The session id is the start time in milliseconds; it is set on
                        // SyncEngineManager and sent in the intent, so both name the same session.
                        String sessionID = String.valueOf(System.currentTimeMillis());
                        SyncEngineManager.getInstance().setSessionId(sessionID);
                        Intent intent = new Intent();
                        intent.setClass(activity, MessageSyncService.class);
                        intent.putExtra(
                                "session_id",
                                sessionID);
                        intent.putExtra("sync_command",
                                3001);
                        activity.startService(intent);
                        activity.showProgressDialog(1);
                        // Clearing the flag makes further taps on either row show the wait toast
                        // until it is set true again.
                        DoingServiceActivity.getInstance().setRunning(false);
                    } else {
                        if (activity.progressDialog != null)
                            activity.progressDialog.dismiss();
                        MyToast.makeText(activity.getApplicationContext(),
                                R.string.please_waitting, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    MyToast.makeText(activity.getApplicationContext(),
                            R.string.please_waitting, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
