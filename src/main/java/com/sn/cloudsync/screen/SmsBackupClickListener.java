/*
 * Click handler on SmsListActivity that backs up the checked SMS rows. It starts a new session id,
 * walks smsCursor alongside smsAdapter.selections to collect the ids of checked rows, and joins
 * them into chosenIds. When the sync is idle and the running flag of DoingServiceActivity is true,
 * it starts MessageSyncService with command 3004; otherwise a toast says to wait, or that nothing
 * is selected.
 */
package com.sn.cloudsync.screen;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.Toast;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.http.SyncEngineManager;
import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.service.MessageSyncService;
import com.sn.cloudsync.sync.CallLogSync;
import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.MyToast;

class SmsBackupClickListener implements View.OnClickListener {
    final SmsListActivity activity;
    SmsBackupClickListener(SmsListActivity smsListActivity) {
        activity = smsListActivity;
    }

    @Override
    public void onClick(View v) {
        // The session id is the current time in milliseconds and is set on SyncEngineManager
        // before any checks, so even a click that ends in a toast replaces the current session id.
        String sessionID = String.valueOf(System.currentTimeMillis());
        SyncEngineManager.getInstance().setSessionId(sessionID);
        activity.selectedItems.clear();
        Cursor cur = activity.smsCursor;
        if (cur != null) {
            try {
                if (cur.moveToFirst()) {
                    int i = 0;
                    // Cursor row i pairs with selections index i, so both must list the rows in
                    // the same order; column 1 of each checked row is taken as its id.
                    do {
                        if ((Integer) activity.smsAdapter.selections.get(i) == 1) {
                            activity.selectedItems.add(String.valueOf(cur
                                    .getInt(1)));
                        }
                        i++;
                    } while (cur.moveToNext());
                }
            } catch (Exception e) {
                GlobalTool.printLog(" ExceptionFileName : "
                        + Thread.currentThread().getStackTrace()[2]
                        .getFileName());
                GlobalTool.printLog(" ExceptionLineNum : "
                        + Thread.currentThread().getStackTrace()[2]
                        .getLineNumber());
            }
        }
        if (activity.selectedItems.size() != 0) {
            activity.chosenIds = CallLogSync
                    .joinWithComma(activity.selectedItems);
            if (SyncSettings.isSyncIdle()) {
                if (DoingServiceActivity.getInstance().getRunning()) {
                    Intent intent = new Intent();
                    intent.setClass(activity, MessageSyncService.class);
                    intent.putExtra("sync_command",
                            3004);
                    intent.putExtra("session_id",
                            sessionID);
                    intent.putExtra("chooseid",
                            activity.chosenIds);
                    activity.startService(intent);
                    activity.showProgressDialog();
                    // Clearing the running flag blocks another backup from this screen until the
                    // flag is set true again.
                    DoingServiceActivity.getInstance().setRunning(false);
                } else {
                    if (activity.progressDialog != null)
                        activity.progressDialog.dismiss();
                    MyToast.makeText(activity.getApplicationContext(),
                            R.string.please_waitting, Toast.LENGTH_SHORT)
                            .show();
                }
            } else {
                MyToast.makeText(activity.getApplicationContext(),
                        R.string.please_waitting, Toast.LENGTH_SHORT).show();
            }
        } else {
            MyToast.makeText(activity.getApplicationContext(),
                    R.string.no_item_to_backup, Toast.LENGTH_SHORT).show();
        }
    }
}
