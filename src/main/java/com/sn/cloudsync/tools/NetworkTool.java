/*
 * Sends small GET and POST requests to the sync server and reports failures through an Android
 * Handler. Both public request paths build a request and pass it to execute. execute checks the
 * network, adds the header and cookies, runs the call on a new client, and maps each outcome to a
 * message code. It returns the body only on status 200. The session cookies live in SyncSettings:
 * a login reply stores them and later requests read them back, so login has to come before the
 * other calls.
 */
package com.sn.cloudsync.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.sn.cloudsync.common.SyncSettings;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Small HTTP requests to the sync server. Failures are posted to the caller's
 * handler: 19 server not responding (timeout), 20 no network, 21 bad server
 * reply, 69 (obj: message text) session ran out. The body is returned as is.
 */
public class NetworkTool {
	/**
	 * Text the server puts in a body when the session has run out. execute looks for it anywhere
	 * in the body.
	 */
	private static final String SESSION_OUT = "cloudsync.2.userLogInOutOfTime";

	/**
	 * Returns true only when the system has an active network that is connected, and false when
	 * there is no connectivity service.
	 */
	public static boolean isConnect(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** UTF-8, HTTP/1.1 params; 20 s timeouts, or 60 s when longTimeout. */
	public static BasicHttpParams initHttpParams(boolean longTimeout) {
		BasicHttpParams params = new BasicHttpParams();
		// The connect wait and each read wait get the same limit, in milliseconds.
		int timeout = longTimeout ? 60000 : 20000;
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		HttpConnectionParams.setSoTimeout(params, timeout);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		return params;
	}

	public static String smallDataSyncGet(Handler handler, String url, Context context) {
		return smallDataSyncGet(handler, url, context, false);
	}

	/**
	 * GET url. A login request (isLogin) starts without the saved cookies and
	 * keeps the cookies of its reply as the session; others carry the session.
	 */
	public static String smallDataSyncGet(Handler handler, String url, Context context, boolean isLogin) {
		// A login request passes no cookies, so it sends no Cookie header. It sets saveCookies, so
		// the cookies in its reply become the session.
		return execute(handler, new HttpGet(url), isLogin ? null : SyncSettings.getCookieStore(), isLogin, context);
	}

	/** POSTs data (form encoded) with the given cookies, or the session ones when null. */
	public static String syncServer(Handler handler, String url, CookieStore cookieStore, byte[] data,
			Context context) {
		HttpPost post = new HttpPost(url);
		// A null data posts an empty body rather than failing.
		ByteArrayEntity entity = new ByteArrayEntity(data != null ? data : new byte[0]);
		entity.setContentType("application/x-www-form-urlencoded; charset=UTF-8");
		post.setEntity(entity);
		return execute(handler, post, cookieStore != null ? cookieStore : SyncSettings.getCookieStore(), false,
				context);
	}

	/** Keeps the cookies of a login reply (request type 1) as the session cookies. */
	public static void setCookieFromStartLogin(HttpClient client, int requestType) {
		// Only type 1 is handled. An empty store is not saved, so a reply without cookies leaves
		// the old session in place.
		if (requestType == 1 && client instanceof AbstractHttpClient) {
			CookieStore store = ((AbstractHttpClient) client).getCookieStore();
			if (store != null && !store.getCookies().isEmpty()) {
				SyncSettings.setCookieStore(store);
			}
		}
	}

	private static String execute(Handler handler, HttpUriRequest request, CookieStore cookies, boolean saveCookies,
			Context context) {
		// On phones that GlobalTool.isMTKPhone accepts, the request goes ahead even when isConnect
		// reports no network. Elsewhere, code 20 is posted and null is returned before any client
		// is made.
		if (!isConnect(context) && !GlobalTool.isMTKPhone(context)) {
			send(handler, 20, null);
			return null;
		}
		// A new client is made for each call, always with the 20 s timeouts. It is shut down in
		// finally, so no connection outlives the call.
		DefaultHttpClient client = new DefaultHttpClient(initHttpParams(false));
		request.setHeader("suning_header", GlobalTool.createSuningHdrInfo(context));
		if (cookies != null) {
			// sent by hand, as the server hosts differ from the cookie domain
			StringBuilder sb = new StringBuilder();
			List<Cookie> list = cookies.getCookies();
			// For cookies a=1 and b=2 the header is "a=1;b=2;". An empty store gives an empty
			// Cookie header.
			for (Cookie c : list) {
				sb.append(c.getName()).append("=").append(c.getValue()).append(";");
			}
			request.setHeader("Cookie", sb.toString());
		}
		try {
			HttpResponse resp = client.execute(request);
			int code = resp.getStatusLine().getStatusCode();
			// The body is read before the status is checked, so the entity is consumed even for an
			// error reply.
			String body = resp.getEntity() != null ? EntityUtils.toString(resp.getEntity(), "UTF-8") : null;
			// Any status but 200 posts 21 and returns null, even when a body came back.
			if (code != 200) {
				GlobalTool.printLogE("http status " + code);
				send(handler, 21, null);
				return null;
			}
			// A run-out session posts 69 but still returns the body, and its cookies are never
			// saved.
			if (body != null && body.contains(SESSION_OUT)) {
				send(handler, 69, sessionOutText(body));
			} else if (saveCookies && !client.getCookieStore().getCookies().isEmpty()) {
				SyncSettings.setCookieStore(client.getCookieStore());
			}
			return body;
		} catch (SocketTimeoutException e) {
			GlobalTool.printLogE(e.toString());
			send(handler, 19, null);
		} catch (ConnectTimeoutException e) {
			GlobalTool.printLogE(e.toString());
			send(handler, 19, null);
		} catch (ConnectException e) {
			GlobalTool.printLogE(e.toString());
			send(handler, 19, null);
		} catch (IOException e) {
			GlobalTool.printLogE(e.toString());
			send(handler, 20, null);
		} catch (RuntimeException e) {
			// e.g. a malformed url
			GlobalTool.printLogE(e.toString());
			send(handler, 21, null);
		} finally {
			client.getConnectionManager().shutdown();
		}
		return null;
	}

	/** The server's "msg" for a run-out session, or the marker itself. */
	private static String sessionOutText(String body) {
		try {
			// optString gives "" when there is no "msg". A body that is not a JSON object throws
			// and is logged. In both cases the result falls back to the marker.
			String msg = new JSONObject(body).optString("msg");
			if (msg.length() > 0) {
				return msg;
			}
		} catch (Exception e) {
			GlobalTool.printLogE(e.toString());
		}
		return SESSION_OUT;
	}

	private static void send(Handler handler, int what, Object obj) {
		// With no handler, a failure shows only as the null return.
		if (handler != null) {
			Message msg = handler.obtainMessage(what, obj);
			handler.sendMessage(msg);
		}
	}
}
