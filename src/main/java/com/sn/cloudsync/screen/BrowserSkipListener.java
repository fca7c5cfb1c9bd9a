/*
 * Dialog button listener holding the file browser activity; onClick is empty, so pressing it
 * changes no state.
 */
package com.sn.cloudsync.screen;

import android.content.DialogInterface;

class BrowserSkipListener implements DialogInterface.OnClickListener {
  final PhotoFileBrowserActivity activity;

  BrowserSkipListener(PhotoFileBrowserActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
  }
}
