/*
 * Static helpers that translate between the sync protocol's numeric codes and the strings sent
 * over http. Data kinds 101 to 104 select a pair of store names, one for the client side and one
 * for the server side. createSyncTargetSourceBodyURI and initialDataRefStr share that table,
 * including its contacts fallback for unknown kinds. The other helpers map status text, change
 * kinds and command names, each returning a fixed default instead of failing on unknown input.
 */
package com.sn.cloudsync.tools;

import android.text.TextUtils;

/**
 * 同步流程公用类
 * 
 */
public class SyncDataChanger {

    /**
     * 转换同步状态
     * 
     * @param status  同步状态
     * @return 在http同步中，使用数字表示同步状态
     */
    public static String convertSyncStatus(String status) {
        // Only the exact, case-sensitive "Success" yields "200"; any other text, including null,
        // yields "100", because equals is called on the literal.
        return "Success".equals(status) ? "200"
                : "100";
    }

    /**
     * 转换同步子类型
     * 
     * @param kind 同步子类型
     * @return 在同步https中，使用字符串表示同步子类型
     */
    public static String convertSyncSubKind(int kind) {
        String subKind = null;
        switch (kind) {
        case 0:
            subKind = "Add";
            break;
        case 1:
            subKind = "Replace";
            break;
        case 2:
            subKind = "Delete";
            break;
        // Unknown kinds fall back to "Add", so the result is never null.
        default:
            subKind = "Add";
            break;

        }
        return subKind;
    }

    /**
     * 创建target和source的URI
     * @param dataKind 数据类型
     * @return target和source的URI
     */
    public static String[] createSyncTargetSourceBodyURI(int dataKind) {
        
        // Slot 0 receives the client-side name and slot 1 the server-side name, the same pair
        // initialDataRefStr chooses between with isClient.
        String[] targetSourceUris = new String[2];
        
        switch (dataKind) {
        
            case 101:
                targetSourceUris[0] = "addressbook";
                targetSourceUris[1] = "card";
                break;
                
            case 102:
                targetSourceUris[0] = "cMessage";
                targetSourceUris[1] = "sMessage";
                break;
            
            case 103:
                targetSourceUris[0] = "cCallLog";
                targetSourceUris[1] = "sCallLog";
                break;
                
            case 104:
                targetSourceUris[0] = "cPicture";
                targetSourceUris[1] = "sPicture";
                break;
                
            // Any unlisted kind is treated as contacts; for example, 999 gives {"addressbook",
            // "card"}.
            default:
                targetSourceUris[0] = "addressbook";
                targetSourceUris[1] = "card";
                break;
                
        }
        
        return targetSourceUris;
        
    }
    
    /**
     * 判断是否返回命令的方式
     * 
     * @param syncType 同步类型
     * @return 是否需要返回命令的方式
     */
    public static boolean distinguishBackCommand(int syncType) {
        boolean isBackup;
        switch (syncType) {
        case 204:
            isBackup = false;
            break;

        case 205:
            isBackup = false;
            break;
        // Only 204 and 205 return false; every other type, negative values included, returns true.
        default:
            isBackup = true;
            break;    
        }

        return isBackup;
    }

    /**
     * 把命令名称对应的int值找出来
     * 
     * @param cmd  命令
     * @return 命令名称对应的int值
     */
    public static int getCommandTypeByString(String cmd) {
        // Stays -1 for null or any unmatched name, since every comparison calls equals on a
        // literal.
        int i = -1;
        if ("Status".equals(cmd)) {
            i = 56;
        } else if ("Alert".equals(cmd)) {
            i = 57;
        } else if ("Sync".equals(cmd)) {
            i = 64;
        }
        return i;
    }

    /**
     * 初始化本地同步参考字符串
     * 
     * @param dataRefStr 已有的参考字符串，为空时按数据类型生成
     * @param uriType 数据类型
     * @param isClient 是否是客户端
     * @return 本地同步参考字符串
     */
    public static String initialDataRefStr(String dataRefStr, int uriType, boolean isClient) {

        // TextUtils.isEmpty treats null and "" alike, so (null, 102, true) gives "cMessage", while
        // ("abc", 102, true) returns "abc" unchanged after logging a line.
        if (TextUtils.isEmpty(dataRefStr)) {
            switch (uriType) {
            case 101:
                dataRefStr = isClient ? "addressbook" : "card";
                break;
            case 102:
                dataRefStr = isClient ? "cMessage" : "sMessage";
                break;
            case 103:
                dataRefStr = isClient ? "cCallLog" : "sCallLog";
                break;
            case 104:
                dataRefStr = isClient ? "cPicture" : "sPicture";
                break;
            default:
                dataRefStr = isClient ? "addressbook" : "card";
                break;
            }
        } else {
            GlobalTool.printLog("test targetRefStr or sourceRefStr is not null");
        }
        return dataRefStr;
    }
}
