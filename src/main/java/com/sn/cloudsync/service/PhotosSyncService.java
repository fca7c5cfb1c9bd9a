/*
 * Drives a photo backup in hops. A start intent opens a SyncEngine session; message 4 starts
 * BackupThread to hash the chosen photos; PhotoServiceHandler's 2001 sends those hashes; message
 * 32 counts the accepted photos and passes the upload on to PhotoFileUploadService. State passes
 * between hops through the fields syncEngine, commandtype and backupMap and the static
 * isSyncCancel, which each hop checks before doing more.
 */
package com.sn.cloudsync.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.http.SyncEngine;
import com.sn.cloudsync.http.SyncEngineManager;
import com.sn.cloudsync.screen.DoingServiceActivity;
import com.sn.cloudsync.storage.FileHashCollector;
import com.sn.cloudsync.sync.BackupThread;
import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.MyToast;
import com.sn.cloudsync.tools.PhotoFileList;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Backs up the chosen photos (sync_command 4000, the photos under "backupMap"): their SHA-1 hashes
 * go to the server through PictureSync, then PhotoFileUploadService uploads the files the server
 * accepted. 5001 cancels; a start without a command only makes the instance the backup screen
 * listens to. Progress goes to the optional TransportProgressProcess listener: 0 at session start,
 * 1 when the server took the session, 2 when the hashes are made, 3 and 4 at the end, -1 on
 * failure. It is never stopped, so the screen's listener stays on the one instance.
 */
public class PhotosSyncService extends Service {

	/**
	 * Static, so the cancel from a later start reaches the running backup's callbacks.
	 */
	static boolean isSyncCancel = false;

	/**
	 * Set in onCreate, so it points at the one created instance; it stays null before the service
	 * is created.
	 */
	public static PhotosSyncService mPhotosSyncService;
	/**
	 * Created by each 4000 start with a session id, and used by getPhotoSuccessful and message 32
	 * of that run.
	 */
	SyncEngine syncEngine = null;
	int commandtype;
	/**
	 * The chosen photos from the intent; they are passed both to BackupThread for hashing and to
	 * PhotoFileUploadService for the upload.
	 */
	private ArrayList backupMap;
	/**
	 * Made in onCreate, so it exists before any message 4 hands it to BackupThread.
	 */
	private PhotoServiceHandler mPhotoServiceHandler;
	TransportProgressProcess listener;

	public static PhotosSyncService getServiceInstance() {
		return mPhotosSyncService;
	}

	/**
	 * Cancelling also sets the running flag back to true so a new task can start.
	 */
	public static void setSyncCancel(boolean syncCancel) {
		isSyncCancel = syncCancel;
		if (syncCancel) {
			DoingServiceActivity.getInstance().setRunning(true);
		}
	}

	public interface TransportProgressProcess {
		public void getProgress(int i);
	}

	public void setTransportProgressProcessListener(TransportProgressProcess listener) {
		this.listener = listener;
	}

	/**
	 * With no listener, the steps are dropped and the backup still runs.
	 */
	private void progress(int step) {
		if (listener != null) {
			listener.getProgress(step);
		}
	}

	/**
	 * Receives the SyncEngine's messages.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			// The server took the session: the chosen photos are hashed on a thread.
			case 4:
				progress(1);
				if (!isSyncCancel) {
					// clearFileLists is called here and again at message 32, bracketing one run's
					// use of FileHashCollector.
					FileHashCollector.clearFileLists();
					new BackupThread(PhotosSyncService.this, mPhotoServiceHandler, commandtype, backupMap).start();
				}
				break;
			// The server answered the hashes.
			case 32:
				if (!isSyncCancel) {
					uploadPhotos(syncEngine.getBackupLUIDMap());
				}
				// This runs even when cancelled, so a cancelled run still ends with the collector
				// emptied.
				FileHashCollector.clearFileLists();
				break;
			case 19:
			case 20:
			case 21:
				// Network errors report -1 before the optional toast; unlike the contacts service,
				// nothing is cleared here.
				progress(-1);
				if (SyncSettings.isReportNetworkErrors()) {
					MyToast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
				}
				break;
			case 70:
				progress(-1);
				break;
			// The session ran out: the screen sends the user to log in.
			case 69:
				progress(-1);
				sendBroadcast(new Intent("TIMEOUT_CATION"));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Messages of BackupThread: 2001 the hashes are in FileHashCollector.resultList, 2002 none
	 * could be made.
	 */
	public class PhotoServiceHandler extends Handler {

		@Override
		public void dispatchMessage(Message msg) {
			if (2001 == msg.what) {
				progress(2);
				// resultList is read only after BackupThread's 2001 arrives, so it holds this
				// run's hashes.
				getPhotoSuccessful((ArrayList) FileHashCollector.resultList);
			}
			if (2002 == msg.what) {
				progress(-1);
				MyToast.makeText(getApplicationContext(), R.string.no_item_to_backup, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Sends the hashes to the server; its answer comes back as message 32.
	 */
	public void getPhotoSuccessful(ArrayList items) {
		if (isSyncCancel) {
			return;
		}
		try {
			// Any exception from the engine ends the run with -1 and a log line; no toast is
			// shown.
			syncEngine.setAllCommands(items);
			syncEngine.syncData(false, null, false);
		} catch (Exception e) {
			GlobalTool.printLogE(e.toString());
			progress(-1);
		}
	}

	/**
	 * Counts the photos the server accepted (status "200") and hands its answer and the chosen
	 * photos to PhotoFileUploadService, which uploads the accepted ones.
	 */
	private void uploadPhotos(HashMap completeBackup) {
		int accepted = 0;
		if (completeBackup != null) {
			for (Object status : completeBackup.values()) {
				// Each value is a String[] whose first element is the status: {"200"} counts as
				// accepted and any other code does not.
				if ("200".equals(((String[]) status)[0])) {
					accepted++;
				}
			}
			// The upload is handed on only when the server answered with a map; a null map still
			// reports 3 and 4, with a count of 0.
			Intent intent = new Intent(this, PhotoFileUploadService.class);
			intent.putExtra("completeBackup", completeBackup);
			intent.putExtra("backupMap", backupMap);
			startService(intent);
		}
		// Written even when the count is 0, so the screen never shows an earlier run's number.
		PhotoFileList.localBackupPhotos = accepted;
		progress(3);
		progress(4);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mPhotosSyncService = this;
		mPhotoServiceHandler = new PhotoServiceHandler();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (intent == null) {
			return;
		}
		int command = intent.getIntExtra("sync_command", -1);
		if (5001 == command) {
			// A current session is marked cancelled, so the engine sends nothing more for it.
			setSyncCancel(true);
			if (!TextUtils.isEmpty(SyncEngineManager.getInstance().getSessionId())) {
				SyncEngineManager.getInstance().setCanceledSessionId();
			}
		} else if (4000 == command) {
			// Cleared before the session opens, so an earlier cancel does not suppress this run's
			// callbacks.
			setSyncCancel(false);
			commandtype = command;
			backupMap = (ArrayList) intent.getSerializableExtra("backupMap");
			String sessionId = intent.getStringExtra("session_id");
			// Without a session id, backupMap and commandtype are stored but no engine is made and
			// no progress is sent.
			if (!TextUtils.isEmpty(sessionId)) {
				progress(0);
				syncEngine = new SyncEngine(getApplicationContext(), mHandler, 104);
				// 203 backs up the items sent, as the other backups do.
				syncEngine.initialSync(203, sessionId);
			}
		}
	}
}
