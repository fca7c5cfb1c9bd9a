/*
 * Cancel handler for the retry dialog of ContactActivity.
 */
package com.sn.cloudsync.screen;

import android.view.View;

/**
 * Only closes the retry dialog; it records no choice and starts no sync.
 */
class ContactRetryCancelClickListener implements View.OnClickListener
{

    @Override
    public void onClick(View v)
    {
        // The null and isShowing checks make the click harmless when the dialog was never created
        // or is already closed.
        if(this.activity.retryDialog != null && this.activity.retryDialog.isShowing())
        {
            this.activity.retryDialog.dismiss();
        }
    }
    
    final ContactActivity activity;
    
    ContactRetryCancelClickListener(final ContactActivity activity)
    {
        this.activity = activity;
    }
}
