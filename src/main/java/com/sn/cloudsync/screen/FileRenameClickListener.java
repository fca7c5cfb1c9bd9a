/*
 * Validates a rename typed into the activity's input field: the new name is placed in the source's
 * own folder, an existing path there stops the flow with one of two toasts, and any free name
 * leads to a confirmation dialog. Its confirm button runs FileRenameConfirmListener with the
 * precomputed paths.
 */
package com.sn.cloudsync.screen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.sn.cloudsync.activity.R;

import java.io.File;

class FileRenameClickListener implements DialogInterface.OnClickListener {
  final PhotoFileBrowserActivity activity;

  FileRenameClickListener(PhotoFileBrowserActivity activity, File file) {
    this.activity = activity;
    this.file = file;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    //得到新输入的文件名
    String newName = activity.inputEdit.getText().toString();
    //文件保存位置
    File fileParent = file.getParentFile();
    String fileParentPath = fileParent.getPath()+"/";
    String pathString = fileParentPath+newName;

    File newFile = new File(pathString);
    if (newFile.exists()) {
      // An existing target equal to the current name means nothing changed, e.g. renaming a.jpg to
      // a.jpg; any other existing name is a clash with a sibling.
      if (!newName.equals(file.getName())) {
        Toast.makeText(activity, "指定文件'"+newName+"'与现有文件重名,请指定另一名称!", Toast.LENGTH_SHORT).show();
      } else {
        Toast.makeText(activity, "名称未修改!", Toast.LENGTH_SHORT).show();
      }
    } else {
      new AlertDialog.Builder(activity).setTitle("注意").setIcon(R.drawable.alert).setMessage("确定要修改"+((file.isDirectory())?"文件夹'":"文件'")+file.getName()+"'名称为'"+newName+"'吗?")
        .setPositiveButton("确定", new FileRenameConfirmListener(this, file, pathString, newFile, fileParentPath))
        .setNegativeButton("取消", new FileRenameCancelListener(this)).show();
    }
  }

  private final File file;
}
