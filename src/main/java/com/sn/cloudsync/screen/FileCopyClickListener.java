/*
 * Turns the destination folder typed into the activity's input field into a full target path that
 * keeps the source's name, stops with a toast if that path exists, and otherwise asks for
 * confirmation. Only the confirm button continues, through FileCopyConfirmListener.
 */
package com.sn.cloudsync.screen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.sn.cloudsync.activity.R;

import java.io.File;

class FileCopyClickListener implements DialogInterface.OnClickListener {
  final PhotoFileBrowserActivity activity;

  FileCopyClickListener(PhotoFileBrowserActivity activity, File file) {
    this.activity = activity;
    this.file = file;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    String newPath = activity.inputEdit.getText().toString();
    String fileName = file.getName();
    // Adds exactly one separator: destination /sdcard/b or /sdcard/b/ with source a.jpg both give
    // /sdcard/b/a.jpg.
    if (newPath.endsWith(File.separator)) {
      newPath += fileName;
    } else {
      newPath += File.separator + fileName;
    }
    File copyToFile = new File(newPath);
    if (copyToFile.exists()) {
      Toast.makeText(activity, "指定文件'"+copyToFile.getName()+"'与现有文件重名,请指定另一名称!", Toast.LENGTH_SHORT).show();
    } else {
      new AlertDialog.Builder(activity).setTitle("注意").setIcon(R.drawable.alert).setMessage("确定要把"+((file.isDirectory())?"文件夹":"文件")+"'"+file.getName()+"'复制到'"+copyToFile.getParent()+"'吗?")
        .setPositiveButton("确定", new FileCopyConfirmListener(this, file, copyToFile))
        .setNegativeButton("取消", new FileCopyCancelListener(this)).show();
    }
  }

  private final File file;
}
