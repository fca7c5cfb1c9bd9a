/*
 * Contract for parsing a server reply into shared exchange data and handler messages.
 */
package com.sn.cloudsync.http.xml;

import android.os.Handler;

public interface SyncResponse {
	public boolean saxResponseData(String responseString, SyncExchangeData syncExchangeData,Handler handler);
}
