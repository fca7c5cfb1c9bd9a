/*
 * Click handler that reads the page number from the clicked view's tag, so each tab view needs an
 * Integer tag, then sets that page and scrolls to it.
 */
package com.sn.cloudsync.screen;

import android.view.View;

class SwitchTabClickListener implements View.OnClickListener {
    final SwitchActivity activity;
    SwitchTabClickListener(SwitchActivity switchActivity) {
        activity = switchActivity;
    }

    @Override
    public void onClick(View view) {
        int page = (Integer) view.getTag();
        activity.setCurrentPage(page);
        activity.switchLayout.scrollToPage(page);
    }
}
