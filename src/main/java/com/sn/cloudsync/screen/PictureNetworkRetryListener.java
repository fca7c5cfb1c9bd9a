/*
 * Retry button of PictureActivity's network dialog: it closes the dialog, then restarts photo sync
 * if a network connection exists. Without a connection it shows a "no network" toast.
 */
package com.sn.cloudsync.screen;

import android.app.Dialog;
import android.view.View;
import android.widget.Toast;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.tools.MyToast;
import com.sn.cloudsync.tools.NetworkTool;

/**
 * 关闭对话框，有网络时继续同步
 *
 */
class PictureNetworkRetryListener implements android.view.View.OnClickListener {

	final PictureActivity activity;
	private final Dialog dialog;

	PictureNetworkRetryListener(PictureActivity activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// Dismissal comes first, so the dialog closes whether or not the retry goes ahead.
		dialog.dismiss();
		// 判断网络状态继续传输
		if (NetworkTool.isConnect(activity)) {
			activity.startPhotoSync();
		} else {
			MyToast.makeText(activity, R.string.current_no_network,
					Toast.LENGTH_SHORT).show();
		}
	}

}
