/*
 * Builds the upload queue for SMS or call log backup on a worker thread and reports the result
 * through the service handlers. Task 3002 loads unsynced messages and 3004 loads the messages
 * named in mids, both through MessageLoader. Both check that syncItems and backupItems are the
 * same size before calling mergeRecords. Tasks 1000 and 1002 load call logs through CallLogSync
 * and build items with buildCallLogItems. Results are sent as handler codes, with arg1 holding the
 * item count where one is sent; other task types do nothing.
 */
package com.sn.cloudsync.sync;

import android.content.Context;
import android.os.Message;

import com.sn.cloudsync.common.DebugLog;
import com.sn.cloudsync.common.SmsMessage;
import com.sn.cloudsync.dedup.SmsSyncHelper;
import com.sn.cloudsync.service.CallLogSyncService;
import com.sn.cloudsync.service.MessageSyncService;
import com.sn.cloudsync.storage.CallLogSyncManager;
import com.sn.cloudsync.storage.SmsSyncManager;
import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.ModifySharedPreference;

public class PackageThread extends Thread{

	private Context context;
	private CallLogSync callLogLoader;
	private CallLogSyncService.CallLogServiceHandler callLogHandler;
	private MessageLoader loader;
	private MessageSyncService.MessageServiceHandler messageHandler;
	private int taskType = 0;
	private  String mids = null;       //按id备份短信时使用的系统中的id   
    
	public PackageThread(Context context, MessageSyncService.MessageServiceHandler
			smshandler, CallLogSyncService.CallLogServiceHandler callloghandler, int taskType, String mids){
		this.context = context;
		this.messageHandler = smshandler;
		this.callLogHandler = callloghandler;
		this.taskType = taskType;
		this.mids = mids ;
	}
	
	 @Override
	 public synchronized void run(){		 
		 int i=0;
		long mtrBeginTime = System.currentTimeMillis();
		
		if(3002 == taskType){
			 loader = new MessageLoader(context);
			loader.loadMessages(context, 4003, null); 	
				DebugLog.debug("---PackageThread------" + SmsSyncManager.syncItems.size() + "----" + SmsSyncManager.backupItems.size());			
				for(i=0; i<SmsSyncManager.syncItems.size(); i++){
					DebugLog.debug("---PackageThread---mMessage_Body =" + ((SmsMessage)SmsSyncManager.syncItems.get(i)).body);	
			}
			for(i=0; i<SmsSyncManager.backupItems.size(); i++){
				DebugLog.debug("---PackageThread---mLUidList = " +((String)SmsSyncManager.backupItems.get(i)));	
			}
			
			// In task 3002 a size mismatch sends 2002 but does not stop the run, so mergeRecords
			// still runs and a 7001 or 2001 follows.
			if((SmsSyncManager.syncItems.size())!= SmsSyncManager.backupItems.size()){
				GlobalTool.printLog("compare size == " + SmsSyncManager.syncItems.size()
						+ " : " + SmsSyncManager.backupItems.size());
				messageHandler.sendEmptyMessage(2002);
			}
			
			// The returned count is not used here; only whether pendingIds is empty decides which
			// message is sent.
			loader.mergeRecords(SmsSyncManager.syncItems);
			if(SmsSyncManager.pendingIds.size() == 0){
				messageHandler.sendEmptyMessage(7001);
			}else{
				messageHandler.sendEmptyMessage(2001);
			}				
			DebugLog.debug("------短信耗时 = " + (System.currentTimeMillis() - mtrBeginTime));					
		}else if(3004 == taskType){
			 loader = new MessageLoader(context);
			loader.loadMessages(context, 4001, mids);
			DebugLog.debug("---PackageThread------" + SmsSyncManager.syncItems.size() + "----" + SmsSyncManager.backupItems.size());			
			
			for(i=0; i<SmsSyncManager.syncItems.size(); i++){
				DebugLog.debug("---PackageThread---mMessage_Body =" + ((SmsMessage)SmsSyncManager.syncItems.get(i)).body);	
			}
			for(i=0; i<SmsSyncManager.backupItems.size(); i++){
				DebugLog.debug("---PackageThread---mLUidList = " +((String)SmsSyncManager.backupItems.get(i)));	
			}
			
			if((SmsSyncManager.syncItems.size())!= SmsSyncManager.backupItems.size()){
				GlobalTool.printLog("1compare size == " + SmsSyncManager.syncItems.size()
						+ " : " + SmsSyncManager.backupItems.size());
				// The is_real_not_match preference alternates across runs. The first mismatch sets
				// it and tries handleDbChange, the next consecutive mismatch clears it and sends
				// 2002, and a matching run clears it. So handleDbChange runs on at most every
				// second consecutive mismatch.
				boolean v_real_not_match = ModifySharedPreference.getPreferencesBooleanValue(context, "global", "is_real_not_match", false);
				if(!v_real_not_match){
					ModifySharedPreference.commitBooleanSharedPreferences(context, "global", "is_real_not_match", true);
					long current_time = System.currentTimeMillis();
					boolean isFinish =  SmsSyncHelper.handleDbChange(context,current_time);
					
					GlobalTool.printLog("isFinish == " + isFinish);
					
					// When the update reports completion, 8001 is sent and the run stops before
					// merging; if it reports false, the run goes on to merge the mismatched lists.
					if(isFinish){
						GlobalTool.printLog("update database complete, re backup message");
						messageHandler.sendEmptyMessage(8001);
						return;
					}
				}else{
					ModifySharedPreference.commitBooleanSharedPreferences(context, "global", "is_real_not_match", false);
					messageHandler.sendEmptyMessage(2002);
				}
			}else{
				boolean v_real_not_match = ModifySharedPreference.getPreferencesBooleanValue(context, "global", "is_real_not_match", false);
				if(v_real_not_match){
					ModifySharedPreference.commitBooleanSharedPreferences(context, "global", "is_real_not_match", false);
				}
			}
			// The count mergeRecords returns is passed to the handler in arg1.
			int sms_num = loader.mergeRecords(SmsSyncManager.syncItems);
			if(SmsSyncManager.pendingIds.size() == 0){
				messageHandler.sendEmptyMessage(7001);
			}else{
				Message msg = new Message();
				msg.arg1 = sms_num;
				msg.what = 2001;
				messageHandler.sendMessage(msg);
			}
			DebugLog.debug("------短信耗时 = " + (System.currentTimeMillis() - mtrBeginTime));
		}else if (1000 == taskType
				|| 1002 == taskType) {
			callLogLoader = new CallLogSync(context);
			if(1000 == taskType){
				callLogLoader.loadLocalCallLogs(context, 1000);
			}else if(1002 == taskType){
				callLogLoader.loadLocalCallLogs(context, 1002);
			}
			DebugLog.debug("------------" + CallLogSyncManager.serviceModels.size() + "-----" + CallLogSyncManager.tempList.size());
			for(i=0; i<CallLogSyncManager.tempList.size(); i++){
				DebugLog.debug("---PackageThread---mLUidList = " +((String)CallLogSyncManager.tempList.get(i)));	
			}
									
			
			// Unlike the SMS tasks, a call log mismatch sends 2002 and ends the run without
			// building items.
			if(CallLogSyncManager.serviceModels.size() != CallLogSyncManager.tempList.size()){
				callLogHandler.sendEmptyMessage(2002);
				return ;
			}
			
			int mCount = callLogLoader.buildCallLogItems(CallLogSyncManager.serviceModels);
			
			// The choice between 7001 and 2001 depends on recoverModels, not on mCount.
			if(CallLogSyncManager.recoverModels.size() == 0){
				callLogHandler.sendEmptyMessage(7001);
			}else{
				Message msg = new Message();
				msg.arg1 = mCount;
				msg.what = 2001;
				callLogHandler.sendMessage(msg);
			}
			DebugLog.debug("------通话记录耗时 = "
					+ (System.currentTimeMillis() - mtrBeginTime));
		}
}
}
