/*
 * Scans the camera folder of external storage on a worker thread and posts a result code to
 * PictureActivity's handler. A missing storage path gives 5. Otherwise loadMode picks the message:
 * 0 sends 2 to refresh the photo count, and 1 sends 0 to open the backup screen.
 */
package com.sn.cloudsync.screen;

import com.sn.cloudsync.tools.PhotoFileList;

/**
 * 扫描文件夹线程
 * 
 */
class PictureFolderScanThread extends Thread {

	final PictureActivity activity;
	private final int loadMode;

	PictureFolderScanThread(PictureActivity activity, int loadMode) {
		this.activity = activity;
		this.loadMode = loadMode;
	}

	@Override
	public void run() {
		String path = activity.getExternalStoragePath();
		if (path == null) {
			activity.handler.sendEmptyMessage(5);
		} else {
			// 获取DCMI的相机目录
			path = activity.getExternalStoragePath() + "/DCIM/Camera";
			// lsmap is shared static state; clearing it first makes the later count reflect only
			// this scan.
			if (PhotoFileList.lsmap != null) {
				PhotoFileList.lsmap.clear();
			}
			
			// 扫描文件
			PhotoFileList.findFile(path);
			// A loadMode other than 0 or 1 scans but posts no message.
			switch (loadMode) {

			// 刷新照片数量
			case 0:
				activity.handler.sendEmptyMessage(2);
				break;
			// 进入照片备份界面
			case 1:
				activity.handler.sendEmptyMessage(0);
				break;
			}
		}
	}
}
