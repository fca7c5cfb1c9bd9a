/*
 * Fetches one page of up to 20 photo records on a worker thread and reports the outcome to the
 * activity's uiHandler. The request URL is built from the stored server address, the user id and
 * the page number. A usable response is parsed into the activity before message 1 is sent;
 * otherwise message -2 or -1 is sent.
 */
package com.sn.cloudsync.screen;

import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.HttpDownloadImage;
import com.sn.cloudsync.tools.ModifySharedPreference;
import com.sn.cloudsync.tools.NetworkTool;

/**
 * thread for loading a page from network
 */
class PageLoadThread extends Thread {

	private final int pageNum;
	final MainPhotoRestoreActivity activity;

	/**
	 * the constructor
	 * 
	 * @param page
	 *            the page index
	 */
	PageLoadThread(MainPhotoRestoreActivity mainPhotoRestoreActivity, int page) {
		activity = mainPhotoRestoreActivity;
		pageNum = page;
	}

	@Override
	public void run() {
		String url = GlobalTool.getPreHTTP(activity) + ModifySharedPreference.getPreferencesStringValue(activity, "global", "address")
				+ "/cloud-api/pic/queryPicsOfPage?userId="
				+ activity.userId + "&pageNum=" + pageNum + "&pageSize=20";

		String response = NetworkTool.smallDataSyncGet(
				activity.uiHandler, url,
				activity.getApplicationContext());

		// The marker test comes first, so a response that contains the marker is never parsed. A
		// null or empty response sends -1.
		if (response != null
				&& response.contains("cloudsync.2.userLogInOutOfTime")) {
			activity.uiHandler.sendEmptyMessage(-2);
		} else if (response != null && !response.equals("")) {
			HttpDownloadImage.parseJsonMulti(activity, response);
			activity.uiHandler.sendEmptyMessage(1);
		} else {
			activity.uiHandler.sendEmptyMessage(-1);
		}
	}
}
