/*
 * Cancel-button listener for the settings confirmation; its empty onClick leaves the stored flags
 * unchanged.
 */
package com.sn.cloudsync.screen;

import android.content.DialogInterface;

class SettingsCancelListener implements DialogInterface.OnClickListener {
  final SettingsSaveListener parent;

  SettingsCancelListener(SettingsSaveListener parent) {
    this.parent = parent;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
  }
}
