/*
 * Uploads backed-up photos whose server status asks for them. onStart takes a map of SHA-1 keys to
 * status arrays and a list of photo maps, then runs photoFileUpload on a new thread. Each matching
 * file is posted to the server's uploadfile endpoint; a failed post sends -1 and the end of every
 * run sends 0 to fileUploadHandler. On 0 the handler shows toasts, broadcasts, calls the static
 * listener with 4 and stops the service. A 5001 command sets the sync cancel flag instead of
 * uploading.
 */
package com.sn.cloudsync.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.storage.FileHashCollector;
import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.HttpClientImage;
import com.sn.cloudsync.tools.ModifySharedPreference;
import com.sn.cloudsync.tools.MyToast;
import com.sn.cloudsync.tools.PhotoFileList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class PhotoFileUploadService extends Service {

	/**
	 * Keys are SHA-1 hex strings. Each value is a String array whose first element is the status,
	 * and the whole array is passed on to httpClientPost.
	 */
	HashMap completeBackupLUIDMap;
	// Static, so the backup screen can set it before this service is started.
	static TransportProgressProcess listener;
	/**
	 * Number of finished upload runs for this instance.
	 */
	int count = 0;
    /**
     * When more than this many files are missing, the list of names is replaced by a count
     * message.
     */
    public static final int FILEMAXNUM = 10; 
    /**
     * Written by the upload thread and read by the handler when message 0 arrives.
     */
    String unExistedFiles = null;
    private int commandType;
    private String userId;
    // Set by the -1 message, which comes before the run's 0.
    boolean uploadFailed;
    ArrayList backupMap;
    
    /**
     * Assigned in onStart to the instance most recently started; it is never cleared here.
     */
    public static PhotoFileUploadService mPhotoFileUploadService;
    
    /**
     * For each entry whose first value is "200", scans backupMap for the file whose SHA-1 hex equals
     * the key and uploads it; padding entries are skipped. Returns the missing-file text, or null
     * when none are missing.
     */
    final String photoFileUpload(HashMap luidMap,ArrayList photoMaps){
    	String unExistedFiles = null;
        int filenum = 0;
    	if (luidMap != null) {
        	// userId is updated only while logged in; otherwise the earlier value is used in
        	// accessId.
        	if (SyncSettings.isLoggedIn()){
        		userId = SyncSettings.getUserId();
        	}
            Vector<String> fileList = null;
            Iterator it = luidMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry)it.next();
                String sha1Name = (String)pairs.getKey();
                String statusArray[] = (String[]) pairs.getValue();
                if (statusArray[0].equals("200")) {
                    Iterator photoIt = photoMaps.iterator();
                    while (photoIt.hasNext()) {
                        Map m = (Map) photoIt.next();
                        String fname = (String)m.get("fname");
                        if (fname.contains("photo_filling_item")) {
                            continue;
                        }
                            File f = new File(fname);
                            // A missing file is counted once per "200" key scanned, and is still
                            // hashed; an IOException from hashing is only logged, and the scan
                            // goes on.
                            if (!f.exists()) {
                                unExistedFiles = (unExistedFiles == null ? "" : unExistedFiles) + fname + ", ";
                                filenum++;
                            }
                            try {
                                String sha1 = FileHashCollector.computeSha1(fname);
                                if (sha1Name.equals(sha1)) {
                                	// The access id is the SHA-1 hex, an underscore, then userId.
                                	String accessId = sha1+"_"+userId;
                                    // A fresh list is built for each match. With the
                                    // "contactpicture" preference on, it holds the compressed
                                    // copy, or nothing if the compressor returns null.
                                    fileList = new java.util.Vector<String>();
                                    if (ModifySharedPreference.getPreferencesBooleanValue(getApplicationContext(), "global", "contactpicture",false)) {//图片压缩
    									String compressedPath = PhotoFileList.photoQualityCompress(fname);
    									if (compressedPath != null) {
    										fileList.addElement(compressedPath);
    									}
    								}else{
    									fileList.addElement(fname);
    								}
                                    // The URL is the scheme prefix, the stored "address"
                                    // preference, then the fixed upload path.
                                    String httpUrl = GlobalTool.getPreHTTP(this) + ModifySharedPreference.getPreferencesStringValue(this, "global", "address")
                                            + "/cloudsync-transport/transport/mobile/uploadfile";
                                    
                                    int httpStatus = HttpClientImage.httpClientPost(httpUrl, fileList, statusArray,accessId,userId,null);
                                    // Status 200 ends the scan for this key. Any other status
                                    // posts -1 and returns at once, so later keys are not
                                    // uploaded.
                                    if (httpStatus == 200) {
										fileList.clear();
										break;
									}else {
										fileUploadHandler.sendEmptyMessage(-1);
										return unExistedFiles;
									}
                                }
                            } catch (final IOException e) {
                            	GlobalTool.printLog(" ExceptionFileName : " + Thread.currentThread().getStackTrace()[2].getFileName());
                				GlobalTool.printLog(" ExceptionLineNum : " + Thread.currentThread().getStackTrace()[2].getLineNumber());
                            }
                    }
                }
            }
            // Example: two "200" keys each scanning six missing files give filenum 12, so the name
            // list becomes the count text.
            if (filenum > FILEMAXNUM) {
                unExistedFiles = filenum + "个文件不存在或已被删除";
            }
        }
    	return unExistedFiles;
        
    }
    
    public static PhotoFileUploadService getServiceInstance(){
    	if(mPhotoFileUploadService!=null){
    		return mPhotoFileUploadService;
    	}
    	return null;
    }
    

	/**
	 * Called when a run finishes, always with the value 4.
	 */
	public static interface TransportProgressProcess {
		public void getPhotoProgess(int uploadPhotoSuccess);
	}

	public static void setTransportProgressProcessListener(
			TransportProgressProcess progressListener) {
		listener = progressListener;
	}

	public int getCount() {
		return count;
	}


	/**
	 * Started-only service: it accepts no binding.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v("CountService", "on destroy");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		mPhotoFileUploadService = this;
		GlobalTool.printLog("photofileupload ="+this);
		// A sticky restart brings no intent, and with it no photos to upload.
		if (intent == null) {
			return;
		}
		commandType = intent.getIntExtra("sync_command",-1);
		// Command 5001 sets the PhotosSyncService cancel flag and stops this service; no upload runs.
		if(5001 == commandType){
			PhotosSyncService.setSyncCancel(true);
			stopSelf();
			return;
		}
		completeBackupLUIDMap = (HashMap) intent.getSerializableExtra("completeBackup");
		backupMap = (ArrayList)intent.getSerializableExtra("backupMap");
		// Uploads run off the main thread. Message 0 is posted after every run, including one that
		// has already posted -1; that one then shows no completion toast.
		new Thread(new Runnable() {

			@Override
			public void run() {
		        unExistedFiles = photoFileUpload(completeBackupLUIDMap,backupMap);
		        fileUploadHandler.sendEmptyMessage(0);
		        count++;
		        Log.v("CountService", "Count is " + count);
		}
			
	}).start();

	}
	
	/**
	 * Runs on the thread that created the service. Every message first records the photo sync
	 * time.
	 */
	Handler fileUploadHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			GlobalTool.getSynchronizationTime(PhotoFileUploadService.this ,"photo_Recent_sy_time");// 更新同步状态
			switch (msg.what) {
				case -1:
					MyToast.makeText(getApplicationContext(), "传输失败请重试", Toast.LENGTH_SHORT).show();
					uploadFailed = true;
					break;
				// Shows completion (unless an upload failed) and any missing-file text, broadcasts,
				// tells the listener, then stops the service.
				case 0:
					if (!uploadFailed) {
						MyToast.makeText(getApplicationContext(), "文件备份完成", Toast.LENGTH_SHORT).show();
					}
					if (unExistedFiles != null) {
						MyToast.makeText(getApplicationContext(), unExistedFiles, Toast.LENGTH_SHORT).show();
					}
			        Intent intent = new Intent("com.mivaro.cloudstorage");
			        sendBroadcast(intent);
			        if (listener!=null) {
			        	listener.getPhotoProgess(4);
					}
			        stopSelf();
					break;
			}
		}
	};
}
