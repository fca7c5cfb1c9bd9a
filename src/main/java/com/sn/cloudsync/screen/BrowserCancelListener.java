/*
 * Dialog click listener holding the file browser activity; its onClick body is empty, so a press
 * changes nothing.
 */
package com.sn.cloudsync.screen;

import android.content.DialogInterface;

class BrowserCancelListener implements DialogInterface.OnClickListener {
  final PhotoFileBrowserActivity activity;

  BrowserCancelListener(PhotoFileBrowserActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
  }
}
