/*
 * Reads the checked item type and the typed name from the activity's widgets, joins them with the
 * current path field, and either warns about a name clash or opens a confirmation dialog. Its
 * confirm button hands the type, path and File to CreateItemConfirmListener, which does the
 * creation.
 */
package com.sn.cloudsync.screen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.sn.cloudsync.activity.R;

import java.io.File;

class CreateItemClickListener implements DialogInterface.OnClickListener {
  final PhotoFileBrowserActivity activity;

  CreateItemClickListener(PhotoFileBrowserActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    int checkedType = activity.newRadioGroup.getCheckedRadioButtonId();
    String name = activity.inputEdit.getText().toString();
    // Joined with a literal slash: path field /sdcard and name a.txt give /sdcard/a.txt, while a
    // field ending in a slash yields a double slash.
    String pathString = activity.pathEdit.getText().toString() + "/" + name;
    File newFile = new File(pathString);
    if (newFile.exists()) {
      Toast.makeText(activity, "指定文件'"+name+"'与现有文件重名,请指定另一名称!", Toast.LENGTH_LONG).show();
    } else {
      new AlertDialog.Builder(activity).setTitle("注意").setIcon(R.drawable.alert).setMessage("确定创建"+((checkedType==activity.newDirRadio.getId())?"文件夹":"文件")+"'"+name+"' 吗?")
        .setPositiveButton("确定", new CreateItemConfirmListener(this, checkedType, pathString, newFile))
        .setNegativeButton("取消", new CreateItemCancelListener(this)).show();
    }
  }
}
