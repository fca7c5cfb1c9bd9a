package com.sn.cloudsync.http.xml;

import com.mivaro.thirdClass.core.AbstractCommand;

import java.util.ArrayList;
import java.util.HashMap;

public interface SyncRequest {
	public ArrayList getCommandList(ArrayList lastSyncValues, SyncExchangeData _syncExchangeData, int _syncType, int _localStartIndex, boolean _isFastSync, HashMap _serverReplySyncSourceURIInfoMap,
			HashMap _deviceReplyAdjustedSources, boolean _isResetBySetting);
	public byte[] assembledSyncML(boolean isComplete, SyncExchangeData syncExchangeData, int _syncType, boolean _isHaveDeleteSyncCommand, ArrayList _commandsList, int _sessionTimes, String _sessionID, String _requestServer);
	public AbstractCommand[] assembledSyncCommand(boolean _isHaveDeleteSyncCommand, int syncType, SyncExchangeData _syncExchangeData, int _startIndex, String _sessionID, String _requestId);
}
