/*
 * Handles taps on the two call-log rows by either sending the user to log in or starting
 * CallLogSyncService with a sync command. Each tap refreshes the activity's login flag from
 * SyncSettings and stamps a new time-based session id on the shared SyncEngineManager. The same id
 * then travels in the service intent. A command is sent only when SyncSettings reports sync idle
 * and the DoingServiceActivity running flag is true. The flag is cleared right after, so later
 * taps are refused until it is set back; otherwise a please-wait toast is shown.
 */
package com.sn.cloudsync.screen;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Toast;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.http.SyncEngineManager;
import com.sn.cloudsync.service.CallLogSyncService;
import com.sn.cloudsync.tools.LoginTool;
import com.sn.cloudsync.tools.MyToast;
import com.mivaro.accountmanager.AccountUtils;

/**
 * 点击通话记录备份、恢复处理
 */
class CallLogItemClickListener implements OnItemClickListener {

    /**
     * Owning screen; its login flag, progress dialog and operationList are read and written
     * directly by this listener.
     */
    final CallLogActivity activity;

    CallLogItemClickListener(CallLogActivity callLogActivity) {
        this.activity = callLogActivity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Re-read on every tap, so a login finished on another screen takes effect here without
        // recreating the activity.
        activity.isLoggedIn = SyncSettings.isLoggedIn();
        String sessionId = String.valueOf(System.currentTimeMillis());
        SyncEngineManager.getInstance().setSessionId(sessionId);

        // Positions other than 0 and 1 do nothing, though the session id above has already been
        // replaced.
        switch (position) {
            case 0:
                if (!activity.isLoggedIn) {
                    // Uses the account-based login screen when it is available, otherwise the
                    // app's own Login_Activity.
                    if (AccountUtils.canUseAccountLogin(activity)) {
                        LoginTool.startActivityForLogin(activity);
                    } else {
                        Intent intent = new Intent(activity, Login_Activity.class);
                        activity.startActivity(intent);
                    }
                } else {
                    if (SyncSettings.isSyncIdle()) {
                        // The running flag works as a one-shot gate: it must be true to start, and
                        // it is set false right after startService.
                        if (DoingServiceActivity.getInstance().getRunning()) {
                            activity.showProgressDialog(0);
                            SyncSettings.setReportNetworkErrors(true);
                            Intent callLogIntent = new Intent();
                            callLogIntent.setClass(activity, CallLogSyncService.class);
                            // Records operation 1 for this tap; note that this value differs from
                            // the command code 1000 sent to the service.
                            activity.operationList.add(1);
                            callLogIntent.putExtra("sync_command", 1000);
                            callLogIntent.putExtra("session_id", sessionId);
                            activity.startService(callLogIntent);
                            DoingServiceActivity.getInstance().setRunning(false);
                        } else {
                            // Closes any open progress dialog before telling the user to wait,
                            // since another task holds the gate.
                            if (activity.progressDialog != null) {
                                activity.progressDialog.dismiss();
                            }
                            MyToast.makeText(activity.getApplicationContext(), R.string.please_waitting, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        MyToast.makeText(activity.getApplicationContext(), R.string.please_waitting, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            // Mirrors case 0, using dialog mode 1, operation 2 and command 1001.
            case 1:
                if (!activity.isLoggedIn) {
                    if (AccountUtils.canUseAccountLogin(activity)) {
                        LoginTool.startActivityForLogin(activity);
                    } else {
                        Intent intent = new Intent(activity, Login_Activity.class);
                        activity.startActivity(intent);
                    }
                } else {
                    if (SyncSettings.isSyncIdle()) {
                        if (DoingServiceActivity.getInstance().getRunning()) {
                            activity.showProgressDialog(1);
                            SyncSettings.setReportNetworkErrors(true);
                            Intent callLogIntent = new Intent();
                            callLogIntent.setClass(activity, CallLogSyncService.class);
                            activity.operationList.add(2);
                            callLogIntent.putExtra("sync_command", 1001);
                            callLogIntent.putExtra("session_id", sessionId);
                            activity.startService(callLogIntent);
                            DoingServiceActivity.getInstance().setRunning(false);
                        } else {
                            if (activity.progressDialog != null) {
                                activity.progressDialog.dismiss();
                            }
                            MyToast.makeText(activity.getApplicationContext(), R.string.please_waitting, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        MyToast.makeText(activity.getApplicationContext(), R.string.please_waitting, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }
}
