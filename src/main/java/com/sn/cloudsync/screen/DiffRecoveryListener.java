/*
 * Click handler that dismisses a showing retry dialog and appends 3 to the activity's resultList.
 * It then starts command 2003 through startSyncCommandWithSession and shows that code's alert
 * dialog, the same session-based path that command 2001 uses.
 */
package com.sn.cloudsync.screen;

import android.view.View;

import com.sn.cloudsync.common.DebugLog;

class DiffRecoveryListener implements View.OnClickListener
{

    @Override
    public void onClick(View v)
    {
        if(this.activity.retryDialog != null && this.activity.retryDialog.isShowing())
        {
            this.activity.retryDialog.dismiss();
        }

        this.activity.resultList.add(Integer.valueOf(3));

        DebugLog.debug("~~~start diff recovery contact service~~~");
        activity.startSyncCommandWithSession(2003);
        activity.showAlertDialog(2003);
    }
    
    final ContactActivity activity;
    
    DiffRecoveryListener(final ContactActivity activity)
    {
        this.activity = activity;
    }
}
