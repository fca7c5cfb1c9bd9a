/*
 * Runs one stage of an SMS or call-log restore on its own thread, chosen by kind (3005 SMS, 1001
 * call log) and stage (9000 first, 9001 second). In the first stage the manager turns the items
 * list into its static resultMap, and CallDeduplicator then thins that map. In the second stage
 * the SMS path applies the restoreMap passed in. The call-log path applies
 * CallLogSyncManager.resultMap as an earlier first-stage run left it, so for call logs the stages
 * must run in that order.
 */
package com.sn.cloudsync.sync;

import android.content.Context;

import com.sn.cloudsync.common.DebugLog;
import com.sn.cloudsync.dedup.CallDeduplicator;
import com.sn.cloudsync.service.CallLogSyncService.CallLogServiceHandler;
import com.sn.cloudsync.service.MessageSyncService.MessageServiceHandler;
import com.sn.cloudsync.storage.CallLogSyncManager;
import com.sn.cloudsync.storage.SmsSyncManager;

import java.util.ArrayList;
import java.util.HashMap;

public class CallLogSyncThread extends Thread {

	private Context context;
	private SmsSyncManager smsSyncManager;
	private CallLogSyncManager callLogSyncManager;
	private ArrayList items;
	private CallLogServiceHandler callLogHandler;
	private MessageServiceHandler messageHandler;
	private HashMap restoreMap;
	private int taskType;
	private int stage;
	private int kind;

	public CallLogSyncThread(Context context, int taskType, MessageServiceHandler messageHandler, CallLogServiceHandler callLogHandler, ArrayList items, HashMap restoreMap,
			int stage, int kind) {
		super();
		this.taskType = taskType;
		this.context = context;
		this.messageHandler = messageHandler;
		this.callLogHandler = callLogHandler;
		this.items = items;
		this.restoreMap = restoreMap;
		this.stage = stage;
		this.kind = kind;
	}

	@Override
	public synchronized void run() {
		long start = System.currentTimeMillis();
		// The SMS manager is built for every kind, while the call-log manager is built only when
		// kind is 1001; any other kind does nothing but log the time.
		smsSyncManager = new SmsSyncManager(context);
		// kind: 3005 = SMS, 1001 = call log; stage: 9000 = first stage, 9001 = second stage
		if (3005 == kind) {
			if (9000 == stage) {
				smsSyncManager.resolveServiceList(items);
				// Deduplication is skipped when the first stage resolved nothing into the static
				// map.
				if (!SmsSyncManager.resultMap.isEmpty()) {
					CallDeduplicator.removeDuplicates(context, SmsSyncManager.resultMap, taskType, messageHandler);
				}
			}
			if (9001 == stage) {
				// The SMS second stage uses the constructor's restoreMap, not
				// SmsSyncManager.resultMap.
				smsSyncManager.applyHashmap(context, restoreMap, messageHandler);
			}
		} else if (1001 == kind) {
			callLogSyncManager = new CallLogSyncManager(context, callLogHandler);
			if (9000 == stage) {
				callLogSyncManager.getDataFromService(items);
				if (!CallLogSyncManager.resultMap.isEmpty()) {
					DebugLog.debug("---------------- before Double------" + CallLogSyncManager.resultMap.size());
					CallDeduplicator.removeDuplicates(context, CallLogSyncManager.resultMap, taskType, callLogHandler);
					DebugLog.debug("---------------- after Double------" + CallLogSyncManager.resultMap.size());
				}
			}
			if (9001 == stage) {
				DebugLog.debug("---------------- RESTORE_MODEL_SECOND_STAGE------");
				// This reads the static map filled by a previous first-stage run; if none ran, it
				// holds whatever state that class keeps.
				callLogSyncManager.applyRestoredData(context, CallLogSyncManager.resultMap, callLogHandler);
			}
		}
		long end = System.currentTimeMillis();
		DebugLog.debug("------备份短信的耗时 = " + (end - start));
	}
}
