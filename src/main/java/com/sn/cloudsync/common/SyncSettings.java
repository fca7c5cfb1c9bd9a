package com.sn.cloudsync.common;

import org.apache.http.client.CookieStore;

/**
 * Process-wide static state with no synchronization. Several fields are public, so they can change
 * without passing through the setters.
 */
public class SyncSettings {
    private static boolean initialized = false;
    public static boolean syncing = false;
    public static boolean connected = false;
    public static String serverUrl = null;
    public static boolean autoSync = true;

    public static String accountName = null;
    public static String authToken = null;
    public static String userId = null;
    public static String sessionKey = null;

    private static String appVersion;
    /**
     * Timeouts stay 0 until a setter is called.
     */
    private static int connectTimeout = 0;
    private static int readTimeout = 0;
    private static int pendingCount = 0;
    private static int totalCount = 0;
	private static boolean networkAvailable = true;
	private static CookieStore cookieStore = null;

	private static boolean notifyEnabled = true;
	/**
	 * Separate from serverUrl; setting one does not change the other.
	 */
	private static String serverAddress = "";

	public static String getServerAddress() {
        return serverAddress;
    }

    public static void setConnectTimeout(int timeout) {
        connectTimeout = timeout;
    }

    public static void setServerAddress(String address) {
        serverAddress = address;
    }

    public static void setCookieStore(CookieStore myCookieStore) {
        cookieStore = myCookieStore;
    }

    public static void setNotifyEnabled(boolean send) {
        notifyEnabled = send;
    }

    public static String getAppVersion() { return appVersion; }
    public static void setReadTimeout(int timeout) {
        readTimeout = timeout;
    }
    public static void setAppVersion(String version) {
        appVersion = version;
    }

	public static void setNetworkAvailable(boolean state) {
        networkAvailable = state;
    }

    public static void setPendingCount(int count) {
        pendingCount = count;
    }

    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    public static void setAutoSync(boolean auto) {
        autoSync = auto;
    }

    public static boolean isNotifyEnabled() {
        return notifyEnabled;
    }

    public static CookieStore getCookieStore() {
        return cookieStore;
    }
    public static void setTotalCount(int count) {
        totalCount = count;
    }

    public static void setAccountName(String name) {
        accountName = name;
    }

    public static void setConnected(boolean isConnected) {
        connected = isConnected;
    }

    public static void setAuthToken(String token) {
        authToken = token;
    }

    public static void setSyncing(boolean isSyncing) {
        syncing = isSyncing;
    }

    public static boolean isNetworkAvailable() {
        return networkAvailable;
    }

    public static void setUserId(String uid) {
        userId = uid;
    }

    public static void setInitialized(boolean init) {
        initialized = init;
    }

    public static boolean isAutoSync() {
        return autoSync;
    }

    public static String getServerUrl() {
        return serverUrl;
    }

    public static void setSessionKey(String key) {
        sessionKey = key;
    }

    public static boolean isConnected() {
        return connected;
    }

    public static boolean isSyncing() {
        return syncing;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static int getConnectTimeout() {
        return connectTimeout;
    }

    public static int getReadTimeout() {
        return readTimeout;
    }

    /**
     * A negative count is reset to 0 and stored, so later reads also see 0.
     */
    public static int getPendingCount() {
        if (pendingCount < 0) {
            pendingCount = 0;
        }
        return pendingCount;
    }

    public static int getTotalCount() {
        return totalCount;
    }

    public static String getAccountName() {
        return accountName;
    }
    public static String getAuthToken() {
        return authToken;
    }

    public static String getUserId() {
        return userId;
    }

}
