/*
 * Keeps process-wide session and sync state in static fields: login and sync flags, session key,
 * user identity, cookie store, photo paging strings and cloud item counts. Nothing here persists
 * the values, so they reset when the process restarts. Every accessor is a plain read or write
 * with no locking. Several fields are also public, so code can bypass the setters.
 */
package com.sn.cloudsync.common;

import org.apache.http.client.CookieStore;

public class SyncSettings {
    /**
     * Private, unlike syncing and the other flags, so it changes only through setLoggedIn.
     */
    private static boolean loggedIn = false;
    public static boolean syncing = false;
    public static boolean simIdColumn = false;
    public static String lastSyncTime = null;
    /**
     * Starts true, so isSyncIdle reports idle until setSyncIdle(false) is called.
     */
    public static boolean syncIdle = true;

    public static String sessionKey = null;
    /**
     * Photo paging values are stored as the strings given, not as parsed numbers.
     */
    public static String photoPageTotal = null;
    public static String lastPhotoPage = null;
    public static String photoListCount = null;

    /**
     * Null until setUserId is called.
     */
    private static String userId;
    /**
     * The cloud counts stay 0 until a setter is called.
     */
    private static int cloudSmsCount = 0;
    private static int cloudPhotoCount = 0;
    private static int cloudContactCount = 0;
    private static int totalCount = 0;
	private static boolean reportNetworkErrors = true;
	/**
	 * Null until setCookieStore runs; getCookieStore then returns that same instance.
	 */
	private static CookieStore cookieStore = null;

	/**
	 * Starts true, so isUpdateCheckDue reports true until setUpdateCheckDue(false) is called.
	 */
	private static boolean updateCheckDue = true;
	/**
	 * Starts empty rather than null, so getUserName returns null only after setUserName(null).
	 */
	private static String userName = "";

	public static String getUserName() {
        return userName;
    }

    public static void setCloudSmsCount(int count) {
        cloudSmsCount = count;
    }

    public static void setUserName(String name) {
        userName = name;
    }

    public static void setCookieStore(CookieStore myCookieStore) {
        cookieStore = myCookieStore;
    }

    public static void setUpdateCheckDue(boolean due) {
        updateCheckDue = due;
    }

    public static String getUserId() { return userId; }
    public static void setCloudPhotoCount(int count) {
        cloudPhotoCount = count;
    }
    public static void setUserId(String id) {
        userId = id;
    }

	public static void setReportNetworkErrors(boolean report) {
        reportNetworkErrors = report;
    }

    public static void setCloudContactCount(int count) {
        cloudContactCount = count;
    }

    public static void setLastSyncTime(String time) {
        lastSyncTime = time;
    }

    public static void setSyncIdle(boolean idle) {
        syncIdle = idle;
    }

    public static boolean isUpdateCheckDue() {
        return updateCheckDue;
    }

    public static CookieStore getCookieStore() {
        return cookieStore;
    }
    /**
     * totalCount only has a setter and a getter; nothing here derives it from the three cloud
     * counts.
     */
    public static void setTotalCount(int count) {
        totalCount = count;
    }

    public static void setSessionKey(String key) {
        sessionKey = key;
    }

    public static void setSimIdColumn(boolean hasSimId) {
        simIdColumn = hasSimId;
    }

    public static void setPhotoPageTotal(String total) {
        photoPageTotal = total;
    }

    public static void setSyncing(boolean isSyncing) {
        syncing = isSyncing;
    }

    public static boolean isReportNetworkErrors() {
        return reportNetworkErrors;
    }

    public static void setLastPhotoPage(String isLastPage) {
        lastPhotoPage = isLastPage;
    }

    public static void setLoggedIn(boolean isLoggedIn) {
        loggedIn = isLoggedIn;
    }

    public static boolean isSyncIdle() {
        return syncIdle;
    }

    public static String getLastSyncTime() {
        return lastSyncTime;
    }

    public static void setPhotoListCount(String count) {
        photoListCount = count;
    }

    public static boolean hasSimIdColumn() {
        return simIdColumn;
    }

    public static boolean isSyncing() {
        return syncing;
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    public static int getCloudSmsCount() {
        return cloudSmsCount;
    }

    public static int getCloudPhotoCount() {
        return cloudPhotoCount;
    }

    /**
     * Negative counts are clamped to 0 on read, and the field itself is overwritten; e.g. after
     * setCloudContactCount(-1), this read and every later one return 0. The other count getters
     * return stored values unchanged.
     */
    public static int getCloudContactCount() {
        if (cloudContactCount < 0) {
            cloudContactCount = 0;
        }
        return cloudContactCount;
    }

    public static int getTotalCount() {
        return totalCount;
    }

    public static String getSessionKey() {
        return sessionKey;
    }
    public static String getPhotoPageTotal() {
        return photoPageTotal;
    }

    public static String getLastPhotoPage() {
        return lastPhotoPage;
    }

}
