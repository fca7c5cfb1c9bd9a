/*
 * Performs a confirmed move: the source's type picks the folder or file branch, the target path is
 * validated with PhotoFileMyUtil, and the activity's move method receives the source path and the
 * destination folder. On success the destination is relisted; other outcomes only show a MyToast
 * message.
 */
package com.sn.cloudsync.screen;

import android.content.DialogInterface;
import android.widget.Toast;

import com.sn.cloudsync.tools.MyToast;
import com.sn.cloudsync.tools.PhotoFileMyUtil;

import java.io.File;

class FileMoveConfirmListener implements DialogInterface.OnClickListener {
  final FileMoveListener parent;

  FileMoveConfirmListener(FileMoveListener parent, File file, File moveToFile) {
    this.parent = parent;
    this.file = file;
    this.moveToFile = moveToFile;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    if (file.isDirectory()) {
      if (PhotoFileMyUtil.checkDirPath(moveToFile.getPath())) {
        // For input /sdcard/b and source /sdcard/a, moveToFile is /sdcard/b/a, so getParent passes
        // /sdcard/b as the destination argument.
        if (parent.activity.moveDirectory(file.getPath(), moveToFile.getParent())) {
          MyToast.makeText(parent.activity, "已移动!", Toast.LENGTH_SHORT).show();
          // Lists the destination rather than the source's old folder, so the moved item is what
          // the user sees next.
          parent.activity.listDirectory(moveToFile.getParent());
        } else {
          MyToast.makeText(parent.activity, "出错!", Toast.LENGTH_SHORT).show();
        }
      } else {
        MyToast.makeText(parent.activity, "请输入正确的格式(不包含//)!", Toast.LENGTH_SHORT).show();
      }
    } else {
      if (PhotoFileMyUtil.checkDirPath(moveToFile.getPath())) {
        if (parent.activity.moveFile(file.getPath(), moveToFile.getParent())) {
          MyToast.makeText(parent.activity, "已移动!", Toast.LENGTH_SHORT).show();
          parent.activity.listDirectory(moveToFile.getParent());
        } else {
          MyToast.makeText(parent.activity, "出错!", Toast.LENGTH_SHORT).show();
        }
      } else {
        MyToast.makeText(parent.activity, "请输入正确的格式(不包含//)!", Toast.LENGTH_SHORT).show();
      }
    }
  }

  private final File file;
  private final File moveToFile;
}
