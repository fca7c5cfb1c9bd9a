/*
 * Builds Apache HTTP clients for account requests and carries login cookies between them.
 * persistCookies fills a shared static store, and each later createHttpClient copies that store
 * into its new client and records the client for getHttpClient.
 */
package com.mivaro.accountmanager.util;

import android.content.Context;
import android.content.Intent;
import android.net.Proxy;

import org.apache.http.HttpHost;
import org.apache.http.client.CookieStore;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 账户请求的 http 客户端
 * 
 */
public final class HttpClientUtils {

    // The account app hands its login cookies back in this extra.
    private static final String EXTRA_COOKIE_STORE = "cookie_store";

    // The client made last, whose cookies a caller reads after its request.
    private static DefaultHttpClient httpClient;

    // Cookies of the signed-in account; every new client starts with them.
    private static final CookieStore savedCookies = new BasicCookieStore();

    public static DefaultHttpClient createHttpClient(boolean useProxy, Context context) {
        HttpParams params = new BasicHttpParams();
        // Timeouts are in milliseconds: 20 s to connect and 30 s waiting for data.
        HttpConnectionParams.setConnectionTimeout(params, 20000);
        HttpConnectionParams.setSoTimeout(params, 30000);
        // 使用系统设置的代理
        if (useProxy && Proxy.getDefaultHost() != null && Proxy.getDefaultPort() != -1) {
            ConnRouteParams.setDefaultProxy(params, new HttpHost(Proxy.getDefaultHost(), Proxy.getDefaultPort()));
        }
        DefaultHttpClient client = new DefaultHttpClient(params);
        // Copied one by one, so later persists never reach a client already made.
        for (Cookie cookie : savedCookies.getCookies()) {
            client.getCookieStore().addCookie(cookie);
        }
        httpClient = client;
        return client;
    }

    /**
     * Null until createHttpClient has run once; afterwards the client made last.
     */
    public static DefaultHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * 保存用户登录信息（cookies）
     */
    public static void persistCookies(CookieStore cookieStore) {
        // Replaces rather than merges: cookies missing from the given store are dropped.
        savedCookies.clear();
        for (Cookie cookie : cookieStore.getCookies()) {
            savedCookies.addCookie(cookie);
        }
    }

    /**
     * The cookies of the account app's login, from its answer.
     */
    public static CookieStore getCookieStore(Intent data) {
        // Null when the intent carries no such extra.
        return (CookieStore) data.getSerializableExtra(EXTRA_COOKIE_STORE);
    }
}
