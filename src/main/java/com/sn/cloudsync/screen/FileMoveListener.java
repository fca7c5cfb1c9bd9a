/*
 * First step of a move: builds the target path from the destination folder typed into the
 * activity's input field plus the source's name, stops with a toast if that path exists, and
 * otherwise shows a confirmation naming the item type and destination. Only the confirm button
 * proceeds, through FileMoveConfirmListener.
 */
package com.sn.cloudsync.screen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.tools.MyToast;

import java.io.File;

class FileMoveListener implements DialogInterface.OnClickListener {
  final PhotoFileBrowserActivity activity;

  FileMoveListener(PhotoFileBrowserActivity activity, File file) {
    this.activity = activity;
    this.file = file;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    String newPath = activity.inputEdit.getText().toString();
    String fileName = file.getName();
    // Avoids a doubled separator: input /sdcard/b/ or /sdcard/b with a.jpg both yield
    // /sdcard/b/a.jpg.
    if (newPath.endsWith(File.separator)) {
      newPath += fileName;
    } else {
      newPath += File.separator + fileName;
    }
    File moveToFile = new File(newPath);
    if (moveToFile.exists()) {
      MyToast.makeText(activity, "指定文件'"+moveToFile.getName()+"'与现有文件重名,请指定另一名称!", Toast.LENGTH_SHORT).show();
    } else {
      new AlertDialog.Builder(activity).setTitle("注意").setIcon(R.drawable.alert).setMessage("确定要把"+((file.isDirectory())?"文件夹":"文件")+"'"+file.getName()+"'移动到'"+moveToFile.getParent()+"'吗?")
        .setPositiveButton("确定", new FileMoveConfirmListener(this, file, moveToFile))
        .setNegativeButton("取消", new FileMoveCancelListener(this)).show();
    }
  }

  private final File file;
}
