/*
 * Contract for the request side: building the command list from local values and the reply maps,
 * encoding a full SyncML message to bytes, and producing the commands for a first or a later
 * exchange.
 */
package com.sn.cloudsync.http.xml;

import com.mivaro.thirdClass.core.AbstractCommand;

import java.util.ArrayList;
import java.util.HashMap;

public interface SyncRequest {
	public ArrayList getCommandList(ArrayList lsVals, SyncExchangeData syncData, int syncType, int syncContent, boolean isUserRecovery, HashMap replyCommandMap,
			HashMap backupLUIDMap, boolean isComplete);
	public byte[] assembledSyncML(boolean isInitial, SyncExchangeData syncData, int syncType, boolean isFinalMsg, ArrayList commands, int syncContent, String anchor, String nextAnchor);
	public AbstractCommand[] assembledSyncCommand(boolean isInitial, int syncType, SyncExchangeData syncData, int syncContent, String anchor, String nextAnchor);
}
