package com.sn.cloudsync.screen;

import android.content.DialogInterface;
import android.widget.Toast;

import com.sn.cloudsync.tools.PhotoFileMyUtil;

import java.io.File;

/**
 * Runs after creation is confirmed: the radio id captured earlier picks folder or file,
 * PhotoFileMyUtil checks the joined path, then the item is created and the activity lists its
 * parent directory. Each outcome, including a rejected path or a failed create, ends in a short
 * toast.
 */
class CreateItemConfirmListener implements DialogInterface.OnClickListener {
  final CreateItemClickListener parent;

  CreateItemConfirmListener(CreateItemClickListener parent, int checkedType, String pathString, File newFile) {
    this.parent = parent;
    this.checkedType = checkedType;
    this.path = pathString;
    this.newFile = newFile;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Any checked id other than the folder radio's, including -1 when nothing is checked, takes
    // the file branch.
    if (checkedType == parent.activity.newDirRadio.getId()) {
      if (PhotoFileMyUtil.checkDirPath(path)) {
        // mkdirs also creates missing intermediate folders and returns false if the folder already
        // exists.
        if (newFile.mkdirs()) {
          Toast.makeText(parent.activity, "已创建!", Toast.LENGTH_SHORT).show();
          parent.activity.listDirectory(newFile.getParent());
        } else {
          Toast.makeText(parent.activity, "出错!", Toast.LENGTH_SHORT).show();
        }
      } else {
        Toast.makeText(parent.activity, "请输入正确的格式(不包含//)!", Toast.LENGTH_SHORT).show();
      }
    } else {
      if (PhotoFileMyUtil.checkFilePath(path)) {
        if (parent.activity.createFile(newFile)) {
          Toast.makeText(parent.activity, "已创建!", Toast.LENGTH_SHORT).show();
          parent.activity.listDirectory(newFile.getParent());
        } else {
          Toast.makeText(parent.activity, "出错!", Toast.LENGTH_SHORT).show();
        }
      } else {
        Toast.makeText(parent.activity, "请输入正确的格式(不包含//)!", Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Captured when the confirmation was built, so later edits to the input fields do not change
   * what gets created.
   */
  private final int checkedType;
  private final String path;
  private final File newFile;
}
