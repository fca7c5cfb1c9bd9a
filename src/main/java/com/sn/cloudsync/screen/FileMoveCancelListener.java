/*
 * Cancel-button listener for the move confirmation; its empty onClick leaves the source where it
 * is.
 */
package com.sn.cloudsync.screen;

import android.content.DialogInterface;

class FileMoveCancelListener implements DialogInterface.OnClickListener {
  final FileMoveListener parent;

  FileMoveCancelListener(FileMoveListener parent) {
    this.parent = parent;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
  }
}
