/*
 * Page-change listener for SwitchActivity that ignores negative or unchanged positions and
 * otherwise makes the new position the current page.
 */
package com.sn.cloudsync.screen;

import android.content.Intent;

import com.sn.cloudsync.tools.GlobalTool;

class SwitchPageChangeListener implements PositionListener {
    final SwitchActivity activity;

    SwitchPageChangeListener(SwitchActivity switchActivity) {
        activity = switchActivity;
    }

    @Override
    public void onItemSelected(int position) {
        if (position < 0 || activity.currentPage == position)
            return;
        // On the last page, with useHelp set, the touch listener of that page's dot is removed. A
        // position past the last page opens MainActivity before the page is set.
        if (position == activity.pageCount - 1) {
            if (activity.useHelp) {
                GlobalTool.printLog("finish activity");
                activity.pageDots[position].setOnTouchListener(null);
            }
        } else if (position > activity.pageCount - 1) {
            Intent intent = new Intent();
            intent.setClass(activity, MainActivity.class);
            activity.startActivity(intent);
        }
        activity.setCurrentPage(position);
    }
}
