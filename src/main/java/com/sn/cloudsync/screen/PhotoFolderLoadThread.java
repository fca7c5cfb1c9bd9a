/*
 * Scans storage for photo folders off the UI thread and reports the result to
 * PhotoFolderBrowserActivity's scanHandler. If no SD card path is found it sends 1; otherwise it
 * scans each root from PhotoFileList.getSDPath and then sends 0. In either case it sends -1
 * instead when the activity is no longer active, so the list is not refreshed.
 */
package com.sn.cloudsync.screen;

import com.sn.cloudsync.tools.PhotoFileList;

import java.util.Arrays;
import java.util.List;

/**
 * 扫描文件夹线程
 * 
 */
class PhotoFolderLoadThread extends Thread {

	final PhotoFolderBrowserActivity activity;

	PhotoFolderLoadThread(PhotoFolderBrowserActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		String path = activity.getSdCardPath();
		// 扫描文件
		if (path != null) {
			// Each returned root is passed to the activity's scanFolder in order; the result lists
			// are filled there, before message 0 is sent.
			List<String> allpath = Arrays.asList(PhotoFileList.getSDPath(activity.appContext));
			for (int i = 0; i < allpath.size(); i++) {
				activity.scanFolder(allpath.get(i));
			}

			// active is checked only after scanning finishes, so a screen closed mid-scan gets -1.
			if (activity.active) {
				// 发送刷新列表
				activity.scanHandler.sendEmptyMessage(0);
			} else {
				activity.scanHandler.sendEmptyMessage(-1);
			}
		} else {
			if (activity.active) {
				// 发送getsd卡上的路径有可能不存在message
				activity.scanHandler.sendEmptyMessage(1);
			} else {
				activity.scanHandler.sendEmptyMessage(-1);
			}
		}
	}
}
