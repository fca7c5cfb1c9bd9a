/*
 * Holds one shared SyncEngineManager, created lazily by getInstance, that records the current sync
 * session id and a separately kept canceled id.
 */
package com.sn.cloudsync.http;

public class SyncEngineManager {
	
	private String mSessionId;
	
	private String mCanceledSessionId;
	
	private static SyncEngineManager instance;
	
	public static SyncEngineManager getInstance() {
		
		if (instance == null) {
			instance = new SyncEngineManager();
		}
		
		return instance;
	}

	public String getSessionId() {
		return mSessionId;
	}

	public void setSessionId(String sessionId) {
		this.mSessionId = sessionId;
	}

	public String getCanceledSessionId() {
		return mCanceledSessionId;
	}

	/**
	 * Copies whatever id is current, including null.
	 */
	public void setCanceledSessionId() {
		this.mCanceledSessionId = mSessionId;
	}
	
	public void cancelCanceledSessionId() {
		mCanceledSessionId = null;
	}

}
