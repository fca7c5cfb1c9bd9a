/*
 * Puts a confirmation dialog in front of saving the browser settings; confirming runs
 * SettingsConfirmListener and cancelling runs the empty SettingsCancelListener, both reaching this
 * listener's activity through parent.
 */
package com.sn.cloudsync.screen;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.sn.cloudsync.activity.R;

class SettingsSaveListener implements DialogInterface.OnClickListener {
  final PhotoFileBrowserActivity activity;

  SettingsSaveListener(PhotoFileBrowserActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    new AlertDialog.Builder(activity).setTitle("注意").setIcon(R.drawable.alert).setMessage("确定要保存设置吗?")
      .setPositiveButton("确定", new SettingsConfirmListener(this))
      .setNegativeButton("取消", new SettingsCancelListener(this)).show();
  }
}
