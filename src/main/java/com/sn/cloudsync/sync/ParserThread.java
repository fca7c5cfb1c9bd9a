/*
 * Reads contact vCards on a worker thread and copies each record's luid onto the already loaded
 * contact with the same id, then reports how many matched. idMap maps an id to an index in
 * ContactStorage.getModelList(), which must be filled before the thread starts. Task type 2001
 * reports 2001 after reading and 2002 after a cancel or exception; any other type uses 4001 and
 * 4002. The reader is closed in every case.
 */
package com.sn.cloudsync.sync;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.sn.cloudsync.common.ContactItem;
import com.sn.cloudsync.common.DebugLog;
import com.sn.cloudsync.service.ContactSyncService;
import com.sn.cloudsync.storage.ContactStorage;
import com.sn.cloudsync.storage.ContactStorageHandler;
import com.sn.cloudsync.sync.vcard.VcardReader;
import com.sn.cloudsync.sync.vcard.VcardType;
import com.sn.cloudsync.tools.GlobalTool;

import java.util.HashMap;

public class ParserThread extends Thread {

	private Context context;

	private String syncKey;
	private String[] columns;
	private ContactStorageHandler handler = null;
	
	private HashMap idMap;
	
	private int taskType = 0;
	
	private int count = 0;

	
	public ParserThread(Context context, String syncKey, String[] columns,
			ContactStorageHandler handler, HashMap idMap, int taskType) {
		this.syncKey = syncKey;
		this.columns = columns;
		this.context = context;
		this.handler = handler;
		this.idMap = idMap;
		this.taskType = taskType;
	}

	@Override
	public synchronized void run() {
			long time = System.currentTimeMillis();
			VcardReader myVCard = null;
			try {
				myVCard = new VcardReader(context, VcardType.CONTACT);
				// A failed init still sends the reading code, but as an empty message, so arg1 is
				// 0.
				if (!myVCard.init(syncKey, columns)) {
					if(2001 == taskType){
						handler.sendEmptyMessage(2001);
					}else{
						handler.sendEmptyMessage(4001);
					}
					return;
				}
				while (!myVCard.isEnd()) {					
					// The cancel flag is checked once per record; on cancel, the shared model list
					// is cleared along with any luids copied so far.
					if (ContactSyncService.isSyncCancel) {
						ContactStorage.getModelList().clear();
						DebugLog.warn("sync contact is cancel");
						break;
					}
					ContactItem mservicemodel = new ContactItem();
					mservicemodel.phoneNumber = myVCard.readLuid();
					DebugLog.debug("model.luid = " +  mservicemodel.phoneNumber);
					if(TextUtils.isEmpty(mservicemodel.phoneNumber)){
					}
					mservicemodel.address = myVCard.readId();
					if(null != ContactStorage.getModelList() && 0 != ContactStorage.getModelList().size()){
						if (idMap.containsKey(mservicemodel.address)) {
							// The stored index must be valid for the model list. The matched
							// model's phoneNumber is overwritten with the luid read, and count
							// grows by one per match, so a repeated id from the reader counts
							// twice.
							int index = (Integer)idMap.get(mservicemodel.address);
							ContactItem model = (ContactItem) ContactStorage.getModelList().get(index);
							model.phoneNumber = mservicemodel.phoneNumber;
							count++;
							DebugLog.debug("ParserThread.java found equals id ="
									+ model.address);
						} else {
							DebugLog.debug("ParserThread.java is not found equals id ="
									+ mservicemodel.address);
						}
					} else {
						DebugLog.warn("ParserThread.java mVcardModelList is null exception");
					}
				}
				DebugLog.warn("parserThread  run time = " + (System.currentTimeMillis() - time));
				// The flag is read again here, so a cancel set after the loop's last check also
				// reports 2002 or 4002.
				if(!ContactSyncService.isSyncCancel){
					if(2001 == taskType){
						Message msg = new Message();
						msg.arg1 = count;
						msg.what = 2001;
						handler.sendMessage(msg);
						DebugLog.debug("count =" + count);
					}else{
						Message msg = new Message();
						msg.arg1 = count;
						msg.what = 4001;
						handler.sendMessage(msg);
					}
				}else{
					if(2001 == taskType){
						handler.sendEmptyMessage(2002);
					}else{
						handler.sendEmptyMessage(4002);
					}
				}
				
			} catch (Exception e) {
				GlobalTool.printLog(" ExceptionFileName : " + Thread.currentThread().getStackTrace()[2].getFileName());
				GlobalTool.printLog(" ExceptionLineNum : " + Thread.currentThread().getStackTrace()[2].getLineNumber());
				// Any exception, whether from init, the reader or a bad index, reports 2002 or
				// 4002 without a count.
				if(2001 == taskType){
					handler.sendEmptyMessage(2002);
				}else{
					handler.sendEmptyMessage(4002);
				}
				interrupted();
			} finally {
				if (myVCard != null) {
					myVCard.close();
				}
			}			

	}
}
