/*
 * Marks the photo grid adapter busy while the grid is flung or dragged. It clears the mark when
 * scrolling stops, then redraws so the adapter can load images for the cells now in view.
 */
package com.sn.cloudsync.screen;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

/**
 * GridView正在拖动时不能加载图片
 */
class PhotoGridScrollListener implements OnScrollListener {

    final MainPhotoBackupActivity activity;

    PhotoGridScrollListener(MainPhotoBackupActivity photoBackupActivity) {
        this.activity = photoBackupActivity;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case SCROLL_STATE_FLING:
                //滑动时暂停刷新
                activity.imageAdapter.setFlagBusy(true);
                break;
            case SCROLL_STATE_IDLE:
                activity.imageAdapter.setFlagBusy(false);
                activity.imageAdapter.notifyDataSetChanged();
                break;
            case SCROLL_STATE_TOUCH_SCROLL:
                //拖动时暂停刷新
                activity.imageAdapter.setFlagBusy(true);
                break;
        }
    }

    /**
     * Per-frame scroll positions are not needed; only changes of scroll state matter here.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                                  int visibleItemCount, int totalItemCount) {
    }
}
