/*
 * Click handler that toggles every row of SmsListActivity between checked and unchecked, based on
 * selectAllFlag. It rewrites each entry of smsAdapter.selections, sets the shared checkedCount,
 * updates the label and icon, refreshes the adapter and the list, and sends what 1 or 0 to the
 * activity handler so the button state follows.
 */
package com.sn.cloudsync.screen;

import android.view.View;

import com.sn.cloudsync.activity.R;

class SmsSelectAllClickListener implements View.OnClickListener {
    final SmsListActivity activity;

    SmsSelectAllClickListener(SmsListActivity smsListActivity) {
        activity = smsListActivity;
    }

    @Override
    public void onClick(View v) {
        if (activity.selectAllFlag) {
            // Every pass sets the same checkButton; the per-row state is kept in selections.
            for (int i = 0; i < activity.smsAdapter.selections.size(); i++) {
                activity.smsAdapter.selections.set(i, 1);
                activity.smsAdapter.checkButton
                        .setBackgroundResource(R.drawable.checkbox_selected);
            }
            // checkedCount is static on SmsThreadAdapter, so every adapter instance shares it;
            // here it becomes the adapter's row count.
            SmsThreadAdapter.checkedCount = activity.smsAdapter.getCount();
            activity.selectAllText.setCompoundDrawablesWithIntrinsicBounds(
                    activity.getResources().getDrawable(
                            R.drawable.checkbox_selected), null, null, null);
            activity.selectAllText.setText(activity.getResources().getString(
                    R.string.layout_sms_list_cancelall));
            activity.smsAdapter.notifyDataSetChanged();
            activity.handler.sendEmptyMessage(1);
            activity.selectAllFlag = false;
            activity.getListView().invalidateViews();
            return;
        }
        for (int i = 0; i < activity.smsAdapter.selections.size(); i++) {
            activity.smsAdapter.selections.set(i, 0);
            activity.smsAdapter.checkButton
                    .setBackgroundResource(R.drawable.checkbox_unselected);
        }
        SmsThreadAdapter.checkedCount = 0;
        activity.smsAdapter.notifyDataSetChanged();
        // The flag returns to true, so the next click checks every row again.
        activity.handler.sendEmptyMessage(0);
        activity.selectAllFlag = true;
        activity.selectAllText.setCompoundDrawablesWithIntrinsicBounds(
                activity.getResources().getDrawable(
                        R.drawable.checkbox_unselected), null, null, null);
        activity.selectAllText.setText(activity.getResources().getString(
                R.string.layout_sms_list_selectall));
        activity.getListView().invalidateViews();
    }
}
