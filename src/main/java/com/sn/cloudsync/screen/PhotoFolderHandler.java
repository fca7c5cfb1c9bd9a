/*
 * Runs on the UI thread and reacts to result codes from the folder-scanning thread of
 * PhotoFolderBrowserActivity. Code 0 copies each scanned entry from photoList into the adapter's
 * folders and refreshes the list. Code 1 shows an external-storage error toast. Code -1 only
 * closes the loading dialog, and any other code is ignored.
 */
package com.sn.cloudsync.screen;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.tools.MyToast;

import java.util.List;
import java.util.Map;

class PhotoFolderHandler extends Handler {

	final PhotoFolderBrowserActivity activity;

	PhotoFolderHandler(PhotoFolderBrowserActivity activity) {
		this.activity = activity;
	}

	@Override
	public void dispatchMessage(Message msg) {
		// dispatchMessage is overridden directly, so each message is handled here rather than
		// through handleMessage.
		switch (msg.what) {
		// 扫描文件夹完成
		case 0: {
			if (activity.loadingDialog != null)
				activity.loadingDialog.dismiss();
			// Entries are appended, not replaced, so folders keeps whatever it held before this
			// message.
			for (Map temp : (List<Map>) activity.photoList) {
				activity.folders.add(temp);
			}
			activity.folderList.setVisibility(View.GONE);
			activity.adapter.notifyDataSetChanged();
			activity.folderList.setVisibility(View.VISIBLE);
			break;
		}
		// 访问外置存储卡失败
		case 1: {
			if (activity.loadingDialog != null)
				activity.loadingDialog.dismiss();
			MyToast.makeText(activity, R.string.external_storage_error,
					Toast.LENGTH_SHORT).show();
			break;
		}
		// Sent when the activity was no longer active after the scan, so the list is left
		// untouched.
		case -1: {
			if (activity.loadingDialog != null)
				activity.loadingDialog.dismiss();
			break;
		}
		default:
			break;
		}
	}

}
