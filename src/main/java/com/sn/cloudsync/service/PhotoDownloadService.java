/*
 * Downloads restore items and reports their progress. onStart reads a list of maps from the intent
 * and runs photoFileDownload on a PhotoFileDownloadTask. For each item, that method fetches
 * thumbnailUrl into clientPath and posts the item's 1-based index, or -1 on failure, to
 * fileDownloadHandler. The handler turns the index into a percent for the static listener, and
 * stops the service on -1. Separately, a bound client can call DownloadBinder.start, which shows
 * an ongoing notification and runs startDownload on a new thread; the binder, that thread and
 * onDestroy share the cancelled and progress fields.
 */
package com.sn.cloudsync.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.screen.MainPhotoRestoreActivity;
import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.HttpDownloadImage;
import com.sn.cloudsync.tools.MyToast;
import com.sn.cloudsync.tools.NetworkTool;
import com.sn.cloudsync.tools.PhotoFileList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class PhotoDownloadService extends Service {
	
	Context mContext = this;
	PhotoFileDownloadTask mPhotoFileDownloadTask;
    Notification mNotification;
    NotificationManager mNotificationManager;
    boolean cancelled;
    int progress;    
	/**
	 * Each element is a Map with "thumbnailUrl", "clientPath" and "id" String values, taken from
	 * the "restoreMap" intent extra.
	 */
	private  ArrayList restoreMap;
	/**
	 * Denominator for the percent in fileDownloadHandler; it is only reassigned when the extra is
	 * non-null.
	 */
	int restoreMapSize;
	
	private Handler updateProgressHandler = null;
	
	
	/**
	 * Items are processed in list order, with j as the 1-based position. Status 200 goes on
	 * silently, 100 and 300 each post MSG_DOWNLOAD_FILE_COMPLETE and bump photoRestoreCounts, and
	 * any other status posts -1 and ends the run.
	 */
	final void photoFileDownload(){
		SyncSettings.getSessionKey();
		int j = 0;
		Iterator it = restoreMap.iterator();
		while (it.hasNext()) { 
	        Map m = (Map) it.next();
	        j++;
	        int httpStatus = -1;
	        String thumbnailUrl = (String)m.get("thumbnailUrl");
	        String clientPath = (String)m.get("clientPath");
	        String id = (String)m.get("id");
	        // The shared cancel flag is checked before each item and reset along with the counter,
	        // so a later run starts from zero.
	        if (PhotoFileList.isCancelDownload) {
				PhotoFileList.isCancelDownload = false;
				PhotoFileList.photoRestoreCounts = 0;
				mPhotoFileDownloadTask.cancel(true);
				break;
			}
	        // With no network or no storage path, httpStatus stays -1, so the loop ends at the
	        // first item and sends -1 there. The toast is shown from the main thread.
	        if(NetworkTool.isConnect(getApplicationContext())) {
				if (PhotoFileList.getSDPath()!=null) {
					httpStatus = HttpDownloadImage.httpClientDownload(thumbnailUrl, clientPath);
				}else{
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							MyToast.makeText(getApplicationContext(), R.string.external_storage_error, Toast.LENGTH_SHORT).show();
						}
					});
					httpStatus = -1;
				}
			} else {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						MyToast.makeText(getApplicationContext(), R.string.current_no_network, Toast.LENGTH_SHORT).show();
					}
				});
				httpStatus = -1;
			}
	        GlobalTool.printLog("service httpStatus == "+httpStatus);
	        if (httpStatus == 200) { 
				continue;
			}
	        else if (httpStatus == 100) {
				GlobalTool.printLog("httpStatus == 100");
				
		        Message message = new Message();
				message.what = MSG_DOWNLOAD_FILE_COMPLETE;
				// The handler turns this index into a percent, so item 3 of 10 is reported as 30.
				message.obj = j;
				fileDownloadHandler.sendMessage(message);
	        	PhotoFileList.photoRestoreCounts++;
	        	continue;
			}
	        else if(httpStatus == 300){
	        	GlobalTool.printLog("httpStatus == 300");
				
		        Message message = new Message();
				message.what = MSG_DOWNLOAD_FILE_COMPLETE;
				message.obj = j;
				fileDownloadHandler.sendMessage(message);
	        	PhotoFileList.photoRestoreCounts++;
	        	continue;
			}
	        else {
	        	fileDownloadHandler.sendEmptyMessage(-1);
	        	break;
			}
		}
	}
	
	private static final int MSG_DOWNLOAD_FILE_COMPLETE = 0x51;
	/**
	 * Created on the thread that builds the service, so messages from the background task run
	 * there. Every message, including -1, first records the sync time and sends the broadcast
	 * before the switch.
	 */
	private Handler fileDownloadHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			GlobalTool.getSynchronizationTime(mContext ,"photo_Recent_sy_time");// 更新同步状态
			Intent intent = new Intent("com.mivaro.cloudstorage");
			sendBroadcast(intent);
			switch (msg.what) {
				case -1:
					if (listener!=null) {
						GlobalTool.printLog("receive the file download percent");
						// The failure is passed to the listener as -1 and its dialog is dismissed.
						// The service stops whether or not a listener is set.
						mPhotoFileDownloadTask.cancel(true);
						listener.getProgress(-1);
						listener.dismissProgressDialog();
					}
					stopSelf();
					break;
			    case MSG_DOWNLOAD_FILE_COMPLETE:
			    	GlobalTool.printLog("receive the MSG_DOWNLOAD_FILE_COMPLETE message");
			    	if (restoreMapSize > 0) {
			    		int index = (Integer) msg.obj;	
			    		// Integer division: index 3 of 8 gives 300/8 = 37, and the last item
			    		// always gives 100.
			    		int percent = (index*100)/restoreMapSize;
						if (listener!=null) {
							GlobalTool.printLog("receive the file download percent");
							listener.getProgress(percent);
						}
					}else {
						GlobalTool.printLog("restoreMapSize is less than zero");
					}
					break;
				case 0:
					MyToast.makeText(getApplicationContext(), "文件下载完成", Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};
	  
	private static final int NOTIFY_ID = 0;

	/**
	 * Only doInBackground does work. The Context constructor builds and shows a 0–100 progress
	 * dialog, but onStart uses the no-argument constructor, so no dialog appears.
	 */
	class PhotoFileDownloadTask extends AsyncTask<String, Integer, String> {
		
		ProgressDialog proDialog;
		//初始化ProgressDialog
		public PhotoFileDownloadTask(Context context) {
			//实例化 ProgressDialog的构造器
			proDialog = new ProgressDialog(context, 0);
			//添加cancel按钮
			proDialog.setButton("cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();

				}

			});
			//添加cancel监听
			proDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					

				}
			});
			//设置是否可以按返回键取消
			proDialog.setCancelable(true);
			//设置最大进度
			proDialog.setMax(100);
			//设置进度条显示风格：水平进度条
			proDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			proDialog.show();
		}
		
		public PhotoFileDownloadTask() {
		
		}
		
		
		@Override
		protected void onProgressUpdate(Integer... values) {

			
		}

		@Override
		protected void onPostExecute(String result) {

			
		}

		@Override
		protected void onPreExecute() {

		}
		
		@Override
		protected String doInBackground(String... params) {
			try {
				photoFileDownload();
			} catch (Exception e) {
				// Index 2 of the current stack names a calling frame, whose file and line are
				// logged; the exception is not rethrown, and the task returns null.
				GlobalTool.printLog(" ExceptionFileName : " + Thread.currentThread().getStackTrace()[2].getFileName());
				GlobalTool.printLog(" ExceptionLineNum : " + Thread.currentThread().getStackTrace()[2].getLineNumber());
			}
			return null;
		}
	}

	
	/**
	 * Receives percents from 0 to 100, or -1 when a download fails, and is asked to close its
	 * dialog on failure.
	 */
	public static interface TransportProgressProcess {
		public void getProgress(int progress);
		public void dismissProgressDialog();
	}
	
	/**
	 * Static, so it must be set before the service starts to hear about that run; while it is
	 * null, progress is only logged.
	 */
	static TransportProgressProcess listener;
	
	
	public static void setTransportProgressProcessListener(
			TransportProgressProcess progressListener) {
		listener = progressListener;
	}
	
	
    /**
     * Needs mNotificationManager from onCreate. Posts an ongoing notification under NOTIFY_ID
     * whose custom view holds the progress bar; tapping it opens MainPhotoRestoreActivity.
     */
    private void setUpNotification() {
    	    	
		int icon = R.drawable.ic_launcher;
    	CharSequence tickerText = "开始下载";
    	long when = System.currentTimeMillis();
    	mNotification = new Notification(icon, tickerText, when);
    	mNotification.flags = Notification.FLAG_ONGOING_EVENT;
    	// The progress bar that the handler moves.
    	mNotification.contentView = new RemoteViews(getPackageName(), R.layout.layout_alert_dialog);
    	
    	Intent intent = new Intent(this, MainPhotoRestoreActivity.class);
    	PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
    	        intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	mNotification.contentIntent = contentIntent;
    	mNotificationManager.notify(NOTIFY_ID, mNotification);
    	
    }
    
    /**
     * what 0 removes the notification. what 1 carries a percent in arg1: below 100 it moves the
     * bar; at 100 it replaces the view with an auto-cancel "done" entry whose intent carries
     * completed=yes, and stops the service.
     */
    private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mNotificationManager.cancel(NOTIFY_ID);
				break;
			case 1:
				int percent = msg.arg1;
				if (percent < 100) {
					mNotification.contentView.setProgressBar(R.id.progress,
							100, percent, false);
				} else {
					mNotification.flags = Notification.FLAG_AUTO_CANCEL;
					mNotification.contentView = null;
					Intent intent = new Intent(mContext,
							MainPhotoRestoreActivity.class);
					intent.putExtra("completed", "yes");
					PendingIntent contentIntent = PendingIntent.getActivity(
							mContext, 0, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					mNotification.setLatestEventInfo(mContext, "下载完成",
							"文件已下载完毕", contentIntent);
					stopSelf();
				}
				mNotificationManager.notify(NOTIFY_ID, mNotification);
				break;
			}
		}
	};
    
	
	// Advances the progress by 5 every 500 ms until it reaches 100 or is cancelled
	void startDownload() {
		cancelled = false;
		int i = 0;
		// Twenty steps of 5 reach 100 after about ten seconds. If the sleep is interrupted, the
		// same value is sent again without advancing.
		while (!cancelled && i < 100) {
			try {
				Thread.sleep(500);
				i += 5;
			} catch (InterruptedException e) {
				GlobalTool.printLog(" ExceptionFileName : " + Thread.currentThread().getStackTrace()[2].getFileName());
				GlobalTool.printLog(" ExceptionLineNum : " + Thread.currentThread().getStackTrace()[2].getLineNumber());
			}
			Message m = handler.obtainMessage();
			m.what = 1;
			m.arg1 = i;
			handler.sendMessage(m);
			progress = i;
		}
		// Removal is requested only when the flag, rather than reaching 100, ended the loop.
		if (cancelled) {
			Message m = handler.obtainMessage();
			m.what = 0;
			handler.sendMessage(m);
		}
	}
	

	private DownloadBinder binder = new DownloadBinder();

	/**
	 * Lets a bound client drive the notification run. start resets progress, posts the
	 * notification and launches startDownload; cancel sets the flag that the loop checks each
	 * step.
	 */
	public class DownloadBinder extends Binder {
		public void cancel() {
			cancelled = true;
		}

		public int getProgress() {
			return progress;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public void start() {
			progress = 0;
			setUpNotification();
			new Thread(new Runnable() {
				public void run() {
					startDownload();
				}
			}).start();
		}

	}
	
	@Override
	public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        GlobalTool.printLog("mPhotoDownloadService onCreate");
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);  
    }

    @Override
    public void onDestroy() {
    	// Setting the flag makes a running startDownload loop exit and request removal of the
    	// notification.
    	cancelled = true;
        super.onDestroy();
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		restoreMap = new ArrayList();
		if (intent != null) {			
			//get the restore
			restoreMap = (ArrayList) intent.getSerializableExtra("restoreMap");
			if (restoreMap != null) {
				restoreMapSize = restoreMap.size();
			}
			// The task starts only when the list is non-empty. The first element of the optional
			// "progressHandler" extra is kept as updateProgressHandler.
			if (restoreMapSize <= 0) {
				GlobalTool.printLog("restoreMapSize is less than zero");
			}else {
				ArrayList progressList = (ArrayList) intent.getSerializableExtra("progressHandler");
				if(progressList != null && progressList.size() > 0){
					updateProgressHandler = (Handler)progressList.get(0);
				}
				mPhotoFileDownloadTask = new PhotoFileDownloadTask();
				mPhotoFileDownloadTask.execute();
			}
		}
	}

}
