/*
 * Negative-button handler for the create-item confirmation; its empty onClick leaves the file
 * system untouched.
 */
package com.sn.cloudsync.screen;

import android.content.DialogInterface;

class CreateItemCancelListener implements DialogInterface.OnClickListener {
  final CreateItemClickListener parent;

  CreateItemCancelListener(CreateItemClickListener parent) {
    this.parent = parent;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
  }
}
