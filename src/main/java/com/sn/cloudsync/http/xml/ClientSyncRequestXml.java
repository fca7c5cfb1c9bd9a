/*
 * Builds client SyncML request messages and returns them as UTF-8 bytes, or null when no message
 * should go out. getCommandList runs first. It builds Status replies to the server's commands,
 * then adds a Sync of contact changes, a recovery Alert or a recovery Map. assembledSyncML then
 * builds a header, a leading Alert (initial message) or SyncHdr Status, and a body holding that
 * list, and serializes them with JibxTool. State carries between calls: setSyncStatusList hands
 * over items that the next getCommandList replies to. That call also sets a recovery flag which
 * isCancelThisSync later reads and resets.
 */
package com.sn.cloudsync.http.xml;

import android.content.Context;
import android.text.TextUtils;

import com.sn.cloudsync.common.ContactItem;
import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.http.SyncEngineManager;
import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.JibxTool;
import com.sn.cloudsync.tools.SyncDataChanger;
import com.mivaro.thirdClass.core.AbstractCommand;
import com.mivaro.thirdClass.core.Add;
import com.mivaro.thirdClass.core.Alert;
import com.mivaro.thirdClass.core.Anchor;
import com.mivaro.thirdClass.core.CmdID;
import com.mivaro.thirdClass.core.ComplexData;
import com.mivaro.thirdClass.core.Cred;
import com.mivaro.thirdClass.core.Data;
import com.mivaro.thirdClass.core.Delete;
import com.mivaro.thirdClass.core.Item;
import com.mivaro.thirdClass.core.Meta;
import com.mivaro.thirdClass.core.Replace;
import com.mivaro.thirdClass.core.RepresentationException;
import com.mivaro.thirdClass.core.SessionID;
import com.mivaro.thirdClass.core.Source;
import com.mivaro.thirdClass.core.SourceRef;
import com.mivaro.thirdClass.core.Status;
import com.mivaro.thirdClass.core.Sync;
import com.mivaro.thirdClass.core.SyncBody;
import com.mivaro.thirdClass.core.SyncHdr;
import com.mivaro.thirdClass.core.SyncML;
import com.mivaro.thirdClass.core.Target;
import com.mivaro.thirdClass.core.TargetRef;
import com.mivaro.thirdClass.core.VerDTD;
import com.mivaro.thirdClass.core.VerProto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ClientSyncRequestXml implements SyncRequest {
	
	private Context mContext = null;
	/**
	 * Set by getCommandList on a user-recovery call. If the session has been canceled,
	 * isCancelThisSync then lets one header through and clears this flag.
	 */
	private boolean isReplyForServerRecovery = false;
	/**
	 * Contact items whose statuses are replied by the next getCommandList call. That call drops
	 * the list whether or not it used it, so it must be set again before each user-recovery call.
	 */
	private List mSyncStatusList = null;

	public ClientSyncRequestXml(Context context){
		mContext = context;
	}
	
	/**
	 * The command ids run from index upward, one per item. The result is null when the list is
	 * null or empty. A syncType other than 0, 1 or 2 leaves its slot null.
	 */
	private AbstractCommand[] generateSyncContent(int index, ArrayList lsVals) {
		AbstractCommand[] rs = null;
		int len = lsVals != null ? lsVals.size() : 0;
		if (len > 0) {
			rs = new AbstractCommand[len];
			Item[] tmpItems = new Item[1];

			String userId = SyncSettings.getUserId();
			CmdID cmdID = null;
			ContactItem contactItem = null;
			// Command ids rise with the position in the list; for example, index 5 with three
			// items gives ids 5, 6 and 7.
			for (int i = 0; i < len; i++, index++) {
				cmdID = new CmdID(String.valueOf(index));
				contactItem = (ContactItem) lsVals.get(i);

				// record state selects the Add/Replace/Delete command for server
				switch (contactItem.syncType) {
				case 0:
					tmpItems[0] = SyncmlBodyGenerator.generateSubItem(false, contactItem, userId);
					rs[i] = new Add(cmdID, false, null, null, tmpItems);
					break;
				case 1:
					tmpItems[0] = SyncmlBodyGenerator.generateSubItem(false, contactItem, userId);
					rs[i] = new Replace(cmdID, false, null, null, tmpItems);
					break;
				case 2:
					// Deletes pass true as the first argument to generateSubItem, while adds and
					// replaces pass false.
					tmpItems[0] = SyncmlBodyGenerator.generateSubItem(true, contactItem, userId);
					rs[i] = new Delete(cmdID, false, false, false, null, null, tmpItems);
					break;
				default:
					break;
				}
			}
		} else {
			GlobalTool.printLog("no sync data can used to backup");
		}

		return rs;
	}

	@Override
	public byte[] assembledSyncML(boolean isInitial, SyncExchangeData syncData, int syncType, boolean isFinalMsg, ArrayList commands, int syncContent, String anchor, String nextAnchor) {
		// The header is null when the session is canceled, when the header source URI is empty, or
		// when an initial message has no credentials; in each case nothing further is built and
		// null is returned.
		SyncHdr header = assembledSyncHeader(syncData, isInitial);
		if (header != null) {
			// The body holds one leading command followed by the caller's list, so the caller's
			// command ids must start at 2.
			AbstractCommand[] syncCmd = assembledSyncCommand(isInitial, syncType, syncData, syncContent, anchor, nextAnchor);
			SyncBody syncBody = assembledBody(syncCmd, isFinalMsg, commands);
			if (syncBody != null) {
				SyncML syncml = null;
				try {
					syncml = new SyncML(header, syncBody);
					if (syncml != null) {
						// The whole SyncML tree is serialized in UTF-8; the returned bytes are the
						// request payload.
						byte[] rs = JibxTool.convert(syncml, "utf-8");
						// the content may carry credentials, so only its size is logged
						GlobalTool.printLog("syncML content length == " + rs.length);
						return rs;
					}
				} catch (RepresentationException e) {
					GlobalTool.printLogE(" ExceptionFileName : " + Thread.currentThread().getStackTrace()[2].getFileName());
					GlobalTool.printLogE(" ExceptionLineNum : " + Thread.currentThread().getStackTrace()[2].getLineNumber());
				} catch (Exception e) {
					GlobalTool.printLogE(" ExceptionFileName : " + Thread.currentThread().getStackTrace()[2].getFileName());
					GlobalTool.printLogE(" ExceptionLineNum : " + Thread.currentThread().getStackTrace()[2].getLineNumber());
				}
			} else {
				GlobalTool.printLog("syncBody is null");
			}
		} else {
			GlobalTool.printLog("syncHeader is null");
		}

		return null;
	}

	private SyncHdr assembledSyncHeader(SyncExchangeData syncData, boolean isInitial) {
		SyncHdr header = null;
		String sessionID = syncData.getSessionID();
		// The cancel check runs before anything else, so a canceled session yields no header and
		// therefore no message.
		if (!isCancelThisSync(sessionID)) {
			int msgID = syncData.getMsgID();
			String headerTarget = syncData.getHeaderTargetLocURI();
			String headerSource = syncData.getHeaderSourceLocURI();
			if (!TextUtils.isEmpty(headerSource)) {
				Cred cred = null;
				Meta meta = null;
				// Only initial messages carry credentials and meta; on later messages both go into
				// the header as null.
				if (isInitial) {
					cred = SyncHeaderGenerator.initialCredData(mContext);
					if (cred != null && !cred.equals(null)) {
						meta = SyncHeaderGenerator.initialMetaInfo();
					} else {
						return header;
					}
				}

				Target target = new Target();
				target.setLocURI(headerTarget);
				Source source = new Source();
				source.setLocURI(headerSource);

				// Version fields are fixed at SyncML 1.2, and the message id is the current msgID
				// held in syncData.
				header = new SyncHdr(new VerDTD("1.2"), new VerProto("SyncML/1.2"), new SessionID(sessionID), String.valueOf(msgID),
						target, source, null, false, cred, meta);
			} else {
				GlobalTool.printLog("sourceLocURI is null, deviceId is null");
			}
		}
		return header;
	}

	private boolean isCancelThisSync(String sessionId) {
		boolean rs = false;

		// kill user cancel session
		if (!TextUtils.isEmpty(sessionId) && sessionId.equals(SyncEngineManager.getInstance().getCanceledSessionId())) {
			if (!isReplyForServerRecovery) {
				GlobalTool.printLog("user cancel the session");
				rs = true;
			} else {
				GlobalTool.printLog("get user cancel cancel the session");
				isReplyForServerRecovery = false;
				SyncEngineManager.getInstance().cancelCanceledSessionId();
			}

		}
		return rs;
	}

	@Override
	public AbstractCommand[] assembledSyncCommand(boolean isInitial, int syncType, SyncExchangeData syncData, int syncContent, String anchor, String nextAnchor) {
		// The array always holds exactly one command: an Alert on the initial message, otherwise a
		// Status.
		AbstractCommand[] syncCmd = new AbstractCommand[1];
		if (isInitial) {
			String[] cloudBookURIs = SyncDataChanger.createSyncTargetSourceBodyURI(syncContent);
			String cloudBookTargetBody = cloudBookURIs[0];
			String cloudBookSourceBody = cloudBookURIs[1];
			// These URIs are stored into syncData for later messages; element 0 becomes the source
			// URI and element 1 the target URI.
			syncData.setSourceLocURI(cloudBookTargetBody);
			syncData.setTargetLocURI(cloudBookSourceBody);
			syncData.setSyncType(syncType);
			// An empty anchor falls back to the last anchor saved in syncData.
			anchor = TextUtils.isEmpty(anchor) ? syncData.getLast() : anchor;

			// alert body
			syncCmd[0] = SyncmlBodyGenerator.generateAlert(1, syncType, cloudBookTargetBody, cloudBookSourceBody, anchor, nextAnchor);
		} else {
			// A non-initial message answers the header of the previous message with 200; for
			// example, msgID 3 gives msgRef "2".
			int msgRef = syncData.getMsgID() - 1;
			String sourceRef = syncData.getHeaderTargetLocURI();
			String targetRef = syncData.getHeaderSourceLocURI();
			// The Status takes id 1, and its target ref comes from the header source URI while its
			// source ref comes from the header target URI.
			syncCmd[0] = new Status(new CmdID("1"), String.valueOf(msgRef), "0", "SyncHdr", new TargetRef(targetRef), new SourceRef(sourceRef),
					null, null, new Data("200"), null);
		}
		return syncCmd;
	}

	private SyncBody assembledBody(AbstractCommand[] syncCmd, boolean isFinalMsg, ArrayList commands) {
		SyncBody syncBody = null;
		// An empty or null leading command gives a null body, which makes assembledSyncML return
		// null.
		if (syncCmd != null && syncCmd.length > 0) {
			syncBody = new SyncBody(syncCmd, isFinalMsg);
			// The caller's commands follow the leading command, in list order.
			syncBody.addAllCommands(commands);
			syncBody.setFinalMsg(isFinalMsg);
		} else {
			GlobalTool.printLog("commands are null");
		}

		return syncBody;
	}

	@Override
	public ArrayList getCommandList(ArrayList lsVals, SyncExchangeData syncData, int syncType, int syncContent, boolean isUserRecovery, HashMap replyCommandMap, HashMap backupLUIDMap, boolean isComplete) {
		String sourceLocURI = syncData.getSourceLocURI();
		String targetLocURI = syncData.getTargetLocURI();
		// The source and target data references are built from the URIs that the initial
		// assembledSyncCommand stored in syncData.
		String sourceReference = SyncDataChanger.initialDataRefStr(sourceLocURI, syncContent, true);
		String targetReference = SyncDataChanger.initialDataRefStr(targetLocURI, syncContent, false);

		// Id 1 belongs to the leading command from assembledSyncCommand, so replies start at 2.
		int index = 2;
		// the status list is only replied for user recovery sync
		if (!isUserRecovery && mSyncStatusList != null) {
			// Outside user recovery, the list is dropped before replying, so no per-item statuses
			// are sent.
			mSyncStatusList.clear();
			mSyncStatusList = null;
		}
		//reply server commands
		ArrayList replyEachCommand = generateServerCommandsReply(syncData, mSyncStatusList, index, targetReference, sourceReference);
		// The status list serves a single call and is released here.
		if(mSyncStatusList != null){
			mSyncStatusList.clear();
			mSyncStatusList = null;
		}

		// add reply commands size
		index += replyEachCommand.size();
		boolean isBackup = SyncDataChanger.distinguishBackCommand(syncType);
		if (!isUserRecovery) {
			if (isBackup) {
				// create sync command has many data(index should index + 1)
				AbstractCommand[] syncCommands = generateSyncContent(index + 1, lsVals);
				if (syncCommands == null) {
					// With no change data, the Sync is still built, just with no inner commands.
					syncCommands = new AbstractCommand[0];
				}
				
				// no sync command is added when isComplete is set
				if(!isComplete){
					Sync sync = SyncmlBodyGenerator.generateSync(targetReference, sourceReference, index, syncCommands);
					GlobalTool.printLog("new sync == " + sync);
					replyEachCommand.add(sync);
				}
			} else {
				// create alert for recovery
				replyEachCommand.add(generateRecoveryAlert(index, syncType, syncData));
			}
		} else {
			// Read by isCancelThisSync when the next header is built.
			isReplyForServerRecovery = true;
			GlobalTool.printLog("set user recovery map");
			// Source and target are swapped relative to syncData when the Map is built.
			String temSourceLocURI = syncData.getTargetLocURI();
			String temTargetLocURI = syncData.getSourceLocURI();
			com.mivaro.thirdClass.core.Map map = SyncmlBodyGenerator.generateMap(mContext, replyCommandMap, index, temSourceLocURI, temTargetLocURI);
			// A Map is added only when generateMap returns one; otherwise only the Status replies
			// are returned.
			if (map != null) {
				replyEachCommand.add(map);
			}
		}
		return replyEachCommand;
	}

	private ArrayList generateServerCommandsReply_old(SyncExchangeData commands, HashMap replyCommandMap, int index, String sourceURI, String targetURI) {
		ArrayList stateList = new ArrayList();

		ArrayList serverCommandList = commands.getServerCommands();
		if (serverCommandList == null) {
			GlobalTool.printLog("serverCommands are null");
		} else {
			int serverCommandTimes = serverCommandList.size();
			if (serverCommandTimes > 0) {

				int msgRef = commands.getMsgID() - 1;
				String last = commands.getLast();

				String cmdName = null;

				String contactID = null;
				String status = null;
				Source source = null;

				GlobalTool.printLog("reply replyCommandMap == " + replyCommandMap);

				Iterator replyCommandMapEntrySet = null;
				int replyCommandMapSize = -1;
				int replyCommandEntryIndex = -1;
				Map.Entry entry = null;

				if (replyCommandMap != null) {
					replyCommandMapEntrySet = replyCommandMap.entrySet().iterator();
					replyCommandMapSize = replyCommandMap.size();
					GlobalTool.printLog("replyCommandMapSize == " + replyCommandMapSize);
				}
				GlobalTool.printLog("serverCommandTimes == " + serverCommandTimes);

				String userId = SyncSettings.getUserId();

				for (int i = 0; i < serverCommandTimes; i++) {

					cmdName = (String) serverCommandList.get(i);
					// status commands are not replied
					if ("Status".equals(cmdName)) {
						continue;
					}
					Item[] items = new Item[1];
					Item item = new Item();

					if ("Alert".equals(cmdName) || "Sync".equals(cmdName)) {
						// alert and sync commands reply 200 with the anchor
						ComplexData anchorData = new ComplexData();
						anchorData.setAnchor(new Anchor(last, "124"));
						item.setData(anchorData);
						items[0] = item;
						stateList.add(SyncmlBodyGenerator.generateStatus(index++, msgRef, i, cmdName, targetURI, sourceURI, "200", items));
					} else {
						replyCommandEntryIndex += 1;
						if (replyCommandEntryIndex < replyCommandMapSize) {
							entry = (Map.Entry) replyCommandMapEntrySet.next();
							contactID = (String) entry.getKey() + "_" + userId;
							status = (String) entry.getValue();
						}
						status = SyncDataChanger.convertSyncStatus(status);
						if (!TextUtils.isEmpty(contactID)) {
							source = new Source(contactID);
						}
						item.setSource(source);
						items[0] = item;
						stateList.add(SyncmlBodyGenerator.generateStatus(index++, msgRef, i, cmdName, targetURI, sourceURI, status, items));
					}
				}
			} else {
				GlobalTool.printLog("serverCommandTimes less than zero");
			}
		}
		return stateList;
	}

	private ArrayList generateServerCommandsReply(SyncExchangeData syncData, List list, int index, String targetRef, String sourceRef) {
		ArrayList rs = new ArrayList();
		ArrayList serverCommands = syncData.getServerCommands();
		// A null server command list counts as empty and gives an empty result, even when the
		// status list holds items.
		int serverCommandsTime = serverCommands != null ? serverCommands.size() : 0;
		
		if(serverCommandsTime > 0){
			String cmd = null;
			int msgRef = syncData.getMsgID() - 1;
			
			int curCmdIndex = 0;

			for (int i = 0; i < serverCommandsTime; i++) {
				cmd = (String) serverCommands.get(i);
				//alert and sync commands just reply anchor
				if(!"Status".equals(cmd)
						&& ("Alert".equals(cmd) || "Sync".equals(cmd))){
					// This is the 1-based position in the server list; after the loop it holds the
					// position of the last Alert or Sync, or 0 if there was none.
					curCmdIndex = i + 1;
					// Each Alert or Sync reply carries code 200 and the last anchor from syncData.
					rs.add(SyncmlBodyGenerator.generateStatus(index++, msgRef, curCmdIndex, cmd, sourceRef, targetRef, "200", syncData.getLast(), "124"));
				}
			}

			// reply all individual modified items
			String userId = SyncSettings.getUserId();
			int size = list != null ? list.size() : 0;
			if(size > 0){
				// Item statuses refer to positions after the last Alert or Sync; for example, a
				// Sync at position 2 makes items refer to 3, 4 and so on.
				int itemCmdIndex = curCmdIndex + 1;
				ContactItem curContactItem = null;
				for(int j = 0; j < size; j++){
					curContactItem = (ContactItem) list.get(j);
					//convert to uri
					String curCmd = SyncDataChanger.convertSyncSubKind(curContactItem.syncType);
					// The item's own status code is replied as a decimal string.
					int statusCode = curContactItem.syncStatus;
					// For example, name "abc" and user id "31" give "abc_31".
					String newGuid = curContactItem.displayName + "_" + userId;
					Item[] items = new Item[]{ SyncmlBodyGenerator.generateReplyItem(newGuid, curContactItem.note) };
					// Each item reply takes the next command id, continuing the numbering after
					// the Alert and Sync replies.
					rs.add(SyncmlBodyGenerator.generateStatus(index++, msgRef, itemCmdIndex++, curCmd, sourceRef, targetRef, String.valueOf(statusCode), items));
				}
			}
		}
		
		return rs;
	}

	public void setSyncStatusList(List list) {
		// The list is consumed by the next getCommandList call, and only a user-recovery call
		// replies to it.
		mSyncStatusList = list;
	}

	private Alert generateRecoveryAlert(int index, int syncType, SyncExchangeData syncData) {
		Alert alert = null;
		// The alert's target comes from the stored source URI and its source from the stored
		// target URI; empty values are logged but the alert is still built.
		String targetLocURI = syncData.getSourceLocURI();
		if (TextUtils.isEmpty(targetLocURI)) {
			GlobalTool.printLog("sync recovery source body uri is null");
		}

		String sourceLocURI = syncData.getTargetLocURI();
		if(TextUtils.isEmpty(sourceLocURI)){
			GlobalTool.printLog("sync recovery target body uri is null");
		}

		String anchor = syncData.getLast();

		// The recovery alert carries the last anchor and no next anchor.
		alert = SyncmlBodyGenerator.generateAlert(index, syncType, targetLocURI, sourceLocURI, anchor, null);

		return alert;
	}

}
