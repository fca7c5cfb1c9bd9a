/*
 * Fetches the first page of up to 20 backed-up photos for the current user, off the main thread.
 * The URL joins the HTTP prefix, the saved global address and the query path carrying userId. A
 * reply with the expired-login marker posts -2, and a non-empty reply goes to
 * resolveResponseResult. A null or empty reply posts -1 to the activity's messageHandler.
 */
package com.sn.cloudsync.screen;

import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.ModifySharedPreference;
import com.sn.cloudsync.tools.NetworkTool;

/**
 * 查询第一页的已备份图片列表
 */
class PhotoPageQueryThread extends Thread {

    final MainPhotoBackupActivity activity;

    PhotoPageQueryThread(MainPhotoBackupActivity photoBackupActivity) {
        this.activity = photoBackupActivity;
    }

    @Override
    public void run() {
        String url = GlobalTool.getPreHTTP(activity) + ModifySharedPreference.getPreferencesStringValue(activity, "global", "address")
                + "/cloud-api/pic/queryPicsOfPage?userId="
                + activity.userId + "&pageNum=1&pageSize=20";
        String strResult = NetworkTool.smallDataSyncGet(activity.messageHandler, url, activity.getApplicationContext());
        GlobalTool.printLog("strResult" + strResult);
        if (strResult != null && strResult.contains("cloudsync.2.userLogInOutOfTime")) {
            activity.messageHandler.sendEmptyMessage(-2);
        } else if (strResult != null && !strResult.equals("")) {
            // resolveResponseResult runs on this background thread, not on the main thread.
            activity.resolveResponseResult(strResult);
        } else {
            activity.messageHandler.sendEmptyMessage(-1);
        }
    }
}
