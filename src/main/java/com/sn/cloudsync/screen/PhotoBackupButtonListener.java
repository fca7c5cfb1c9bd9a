/*
 * Starts a photo backup when the backup button is pressed. Each click stamps a fresh time-based
 * session id on SyncEngineManager and resets the local backup counter. It then checks, in order:
 * enough selected items, network, sync idle, the DoingServiceActivity running gate and the storage
 * path. Only when all of these pass is PhotosSyncService started with command 4000, the session id
 * and the selected items under "backupMap". The progress dialog is then shown and the gate
 * cleared; each failed check shows its own toast.
 */
package com.sn.cloudsync.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.http.SyncEngineManager;
import com.sn.cloudsync.service.PhotosSyncService;
import com.sn.cloudsync.tools.MyToast;
import com.sn.cloudsync.tools.NetworkTool;
import com.sn.cloudsync.tools.PhotoFileList;

/**
 * 照片模块：备份按钮
 */
class PhotoBackupButtonListener implements OnClickListener {

    final MainPhotoBackupActivity activity;

    PhotoBackupButtonListener(MainPhotoBackupActivity photoBackupActivity) {
        this.activity = photoBackupActivity;
    }

    @Override
    public void onClick(View v) {
        String sessionId = String.valueOf(System.currentTimeMillis());
        SyncEngineManager.getInstance().setSessionId(sessionId);
        switch (v.getId()) {
            case R.id.backup:
                // Reset so that the backup count starts from zero for this run; the guard only
                // skips a redundant write.
                if (PhotoFileList.localBackupPhotos != 0) {
                    PhotoFileList.localBackupPhotos = 0;
                }
                //如果已有选取图片进入下一步操作
                if (activity.selectedItems.size() - activity.columnCount > 0) {
                    if (NetworkTool.isConnect(activity)) {
                        if (SyncSettings.isSyncIdle()) {
                            if (DoingServiceActivity.getInstance().getRunning()) {
                                // A null SD path is reported with the external-storage error toast
                                // and nothing is started.
                                if (PhotoFileList.getSDPath() != null) {
                                    //在组合图片数据之后，准备启动图片同步服务
                                    Intent intent = new Intent();
                                    intent.setClass(activity, PhotosSyncService.class);
                                    intent.putExtra("sync_command", 4000);
                                    intent.putExtra("session_id", sessionId);
                                    Bundle bundle = new Bundle();
                                    // The list is passed by serialization under the key backupMap,
                                    // so its declared type has to be Serializable.
                                    bundle.putSerializable("backupMap", activity.selectedItems);
                                    intent.putExtras(bundle);
                                    activity.startService(intent);
                                    activity.showProgressDialog();
                                    // Clearing the gate blocks further starts until the running
                                    // flag is set true again.
                                    DoingServiceActivity.getInstance().setRunning(false);
                                } else {
                                    MyToast.makeText(activity,
                                            R.string.external_storage_error,
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                MyToast.makeText(activity.getApplicationContext(),
                                        "有任务正在进行请稍后....", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            MyToast.makeText(activity.getApplicationContext(),
                                    R.string.please_waitting, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        MyToast.makeText(activity,
                                R.string.current_no_network,
                                Toast.LENGTH_SHORT).show();
                    }

                } else {
                    MyToast.makeText(activity, "你没有选择任何图片", Toast.LENGTH_SHORT).show();
                }
                break;
            // Only the backup button id is handled; other views are ignored after the session id
            // has been updated.
            default:
                break;
        }
    }
}
