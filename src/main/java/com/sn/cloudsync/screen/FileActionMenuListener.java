/*
 * Dispatches a choice from the action list shown for one file to the activity's copy, move, rename
 * or delete dialog.
 */
package com.sn.cloudsync.screen;

import android.content.DialogInterface;

import java.io.File;

class FileActionMenuListener implements DialogInterface.OnClickListener {
  final PhotoFileBrowserActivity activity;

  FileActionMenuListener(PhotoFileBrowserActivity activity, File file) {
    this.activity = activity;
    this.file = file;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Index 0 copies, 1 moves, 2 renames and 3 deletes; any other index is ignored.
    if (which == 0) {
      activity.showCopyDialog(file);
    } else if (which == 1) {
      activity.showMoveDialog(file);
    } else if (which == 2) {
      activity.showRenameDialog(file);
    } else if (which == 3) {
      activity.showDeleteDialog(file);
    }
  }

  private final File file;
}
