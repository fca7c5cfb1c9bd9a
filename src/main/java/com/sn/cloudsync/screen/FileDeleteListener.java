/*
 * Deletes the given file or folder when its dialog button is pressed, choosing the activity's
 * folder or file delete method by type, then relists the parent folder on success or shows an
 * error toast.
 */
package com.sn.cloudsync.screen;

import android.content.DialogInterface;
import android.widget.Toast;

import com.sn.cloudsync.tools.MyToast;

import java.io.File;

class FileDeleteListener implements DialogInterface.OnClickListener {
  final PhotoFileBrowserActivity activity;

  FileDeleteListener(PhotoFileBrowserActivity activity, File file) {
    this.activity = activity;
    this.file = file;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // The type is read at click time, so a path that vanished since the dialog opened is not a
    // folder and goes to the file branch.
    if (file.isDirectory()) {
      if (activity.deleteDirectory(file)) {
        MyToast.makeText(activity, "已删除!", Toast.LENGTH_SHORT).show();
        activity.listDirectory(file.getParent());
      } else {
        MyToast.makeText(activity, "出错!", Toast.LENGTH_SHORT).show();
      }
    } else {
      if (activity.deleteFile(file)) {
        MyToast.makeText(activity, "已删除!", Toast.LENGTH_SHORT).show();
        activity.listDirectory(file.getParent());
      } else {
        MyToast.makeText(activity, "出错!", Toast.LENGTH_SHORT).show();
      }
    }
  }

  private final File file;
}
