/*
 * Click handler for a session-based run. It closes a showing retry dialog and appends 4 to the
 * activity's resultList. It then starts command 2001 through startSyncCommandWithSession and shows
 * the alert dialog for the same code.
 */
package com.sn.cloudsync.screen;

import android.view.View;

import com.sn.cloudsync.common.DebugLog;

class AllRecoveryListener implements View.OnClickListener
{

    @Override
    public void onClick(View v)
    {
        DebugLog.debug("~~~start all recovery contact service~~~");
        if(this.activity.retryDialog != null && this.activity.retryDialog.isShowing())
        {
            this.activity.retryDialog.dismiss();
        }

        this.activity.resultList.add(Integer.valueOf(4));

        activity.startSyncCommandWithSession(2001);
        activity.showAlertDialog(2001);
    }
    
    final ContactActivity activity;
    
    AllRecoveryListener(final ContactActivity activity)
    {
        this.activity = activity;
    }
}
