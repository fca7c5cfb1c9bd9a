/*
 * Mutable holder for one sync session's exchange state, shared between the request builders and
 * the response parser. The request side fills the header URIs, session id, credentials and message
 * id. ClientSyncResponceXml writes back the anchor, server command names, parsed contact rows,
 * status map and command count. Collections are stored and returned by reference, so a caller that
 * keeps a returned list sees later clears. Only the message id accessors are synchronized.
 */
package com.sn.cloudsync.http.xml;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.CookieStore;

public class SyncExchangeData{

    /**
     * Compared with each response's MsgID; a value above 1 lets the parser send message 18.
     */
    private int     msgID;
    /**
     * Number of body commands in the last reply minus one.
     */
    private int     commandTimes;
    private int     syncType;

    private String  mRequestServerURL;
    private String  sessionID;
    private String  headerTargetLocURI;
    private String  headerSourceLocURI;
    /**
     * Last anchor copied from the Alert items of a reply.
     */
    private String  last;
    private String  next;
    private String  sourceLocURI;
    private String  targetLocURI;
    private String  credData;
    private String  credType;
    private String  credFormat;

    /**
     * Names of the Alert and Sync commands in the last reply, e.g. ["Alert", "Sync"].
     */
    private ArrayList serverCommands;
    /**
     * ContactItem rows from the last Sync command, or null when it had no children.
     */
    private ArrayList vcardDataList;

    /**
     * Maps a local source id to String[] {status code, target ref, origin string}.
     */
    private HashMap   mServerReplySyncSourceURIMap;
    private CookieStore mCookieStore;

    public SyncExchangeData() {}

    /**
     * Empties the list and then drops it. Because the setters keep the caller's reference, any
     * other holder of the same list sees it emptied too.
     */
    public void clearServerCommandsList() {
        if(serverCommands != null) {
            serverCommands.clear();
            serverCommands = null;
        }
    }

    /**
     * Same empty-then-drop rule as for the command list, applied to the status map.
     */
    public void clearServerReplySyncSourceURIMap() {
        if(mServerReplySyncSourceURIMap != null) {
            mServerReplySyncSourceURIMap.clear();
            mServerReplySyncSourceURIMap = null;
        }
    }

    /**
     * Same empty-then-drop rule, applied to the parsed contact rows.
     */
    public void clearVcardDataList() {
        if(vcardDataList != null) {
            vcardDataList.clear();
            vcardDataList = null;
        }
    }

    public CookieStore getCookieStore() {
        return mCookieStore;
    }

    public void setCommandTimes(int commandTimes) {
        this.commandTimes = commandTimes;
    }

    public int getCommandTimes() {
        return commandTimes;
    }

    public String getCredData() {
        return credData;
    }

    public String getCredFormat() {
        return credFormat;
    }

    public String getCredType() {
        return credType;
    }

    public String getHeaderSourceLocURI() {
        return headerSourceLocURI;
    }

    public String getHeaderTargetLocURI() {
        return headerTargetLocURI;
    }

    public String getLast() {
        return last;
    }

    /**
     * Synchronized together with setMsgID, so a message id set on one thread is visible to the
     * parser on another; the other fields have no such guard.
     */
    public synchronized int getMsgID() {
        return msgID;
    }

    public String getNext() {
        return next;
    }

    public String getRequestServerURL() {
        return mRequestServerURL;
    }

    public ArrayList getServerCommands() {
        return serverCommands;
    }

    public HashMap getServerReplySyncSourceURIMap() {
        return mServerReplySyncSourceURIMap;
    }

    public String getSessionID() {
        return sessionID;
    }

    public String getSourceLocURI() {
        return sourceLocURI;
    }

    public int getSyncType() {
        return syncType;
    }

    public String getTargetLocURI() {
        return targetLocURI;
    }

    public ArrayList getVcardDataList() {
        return vcardDataList;
    }

    /****The following is the set method****/
    public void setCookieStore(CookieStore cookieStore) {
        mCookieStore = cookieStore;
    }

    public void setCredData(String _credData) {
        credData = _credData;
    }

    public void setCredFormat(String _credFormat) {
        credFormat = _credFormat;
    }

    public void setCredType(String _credType) {
        credType = _credType;
    }

    public void setHeaderSourceLocURI(String _headerSourceLocURI) {
        headerSourceLocURI = _headerSourceLocURI;
    }

    public void setHeaderTargetLocURI(String _headerTargetLocURI) {
        headerTargetLocURI = _headerTargetLocURI;
    }

    public void setLast(String _last) {
        last = _last;
    }

    public synchronized void setMsgID(int _msgID) {
        msgID = _msgID;
    }

    public void setNext(String _next) {
        next = _next;
    }

    public void setRequestServerURL(String _requestServerURL) {
        mRequestServerURL = _requestServerURL;
    }

    public void setServerCommands(ArrayList _serverCommands) {
        serverCommands = _serverCommands;
    }

    public void setServerReplySyncSourceURIMap(HashMap _mServerReplySyncSourceURIMap) {
        mServerReplySyncSourceURIMap = _mServerReplySyncSourceURIMap;
    }

    public void setSessionID(String _sessionID) {
        sessionID = _sessionID;
    }

    public void setSourceLocURI(String _sourceLocURI) {
        sourceLocURI = _sourceLocURI;
    }

    public void setSyncType(int _syncType) {
        syncType = _syncType;
    }

    public void setTargetLocURI(String _targetLocURI) {
        targetLocURI = _targetLocURI;
    }

    public void setVcardDataList(ArrayList _vcardDataList) {
        vcardDataList = _vcardDataList;
    }

    /**
     * Writes the same field as setRequestServerURL; the two setters are interchangeable.
     */
    public void setmRequestServerURL(String mRequestServerURL) {
        this.mRequestServerURL = mRequestServerURL;
    }


    /**
     * Writes the same field as setServerReplySyncSourceURIMap.
     */
    public void setmServerReplySyncSourceURIMap(HashMap mServerReplySyncSourceURIMap) {
        this.mServerReplySyncSourceURIMap = mServerReplySyncSourceURIMap;
    }

    /**
     * Reads the same field as getRequestServerURL.
     */
    public String getmRequestServerURL() {
        return mRequestServerURL;
    }

    /**
     * Reads the same field as getServerReplySyncSourceURIMap.
     */
    public HashMap getmServerReplySyncSourceURIMap() {
        return mServerReplySyncSourceURIMap;
    }
}
