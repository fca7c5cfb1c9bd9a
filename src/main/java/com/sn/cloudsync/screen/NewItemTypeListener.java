/*
 * Keeps the new-item label in step with the radio group, showing the file prompt or the folder
 * prompt; any other id leaves the label as it is.
 */
package com.sn.cloudsync.screen;

import android.widget.RadioGroup;

class NewItemTypeListener implements RadioGroup.OnCheckedChangeListener {
  final PhotoFileBrowserActivity activity;

  NewItemTypeListener(PhotoFileBrowserActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId) {
    if (checkedId == activity.newFileRadio.getId()) {
      activity.newView.setText("新建文件:");
    } else if (checkedId == activity.newDirRadio.getId()) {
      activity.newView.setText("新建文件夹:");
    }
  }
}
