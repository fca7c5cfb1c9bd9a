/*
 * Hashes media files on a worker thread and reports the outcome to the photo service handler. Only
 * task type 4000 does any work. A new FileHashCollector scans the items and builds hashes when its
 * static fileList is non-null. The handler then gets 2001 if resultList holds entries, and 2002
 * otherwise.
 */
package com.sn.cloudsync.sync;

import android.content.Context;

import com.sn.cloudsync.common.DebugLog;
import com.sn.cloudsync.service.PhotosSyncService;
import com.sn.cloudsync.storage.FileHashCollector;

import java.util.ArrayList;

public class BackupThread extends Thread {

	private Context context;
	private ArrayList items;
	private PhotosSyncService.PhotoServiceHandler handler;
	private int taskType = 0;
	private FileHashCollector backupTask;

	
	public BackupThread(Context context,
			PhotosSyncService.PhotoServiceHandler handler, int taskType, ArrayList item) {
		this.context = context;
		this.handler = handler;
		this.taskType = taskType;
		this.items = item;		
	}

	@Override
	public synchronized void run() {
		long beginTime = System.currentTimeMillis();
		if (4000 == taskType) {
			//每次重新初始化媒体文件列表	
			backupTask = new FileHashCollector(context,items);
			backupTask.scanFiles();
			// fileList and resultList are static fields, so they hold what the scan just run
			// produced, but all collectors share them.
			if(null != FileHashCollector.fileList){
				backupTask.buildHashResults();
			}else{
				handler.sendEmptyMessage(2002);
				return;
			}
			if(FileHashCollector.resultList.size() == 0){
				handler.sendEmptyMessage(2002);
			}else{
				handler.sendEmptyMessage(2001);
			}
		}
		
		DebugLog.debug("------备份耗时 = "
				+ (System.currentTimeMillis() - beginTime));
	}
}
