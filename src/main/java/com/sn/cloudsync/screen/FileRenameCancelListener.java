/*
 * Cancel-button listener for the rename confirmation; its onClick is empty, so the name stays as
 * it was.
 */
package com.sn.cloudsync.screen;

import android.content.DialogInterface;

class FileRenameCancelListener implements DialogInterface.OnClickListener {
  final FileRenameClickListener parent;

  FileRenameCancelListener(FileRenameClickListener parent) {
    this.parent = parent;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
  }
}
