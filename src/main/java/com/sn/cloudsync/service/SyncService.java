/*
 * Keeps three content observers alive for the life of the service and ties their registration to
 * onCreate and onDestroy.
 */
package com.sn.cloudsync.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.sn.cloudsync.common.SmsContract;
import com.sn.database.observer.CloudSyncObserver;
import com.sn.database.observer.ListenerSyncObserver;
import com.sn.database.observer.SilentSyncObserver;

/**
 * Background service started at launch and at boot. While it runs, the observers record the
 * phone's SMS, call-log and contact changes in the sync tables; at its start they catch up.
 */
public class SyncService extends Service {
	private ListenerSyncObserver smsObserver;
	private CloudSyncObserver callLogObserver;
	private SilentSyncObserver contactObserver;

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, on the main thread, so the observers' delay handlers use its Looper.
		Handler handler = new Handler();
		smsObserver = new ListenerSyncObserver(this, handler);
		callLogObserver = new CloudSyncObserver(this, handler);
		contactObserver = new SilentSyncObserver(this, handler);
		ContentResolver resolver = getContentResolver();
		// With notifyForDescendants true, a change to any uri under these roots, such as a single
		// message or contact, also reaches the observer.
		resolver.registerContentObserver(SmsContract.CONTENT_URI, true, smsObserver);
		resolver.registerContentObserver(CallLog.Calls.CONTENT_URI, true, callLogObserver);
		resolver.registerContentObserver(ContactsContract.AUTHORITY_URI, true, contactObserver);
		// What changed while no observer ran (before the install, or while this service was down)
		// enters the sync tables as a change would.
		smsObserver.onChange(false);
		callLogObserver.onChange(false);
		contactObserver.onChange(false);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		ContentResolver resolver = getContentResolver();
		// Unregistering here stops the resolver from calling observers whose service is gone; each
		// register in onCreate has its match here.
		resolver.unregisterContentObserver(smsObserver);
		resolver.unregisterContentObserver(callLogObserver);
		resolver.unregisterContentObserver(contactObserver);
		super.onDestroy();
	}
}
