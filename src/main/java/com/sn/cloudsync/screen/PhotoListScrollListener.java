/*
 * Drives paged loading and image-load pausing for the photo grid, and does nothing while there is
 * no network connection. Touch scrolling and flinging mark the adapter busy. When scrolling stops,
 * the next page is requested if the last item is visible. Otherwise the current page is padded
 * with placeholders, the busy flag is cleared and the grid is redrawn.
 */
package com.sn.cloudsync.screen;

import android.util.Log;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Toast;

import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.MyToast;
import com.sn.cloudsync.tools.NetworkTool;

class PhotoListScrollListener implements OnScrollListener {

	final MainPhotoRestoreActivity activity;

	PhotoListScrollListener(MainPhotoRestoreActivity mainPhotoRestoreActivity) {
		activity = mainPhotoRestoreActivity;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (NetworkTool.isConnect(activity)) {
			switch (scrollState) {
			case OnScrollListener.SCROLL_STATE_IDLE:
				Log.i("smilinguo",
						"view.getLastVisiblePosition() = "
								+ view.getLastVisiblePosition());
				Log.i("smilinguo", "view.getCount() = " + view.getCount());
				Log.i("smilinguo", "parsedPhotoDownloadList.size()"
						+ activity.photoList.size());
				Log.i("smilinguo", "mPhotoDownloadAdapter.getCount()"
						+ activity.photoDownloadAdapter.getCount());
				// A null last-page flag, or the value "true", means no page is requested and only the
				// current page is padded with placeholders.
				if (SyncSettings.getLastPhotoPage() == null
						|| SyncSettings.getLastPhotoPage().equals("true")) {
					activity.fillPageWithPlaceholders(0);
					activity.photoDownloadAdapter.setFlagBusy(false);
					activity.photoDownloadAdapter.notifyDataSetChanged();
				} else {
					// More data is loaded only once the very last item is visible. Pages hold 20
					// items and are numbered from 1, so 40 loaded items give lastPage 2 and page 3
					// is requested. The toast shows lastPage over the stored page total.
					if (view.getLastVisiblePosition() == activity.photoDownloadAdapter
							.getCount() - 1) {// pagenum从1开始
						int lastPage = activity.photoDownloadAdapter.getCount() / 20;
						int currPage = lastPage + 1;
						// While isLoading is set, no page is requested and no toast is shown.
						if (!activity.isLoading) {
							activity.loadPhotoList(currPage);
							MyToast.makeText(
									activity.getApplicationContext(),
									lastPage + "/" + SyncSettings.getPhotoPageTotal()
											+ "页", Toast.LENGTH_SHORT).show();
						}
					} else {
						activity.fillPageWithPlaceholders(0);
						activity.photoDownloadAdapter.setFlagBusy(false);
						activity.photoDownloadAdapter.notifyDataSetChanged();
					}
				}

				break;
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				// 用户在屏幕上拖动的状态
				GlobalTool.printLog("SCROLL_STATE_TOUCH_SCROLL");
				// In this listener the busy flag is cleared only by the idle state.
				activity.photoDownloadAdapter.setFlagBusy(true);
				break;
			case OnScrollListener.SCROLL_STATE_FLING:
				// 用户在屏幕上拖动并抬起的状态
				GlobalTool.printLog("SCROLL_STATE_FLING");
				activity.photoDownloadAdapter.setFlagBusy(true);
				break;

			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

}
