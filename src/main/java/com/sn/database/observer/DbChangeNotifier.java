package com.sn.database.observer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sn.cloudsync.common.DebugLog;

/**
 * One process-wide instance is created at class load. It runs on the main Looper, whichever thread
 * loads the class.
 */
public class DbChangeNotifier extends Handler {
	public static DbChangeNotifier instance = new DbChangeNotifier();
	private OnDbChangeListener listener;
	private boolean enabled = false;

	private DbChangeNotifier() {
		super(Looper.getMainLooper());
	}

	public static DbChangeNotifier getInstance() {
		return instance;
	}

	public void setListener(OnDbChangeListener listener) {
		this.listener = listener;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}


	@Override
	public void dispatchMessage(Message msg) {
		// Runs the listener after normal handling for every message it receives. Nothing happens
		// until setEnabled(true) is called and a listener is set.
		super.dispatchMessage(msg);
		if (this.listener != null && enabled) {
			DebugLog.warn("OnDBChangeSuccessfulListener running");
			this.listener.onDbChanged();
		}
	}
}
