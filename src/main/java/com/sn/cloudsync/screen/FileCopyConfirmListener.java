/*
 * Performs a confirmed copy: folders and files take separate branches, each validating the target
 * path with PhotoFileMyUtil before asking the activity to copy the source. On success the
 * destination folder is listed; every outcome is reported with MyToast.
 */
package com.sn.cloudsync.screen;

import android.content.DialogInterface;
import android.widget.Toast;

import com.sn.cloudsync.tools.MyToast;
import com.sn.cloudsync.tools.PhotoFileMyUtil;

import java.io.File;

class FileCopyConfirmListener implements DialogInterface.OnClickListener {
  final FileCopyClickListener parent;

  FileCopyConfirmListener(FileCopyClickListener parent, File file, File copyToFile) {
    this.parent = parent;
    this.file = file;
    this.copyToFile = copyToFile;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    if (file.isDirectory()) {
      if (PhotoFileMyUtil.checkDirPath(copyToFile.getPath())) {
        // The activity gets the destination folder rather than the full target path, so the copy
        // keeps the source's own name; copying /sdcard/a to /sdcard/b/a passes /sdcard/b.
        if (parent.activity.copyDirectory(file.getPath(), copyToFile.getParent())) {
          MyToast.makeText(parent.activity, "已复制!", Toast.LENGTH_SHORT).show();
          parent.activity.listDirectory(copyToFile.getParent());
        } else {
          MyToast.makeText(parent.activity, "出错!", Toast.LENGTH_SHORT).show();
        }
      } else {
        MyToast.makeText(parent.activity, "请输入正确的格式(不包含//)!", Toast.LENGTH_SHORT).show();
      }
    } else {
      if (PhotoFileMyUtil.checkFilePath(copyToFile.getPath())) {
        if (parent.activity.copyFile(file.getPath(), copyToFile.getParent())) {
          MyToast.makeText(parent.activity, "已复制!", Toast.LENGTH_SHORT).show();
          parent.activity.listDirectory(copyToFile.getParent());
        } else {
          MyToast.makeText(parent.activity, "出错!", Toast.LENGTH_SHORT).show();
        }
      } else {
        MyToast.makeText(parent.activity, "请输入正确的格式(不包含//)!", Toast.LENGTH_SHORT).show();
      }
    }

  }

  private final File file;
  private final File copyToFile;
}
