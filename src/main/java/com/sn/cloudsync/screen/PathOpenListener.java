/*
 * Opens the path typed into the browser's path field. An existing file goes to pickImage, an
 * existing directory is listed, and a missing path shows a short toast.
 */
package com.sn.cloudsync.screen;

import android.view.View;
import android.widget.Toast;

import java.io.File;

class PathOpenListener implements android.view.View.OnClickListener {

	final PhotoFileBrowserActivity activity;

	PathOpenListener(PhotoFileBrowserActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {

		File file;

		file = new File(activity.pathEdit.getText().toString());

		if (file.exists()) {

			if (file.isFile()) {

				activity.pickImage(file);

			} else {

				activity.listDirectory(activity.pathEdit.getText().toString());
			}

		} else {

			Toast.makeText(activity, "找不到该位置,请确定位置是否正确!",
					Toast.LENGTH_SHORT).show();

		}

	}

}
