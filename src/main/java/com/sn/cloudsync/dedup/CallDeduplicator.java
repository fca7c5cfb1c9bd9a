/*
 * Marks entries of a caller-supplied map by comparing them with the device's call log or SMS
 * store, then sends message 5001 to a Handler. Full records are grouped by date, fetched with a
 * date IN query, and overwritten with a one-element array of their own key when every compared
 * field matches. Full records are values of length 5 or 6 for calls and length 5 for SMS.
 * Two-element entries are looked up by the date held in their key. When such a row exists, the
 * entry becomes a three-element array: a date-plus-id guid, the row id and its old second value.
 * The map is changed in place, so the caller reads the outcome from it.
 */
package com.sn.cloudsync.dedup;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.sn.cloudsync.common.DebugLog;
import com.sn.cloudsync.tools.GlobalTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Detects duplicate call log and SMS records
public class CallDeduplicator {

    // type 1000: call log, type 1001: SMS
    public static void removeDuplicates(Context ctx, HashMap map,
                                        int type, Handler handler) {
        StringBuffer stringBuffer;
        Cursor cursor;
        cursor = null;
        stringBuffer = new StringBuffer();
        List<String> keyDates = new ArrayList<String>();
        List<String> recordDates = new ArrayList<String>();

        // Build selection args
        HashMap<String, String[]> guidsByDate = new HashMap<String, String[]>();
        // recordDates receives the dates of full records, keyDates the map keys without their
        // first character.
        collectSelectionArgs(map, keyDates, recordDates, guidsByDate, type);

        Cursor recordCursor = null;

        // Phase one handles full records. Only dates that parse as long integers enter the IN
        // list; e.g. recordDates 1500, x, 1600 builds date IN ( 1500,1600).
        if(recordDates!=null && recordDates.size() != 0){
            if(1000 == type){
                stringBuffer.append("date IN ( ");
            }else if(1001 == type){
                stringBuffer.append("date IN ( ");
            }

            Iterator<String>  ite =  recordDates.iterator();
            while(ite.hasNext()){
                String recordDate = ite.next();

                if (isNumber(recordDate)) {
                    stringBuffer.append(Long.parseLong(recordDate)).append(',');
                }
                DebugLog.debug("Doublekey-----id = "+ recordDate);
            }
            // Drops the trailing comma left by the loop, e.g. 1500,1600, becomes 1500,1600.
            if (stringBuffer.charAt(stringBuffer.length() - 1) == ',') {
                stringBuffer.setLength(stringBuffer.length() - 1);
            }
            stringBuffer.append(")");
            try{
                // Both types share the same selection text but query different stores, and each
                // has its own helper to compare the returned rows column by column.
                if(1000 == type){
                    DebugLog.debug("Doublekey-----selection.toString() = " +  stringBuffer.toString());
                    recordCursor =new CallLogDao(ctx).queryCallLogs(stringBuffer.toString(),null);

                    if(recordCursor != null){
                        if(recordCursor.moveToFirst()){
                            checkCallDuplicates(map, recordCursor, guidsByDate);
                        }
                    }

                }else if(1001 == type){
                    recordCursor = SmsSyncHelper.querySmsByWhere(ctx,stringBuffer.toString(),null);

                    if(recordCursor != null){
                        if(recordCursor.moveToFirst()){
                            processSmsCursorAndCheck(map, recordCursor,guidsByDate);
                        }
                    }

                }
            }catch(Exception e){
                // An exception from the query or the comparison is only logged; the method still
                // runs phase two and sends the final message.
                GlobalTool.printLog(" ExceptionFileName : "+Thread.currentThread().getStackTrace()[2].getFileName());
                GlobalTool.printLog(" ExceptionLineNum : "+Thread.currentThread().getStackTrace()[2].getLineNumber());
            }finally{
                if(recordCursor != null){
                    recordCursor.close();
                }
            }
        }

        // Phase two handles entries whose value has two elements, looked up by the date taken from
        // their key.
        if (keyDates.size() != 0)
        {
            // Every path ends in break, so the loop body runs at most once and break serves as an
            // early exit.
            while (true) {
                try {
                    String strDate[] = new String[keyDates.size()];
                    strDate = keyDates.toArray(strDate);
                    if (1000==type) {
                        String whereKey3[] = {"_id", "call_id", "status", "call_date"};

                        if (strDate == null
                                || strDate.length == 0) {
                            break;
                        }

                        StringBuffer strTmp1 = new StringBuffer();
                        strTmp1.append("call_date IN (");

                        for (int i = 0; i < strDate.length; i++) {
                            if (isNumber(strDate[i])) {
                                strTmp1.append(Long.parseLong(strDate[i])).append(',');
                            }
                        }
                        if (strTmp1.charAt(strTmp1.length() - 1) == ',') {
                            strTmp1.setLength(strTmp1.length() - 1);
                        }
                        // Status 2 rows are excluded here in the query, and processCallCursor
                        // checks for them again.
                        strTmp1.append(")").append(" and status != 2 ");

                        cursor = CallLogDao.queryCalls(
                                ctx, whereKey3,
                                strTmp1.toString(), null);
                        
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                processCallCursor(cursor, map, keyDates);
                            }
                        }
                    } else if(1001==type){
                        // SMS rows are looked up by the raw date strings; unlike the call branch,
                        // no numeric filtering happens here.
                        cursor = SmsSyncHelper.querySyncByDates(ctx,strDate);
                        if(cursor != null){
                            if (cursor.moveToFirst()) {
                                processSmsCursor(cursor, map, keyDates);
                            }
                        }
                    }
                   
                    break;
                } catch (Exception e) {
                	GlobalTool.printLog(" ExceptionFileName : "+Thread.currentThread().getStackTrace()[2].getFileName());
	                GlobalTool.printLog(" ExceptionLineNum : "+Thread.currentThread().getStackTrace()[2].getLineNumber());
	                break;
	            } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }
            
        }
        // Sent once both phases finish, whether or not they found matches or hit caught
        // exceptions. An exception thrown inside collectSelectionArgs propagates instead, and no
        // message is sent.
        handler.sendEmptyMessage(5001);
    }

    /**
     * Reads columns 1 to 3 as call_id, status and call_date, matching the projection built in
     * removeDuplicates. For a date still pending with status not 2, it rebuilds the key as l plus
     * the date and replaces the two-element value with {date+id, id, old second value}. E.g. date
     * 1500, id 42 and old value {x, y} give {150042, 42, y}. The date leaves the pending list
     * either way, so only the first row per date counts.
     */
    private static void processCallCursor(Cursor cursor, HashMap map,
                                          List dates) {
    	
        do {
            int recordId = cursor.getInt(1);
            int status = cursor.getInt(2);
            long dateStamp = cursor.getLong(3);
            String guid = String.valueOf(dateStamp)+String.valueOf(recordId);
            if (dates.contains(Long.toString(dateStamp)) && status != 2) {
                map.put("l" + dateStamp, new String[] { guid,
                		String.valueOf(recordId),((String[])map.get("l" + dateStamp))[1]});
                dates.remove(String.valueOf(dateStamp));
            }else{
            	dates.remove(String.valueOf(dateStamp));
            }
        } while (cursor.moveToNext());
    }

    /**
     * Reads columns 1 to 4 as number, date, name and duration. For each row whose date groups full
     * records, a record is marked when its elements 0 to 3 match number, name, date and duration.
     * Marking replaces its value with a one-element array of its own key, and one row can mark
     * several entries. Any exception, such as a non-numeric element 3, stops the scan and is only
     * logged, so later rows go unchecked.
     */
    private static void checkCallDuplicates(HashMap map, Cursor cursor, HashMap guidsByDate) {
    	try{
            do {
                String number = cursor.getString(1);
                String date = cursor.getString(2);
                String recordedname = cursor.getString(3);
                int duration = cursor.getInt(4);
                if(guidsByDate.containsKey(date)){
                	String[] temp = (String[])guidsByDate.get(date);
                	for (int i = 0;i<temp.length;i++){
                		String[] str = (String[])map.get(temp[i]);
                		if (str!=null && equalStr(str[0], number) 
                        		&& equalStr(str[1], recordedname)
                        		&& equalStr(str[2], date)
                                && Integer.valueOf(str[3]) == duration) {

                            map.put(temp[i], new String[] { temp[i] });

                        } 
                	}
                }

            } while (cursor.moveToNext());
        } catch(Exception e){
	   			GlobalTool.printLog(" ExceptionFileName : "+Thread.currentThread().getStackTrace()[2].getFileName());
                GlobalTool.printLog(" ExceptionLineNum : "+Thread.currentThread().getStackTrace()[2].getLineNumber());
	   			Log.e("SYNC",
    "OperationMoveDouble.java checkGuidWhetherDoubleCall() exception !"); 
        } 
    }

    /**
     * Sorts entries by value length and type. Call records of length 5 or 6 give element 2 as
     * their date, and SMS records of length 5 give element 1. Any two-element value adds its key
     * minus the first character to keyDates.
     */
    private static void collectSelectionArgs(HashMap map,List keyDates,List recordDates,HashMap guidsByDate,int type) {
        int datesIndex = 0;
        for (Map.Entry entry : (Set<Map.Entry>)map.entrySet()) {
            String guidKey = (String)entry.getKey();
            String[] tempitem = (String[])entry.getValue();
            String temp = null;
            if ((tempitem.length == 6|| tempitem.length == 5) && (1000 == type)) {
                recordDates.add(tempitem[2]); // dates
                DebugLog.debug("Doublekey:addArgsForSelection.add(tempitem[2]) = "+ tempitem[2]);
                temp = tempitem[2];
                datesIndex++;
            } else if(tempitem.length == 5 && (1001 == type) ) {
                recordDates.add(tempitem[1]); // dates
                temp = tempitem[1];
                datesIndex++;
            }else if (tempitem.length == 2) {
                keyDates.add(guidKey.substring(1)); // key dates
            }
            
            // guidsByDate maps each record date to every key carrying it; e.g. keys k1 and k2 both
            // dated 1500 give 1500 mapped to {k1, k2}. The array is copied into one a slot longer,
            // since Java arrays cannot grow.
            if(null != temp && guidsByDate.containsKey(temp)){
            	int tempSize = ((String[])guidsByDate.get(temp)).length;
            	String[] temple = (String[])guidsByDate.get(temp);
            	String[] tem = new String[1+tempSize];
            	for(int i =0;i<tempSize;i++){
            		tem[i]=temple[i];
            	}
            	tem[tempSize] = guidKey; 
            	DebugLog.debug("--temp =" + temp + "------guid = "
						+ guidKey);
            	guidsByDate.put(temp, tem);
            }else{
            	guidsByDate.put(temp, new String[]{guidKey});
            }
        }
    }

    /**
     * True only for text Long.parseLong accepts: 1500 and -3 pass, while empty, null, 1.5 and
     * values beyond the long range fail.
     */
    private static boolean isNumber(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        try {
            Long.parseLong(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Treats null and empty as the same value: equalStr(null, "") is true and equalStr("", "5") is
     * false. A non-empty first argument must equal the second exactly.
     */
    private static boolean equalStr(String str1, String str2) {
        boolean updateFlag = false;

        if (!TextUtils.isEmpty(str1)) {
            if (str1.equals(str2)) {
                updateFlag = true;
            }
        } else {
            if(!TextUtils.isEmpty(str2)){
                updateFlag = false;
            }else{
                updateFlag = true;
            }
        }

        return updateFlag;
    }
    /**
     * Mirrors processCallCursor for SMS but reads columns 1 to 3 as status, id and date, in that
     * order. The key rebuild, guid form and per-date removal are the same.
     */
    private static void processSmsCursor(Cursor cursor, HashMap map,
            List dates) {
        do {
            int status = cursor.getInt(1);
            int smsId = cursor.getInt(2);
            long dateStamp = cursor.getLong(3);
            String guid = String.valueOf(dateStamp)+String.valueOf(smsId);
            if (dates.contains(Long.toString(dateStamp)) && status != 2) {
                map.put("l" + dateStamp, new String[]{guid,
                        String.valueOf(smsId),((String[])map.get("l" + dateStamp))[1]});
                dates.remove(String.valueOf(dateStamp));
            }else{
            	dates.remove(String.valueOf(dateStamp));
            }
        } while (cursor.moveToNext());
    }

    /**
     * Reads columns 1 to 4 as number, date, type and body and marks grouped records as
     * checkCallDuplicates does, comparing elements 0 to 3 with number, date, type and body. A
     * value whose length is not 5, such as one already marked, is marked without any comparison.
     * The body is compared with equals, so a null stored body raises an exception that ends the
     * scan.
     */
    private static void processSmsCursorAndCheck(HashMap map, Cursor cursor, HashMap guidsByDate) {
    	 try{
             do {
                 String number = cursor.getString(1);
                 String date = cursor.getString(2);
                 int type = cursor.getInt(3);
                 String body = cursor.getString(4);
                 if(guidsByDate.containsKey(date)){
                 	String[] temp = (String[])guidsByDate.get(date);
                 	for (int i = 0;i<temp.length;i++){
                 		String[] str = (String[])map.get(temp[i]);
                 		 if (null != str){
                 			if (str.length != 5
                 					|| (equalStr(str[0], number) 
                                 		&& equalStr(str[1], date)
                                 		&& (Integer.valueOf(str[2]) == type)
                                 		&&  (str[3].equals(body)))) {
                 				map.put(temp[i], new String[] { temp[i] });
                 			}
                         }
                 	}
                 }

             } while (cursor.moveToNext());
         } catch(Exception e){
	   			GlobalTool.printLog(" ExceptionFileName : "+Thread.currentThread().getStackTrace()[2].getFileName());
                GlobalTool.printLog(" ExceptionLineNum : "+Thread.currentThread().getStackTrace()[2].getLineNumber());	   		 
        } 
    }

}
