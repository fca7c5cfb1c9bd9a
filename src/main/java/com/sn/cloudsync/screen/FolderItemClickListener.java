/*
 * Returns the tapped folder to the calling activity: the row's map from the activity's folder list
 * is stored, its photoFolder value is put in a result Bundle, and the activity finishes with
 * RESULT_OK.
 */
package com.sn.cloudsync.screen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

class FolderItemClickListener implements AdapterView.OnItemClickListener {
  final PhotoFolderBrowserActivity activity;

  FolderItemClickListener(PhotoFolderBrowserActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onItemClick(AdapterView av, View v, int position, long id) {
    if (activity.folderMap == null) {
      activity.folderMap = new HashMap<String, String>();
    }
    // The position indexes folders directly, so the list rows must follow that list's order.
    activity.folderMap = activity.folders.get(position);
    Intent intent = new Intent();
    //把返回数据存入Intent
    Bundle bundle = new Bundle();
    bundle.putString("photoFolder", activity.folderMap.get("photoFolder"));
    intent.putExtras(bundle);
    //设置返回数据
    activity.setResult(Activity.RESULT_OK, intent);
    //关闭Activity
    activity.finish();
  }
}
