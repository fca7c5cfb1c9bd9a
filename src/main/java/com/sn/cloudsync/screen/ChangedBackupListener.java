/*
 * Click handler for a changed-only backup. It dismisses a showing retry dialog and appends 1 to
 * resultList. It then passes command 2002 to startSyncCommand and to showAlertDialog, so both
 * calls work on the same command.
 */
package com.sn.cloudsync.screen;

import android.view.View;

import com.sn.cloudsync.common.DebugLog;

class ChangedBackupListener implements View.OnClickListener
{

    @Override
    public void onClick(View v)
    {
        DebugLog.debug("~~~start changed backup contact service~~~");
        if(this.activity.retryDialog != null && this.activity.retryDialog.isShowing())
        {
            this.activity.retryDialog.dismiss();
        }

        this.activity.resultList.add(Integer.valueOf(1));

        activity.startSyncCommand(2002);
        activity.showAlertDialog(2002);
    }
    
    final ContactActivity activity;
    
    ChangedBackupListener(final ContactActivity activity)
    {
        this.activity = activity;
    }
}
