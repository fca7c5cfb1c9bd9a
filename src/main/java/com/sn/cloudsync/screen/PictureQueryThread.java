/*
 * Fetches the user's backed-up photo list from the cloud API on a worker thread and reports the
 * outcome to PictureActivity's handler. The request URL is built from the HTTP prefix, the stored
 * "global"/"address" preference and the activity's userId. Only page 1 with 20 entries is
 * requested.
 */
package com.sn.cloudsync.screen;

import android.text.TextUtils;

import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.ModifySharedPreference;
import com.sn.cloudsync.tools.NetworkTool;

/**
 * 获取已备份照片
 * 
 */
class PictureQueryThread extends Thread {

	final PictureActivity activity;

	PictureQueryThread(PictureActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		String server = GlobalTool.getPreHTTP(activity) + ModifySharedPreference.getPreferencesStringValue(activity, "global", "address")
				+ "/cloud-api/pic/queryPicsOfPage?";
		String query = "userId=" + activity.userId
				+ "&pageNum=1&pageSize=20";
		String url = server + query;
		// The activity's handler is passed to smallDataSyncGet, and a null result is treated as a
		// communication failure.
		String strResult = NetworkTool.smallDataSyncGet(activity.handler, url,	activity.getApplicationContext());
		GlobalTool.printLog("strResult" + strResult);
		// APP通讯错误时候
		if (strResult == null) {
			activity.handler.sendEmptyMessage(-1);
			return;
		} else {
			// Any reply containing this marker counts as an expired session and goes to handler
			// code -2, which starts the login flow; it is not parsed.
			if (strResult.contains("cloudsync.2.userLogInOutOfTime")) {
				activity.handler.sendEmptyMessage(-2);
				return;
			}
		}
		// Handler case 1 reads parsedPhotoDownloadList, so parsing must finish before message 1.
		if (!TextUtils.isEmpty(strResult)) {
			activity.parsePhotoList(strResult);
			activity.handler.sendEmptyMessage(1);
		} else {
			activity.handler.sendEmptyMessage(-1);
		}
		return;
	}
}
