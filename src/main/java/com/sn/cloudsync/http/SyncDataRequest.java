/*
 * Sends one request body by HTTP POST on a new background thread and reports the outcome to a
 * Handler as integer message codes. Callers set the body and URL first, then call syncFile.
 * syncFile reads both fields before the thread starts, so a later setter call does not change a
 * post already under way. The worker thread writes mResponseData before it sends code 3, and the
 * field is volatile so the handler's thread sees the body when it calls getResponseData. Cookies
 * go out in a hand-built Cookie header, and the ones sent plus any the server set come back with
 * code 65, ahead of code 3.
 */
package com.sn.cloudsync.http;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.NetworkTool;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Posts one SyncML message to the sync server off the main thread. The handler gets 65 (obj: the
 * cookies sent plus those the server set) when the server set cookies, then 3 when the answer is
 * in (read it with getResponseData); 19 server not responding, 20 no network, 21 server failure,
 * 69 the session ran out.
 */
public class SyncDataRequest {
	/**
	 * Marker searched for in a 200 response body; when it is found, code 69 is sent instead of 3
	 * and no response data is stored.
	 */
	private static final String SESSION_OUT = "cloudsync.2.userLogInOutOfTime";

	private Context mContext;
	private Handler mHandler;
	private byte[] mRequestData;
	private String mRequestServerURL;
	/**
	 * Written by the posting thread and read from other threads, hence volatile; it is only set on
	 * success, so a failed post leaves the previous body (or null) in place.
	 */
	private volatile String mResponseData;

	public SyncDataRequest(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	public void setRequestData(byte[] data) {
		mRequestData = data;
	}

	public void setRequestServerURL(String url) {
		mRequestServerURL = url;
	}

	public String getResponseData() {
		return mResponseData;
	}

	/** Sends the data with the given cookies, or the sign-in ones when null. */
	public void syncFile(final CookieStore cookieStore) {
		final byte[] data = mRequestData;
		final String url = mRequestServerURL;
		new Thread() {
			@Override
			public void run() {
				// The null fallback is chosen inside the worker thread, so
				// SyncSettings.getCookieStore is read when the post runs, not when syncFile is
				// called.
				post(url, data, cookieStore != null ? cookieStore : SyncSettings.getCookieStore());
			}
		}.start();
	}

	final void post(String url, byte[] data, CookieStore cookies) {
		// Without a connection, 20 is sent and no request is made, unless GlobalTool.isMTKPhone
		// returns true, in which case the post is tried anyway.
		if (!NetworkTool.isConnect(mContext) && !GlobalTool.isMTKPhone(mContext)) {
			mHandler.sendEmptyMessage(20);
			return;
		}
		DefaultHttpClient client = new DefaultHttpClient(NetworkTool.initHttpParams(true));
		// Collects the cookies actually sent, so the code 65 message can carry both these and the
		// ones the server returned.
		BasicCookieStore sent = new BasicCookieStore();
		try {
			HttpPost request = new HttpPost(url);
			ByteArrayEntity entity = new ByteArrayEntity(data);
			entity.setContentType("application/vnd.syncml+xml; charset=UTF-8");
			request.setEntity(entity);
			request.setHeader("suning_header", GlobalTool.createSuningHdrInfo(mContext));
			if (cookies != null) {
				// sent by hand, as in NetworkTool: the sync host may differ from the cookie domain
				StringBuilder sb = new StringBuilder();
				for (Cookie c : cookies.getCookies()) {
					sent.addCookie(c);
					sb.append(c.getName()).append("=").append(c.getValue()).append(";");
				}
				request.setHeader("Cookie", sb.toString());
			}
			HttpResponse resp = client.execute(request);
			int code = resp.getStatusLine().getStatusCode();
			// The body is read as UTF-8 before the status is checked, so a non-200 response is
			// consumed too; a response without an entity gives null.
			String body = resp.getEntity() != null ? EntityUtils.toString(resp.getEntity(), "UTF-8") : null;
			if (code != 200) {
				GlobalTool.printLogE("sync http status " + code);
				mHandler.sendEmptyMessage(21);
			} else if (body != null && body.contains(SESSION_OUT)) {
				mHandler.sendEmptyMessage(69);
			} else {
				// 65 is only sent when this response left cookies in the client's store; it is
				// queued before 3, so the handler sees the new cookies first.
				if (!client.getCookieStore().getCookies().isEmpty()) {
					for (Cookie c : client.getCookieStore().getCookies()) {
						sent.addCookie(c);
					}
					mHandler.sendMessage(mHandler.obtainMessage(65, sent));
				}
				mResponseData = body;
				mHandler.sendEmptyMessage(3);
			}
		} catch (SocketTimeoutException e) {
			GlobalTool.printLogE(e.toString());
			mHandler.sendEmptyMessage(19);
		} catch (ConnectTimeoutException e) {
			GlobalTool.printLogE(e.toString());
			mHandler.sendEmptyMessage(19);
		} catch (ConnectException e) {
			GlobalTool.printLogE(e.toString());
			mHandler.sendEmptyMessage(19);
		} catch (IOException e) {
			GlobalTool.printLogE(e.toString());
			mHandler.sendEmptyMessage(20);
		} catch (RuntimeException e) {
			// e.g. a malformed url or no data
			GlobalTool.printLogE(e.toString());
			mHandler.sendEmptyMessage(21);
		} finally {
			// Runs on every path, after any handler message, so each post's client releases its
			// connections; a client is never reused across posts.
			client.getConnectionManager().shutdown();
		}
	}
}
