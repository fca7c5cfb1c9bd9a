/*
 * Saves the two display settings once confirmed: each checkbox becomes a 0 or 1 flag on the
 * activity, the flags are written through the activity's settings database under fileSetId, and
 * the root folder is relisted on success.
 */
package com.sn.cloudsync.screen;

import android.content.DialogInterface;
import android.widget.Toast;

import com.sn.cloudsync.tools.MyToast;

class SettingsConfirmListener implements DialogInterface.OnClickListener {
  final SettingsSaveListener parent;

  SettingsConfirmListener(SettingsSaveListener parent) {
    this.parent = parent;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    if (parent.activity.zoomCheck.isChecked()) {
      parent.activity.zoomFlag = 1;
    } else {
      parent.activity.zoomFlag = 0;
    }
    if (parent.activity.openCheck.isChecked()) {
      parent.activity.openFlag = 1;
    } else {
      parent.activity.openFlag = 0;
    }
    // A result of 0 counts as failure and leaves the listing untouched; any other value is
    // success.
    if (parent.activity.fileSetDb.updateFileSet(parent.activity.fileSetId, parent.activity.zoomFlag, parent.activity.openFlag) != 0L) {
      MyToast.makeText(parent.activity, "已设置!", Toast.LENGTH_SHORT).show();
      parent.activity.listDirectory(parent.activity.rootPath);
    } else {
      MyToast.makeText(parent.activity, "出错!", Toast.LENGTH_SHORT).show();
    }
  }
}
