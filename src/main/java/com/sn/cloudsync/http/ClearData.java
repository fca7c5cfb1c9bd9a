/*
 * Contract for a callback that discards the data kept by one sync.
 */
package com.sn.cloudsync.http;

/**
 * Clears the data one sync kept (see SyncEngine.ClearSyncExchangeData).
 */
public interface ClearData {
	public void clearData();
}
