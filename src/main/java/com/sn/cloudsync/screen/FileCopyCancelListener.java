/*
 * Cancel-button listener for the copy confirmation; its onClick is empty, so no copy takes place.
 */
package com.sn.cloudsync.screen;

import android.content.DialogInterface;

class FileCopyCancelListener implements DialogInterface.OnClickListener {
  final FileCopyClickListener parent;

  FileCopyCancelListener(FileCopyClickListener parent) {
    this.parent = parent;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
  }
}
