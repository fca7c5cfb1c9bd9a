/*
 * Carries out a confirmed rename with File.renameTo, after PhotoFileMyUtil checks the new path as
 * a folder path or a file path depending on the source's type. The parent path computed by the
 * click listener is reused to relist the folder after success, and every outcome shows a toast.
 */
package com.sn.cloudsync.screen;

import android.content.DialogInterface;
import android.widget.Toast;

import com.sn.cloudsync.tools.PhotoFileMyUtil;

import java.io.File;

class FileRenameConfirmListener implements DialogInterface.OnClickListener {
  final FileRenameClickListener parent;

  FileRenameConfirmListener(FileRenameClickListener parent, File file, String pathString, File newFile, String fileParentPath) {
    this.parent = parent;
    this.file = file;
    this.path = pathString;
    this.newFile = newFile;
    this.parentPath = fileParentPath;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    if (file.isDirectory()) {
      if (PhotoFileMyUtil.checkDirPath(path)) {
        // renameTo reports failure as false rather than throwing, which leads to the error toast.
        if (file.renameTo(newFile)) {
          Toast.makeText(parent.activity, "已修改!", Toast.LENGTH_SHORT).show();
          parent.activity.listDirectory(parentPath);
        } else {
          Toast.makeText(parent.activity, "出错!", Toast.LENGTH_SHORT).show();
        }
      } else {
        Toast.makeText(parent.activity, "请输入正确的格式(不包含//)!", Toast.LENGTH_SHORT).show();
      }
    } else {
      if (PhotoFileMyUtil.checkFilePath(path)) {
        if (file.renameTo(newFile)) {
          Toast.makeText(parent.activity, "已修改!", Toast.LENGTH_SHORT).show();
          parent.activity.listDirectory(parentPath);
        } else {
          Toast.makeText(parent.activity, "出错!", Toast.LENGTH_SHORT).show();
        }
      } else {
        Toast.makeText(parent.activity, "请输入正确的格式(不包含//)!", Toast.LENGTH_SHORT).show();
      }
    }
  }

  private final File file;
  private final String path;
  private final File newFile;
  /**
   * Ends with a slash, e.g. /sdcard/pics/, and is passed as is to listDirectory.
   */
  private final String parentPath;
}
