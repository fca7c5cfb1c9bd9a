/*
 * Binds SMS conversation rows from a cursor whose column 1 is a thread id. Each row shows a
 * contact name or address with a message count, a contact photo and a checkbox. The label and
 * address are cached per thread, and photo ids per number, so later binds skip the
 * content-provider queries. Check state lives in selections plus the static checkedCount.
 * ThreadCheckListener flips them on taps, and the listener and the notify methods report all, none
 * or some checked to the handler as messages 1, 0 and 3.
 */
package com.sn.cloudsync.screen;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract.Data;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.tools.ContactPhotoLoader;
import com.sn.cloudsync.tools.GlobalTool;

import java.util.ArrayList;
import java.util.HashMap;

public class SmsThreadAdapter extends CursorAdapter{
	
	private Context context;
	Cursor cursor;
	private LayoutInflater inflater;
	private int count;
	/**
	 * Holds one Integer per cursor row by position: 0 for unchecked, 1 for checked. It starts as
	 * all zeros and is grown by notifyDataSetChanged.
	 */
	public ArrayList selections;
	private HashMap threadNames = new HashMap();
	/**
	 * Keyed by phone number. Only numbers that matched a contact are stored, so unmatched numbers
	 * are queried again on every bind.
	 */
	private HashMap photoIds = new HashMap();
	private HashMap addresses = new HashMap();
	private ContactPhotoLoader photoLoader;
	private boolean photoLoadEnabled = true;
	/**
	 * Static, so every adapter instance shares this count; ThreadCheckListener changes it by one
	 * per tap.
	 */
	public static int checkedCount = 0;
	private int position;
	public TextView checkButton;
	private LinearLayout itemLayout;
	Handler handler = new Handler();
	
	public SmsThreadAdapter(Context ctx, int layout, Cursor curs, Handler temp_handler) {
		super(ctx, curs);
		cursor = curs;
		this.context = ctx;
		this.handler = temp_handler;
		inflater = LayoutInflater.from(context);
		selections = new ArrayList();
		if(curs != null){
			count = curs.getCount();
		}
		else{
			count = 0;
		}
		if(photoLoader == null){
			photoLoader = new ContactPhotoLoader(context, R.drawable.message_photo);
		}
		for(int i = 0;i < count; i++) {
			selections.add(0);
		}
	}
	
	private long queryPhotoId(String phoneNumber) {
		// A number that yields no caller-id min match gets photo id 0 without any query.
		if(PhoneNumberUtils.toCallerIDMinMatch(phoneNumber) == null) {
			return 0;
		}
		long photoID = 0;
		String callerSelection = "PHONE_NUMBERS_EQUAL(data1,?) AND mimetype='vnd.android.cursor.item/phone_v2'" +
				" AND raw_contact_id IN " +
				"(SELECT raw_contact_id " +
				" FROM phone_lookup" +
				" WHERE min_match GLOB('+*'))";
		// The + inside GLOB('+*') is replaced with the min-match key, so the subquery keeps raw
		// contacts whose min_match starts with that key. The full number is still compared by
		// PHONE_NUMBERS_EQUAL through the ? argument.
		String tempSelection = callerSelection.replace("+", PhoneNumberUtils.toCallerIDMinMatch(phoneNumber));
		Cursor contactCursor = null;
		// Any exception from the query is swallowed, and the result stays 0.
		try {
			contactCursor = context.getContentResolver().query(Data.CONTENT_URI, new String[] {Data.CONTACT_ID, Data.PHOTO_ID},
					tempSelection, new String[] {phoneNumber}, null);
			if(contactCursor != null && contactCursor.moveToFirst()){
				photoID = contactCursor.getLong(1);
				photoIds.put(phoneNumber, photoID);
			}
			else{
				photoID = 0;
			}
		} catch(Exception e) {
			
		} finally {
			if(contactCursor != null) {
				contactCursor.close();
				contactCursor = null;
			}
		}
		return photoID;
	}
	
	 /**
	  * Builds the label once per thread. It reads the thread's messages of type other than 3,
	  * newest first, takes the newest message's address, and prefers a matching contact name over
	  * the address. With more than one message the count is appended: for example, Ann with 5
	  * messages gives "Ann (5)". That label is later split at the first ( into "Ann " and "(5)".
	  */
	 public void bindView(View view, Context context, Cursor cursor) {
		 
		if(cursor != null && !cursor.isClosed()){
			// 根据Cursor获取数据
			int threadId = cursor.getInt(1);
			// 绑定数据到Item
			TextView text = (TextView) view.findViewById(R.id.layout_sms_text);
			TextView number = (TextView) view.findViewById(R.id.layout_sms_text_number);
			ImageView imageview = (ImageView) view.findViewById(R.id.layout_sms_image);
			itemLayout = (LinearLayout) view.findViewById(R.id.linearlayout);
			String tempText = null;
			if(!threadNames.containsKey(threadId)){
				Cursor tempCursor = null;
				try{
					tempCursor = context.getContentResolver().query(Uri.parse("content://sms/"), null,
							" thread_id= " + Integer.toString(threadId) + " and type!= 3", null, "date desc");
					// If the query returns no rows, getString throws. The catch only logs, nothing
					// is cached, no photo is loaded, and the count view is cleared while the name
					// view keeps its old text.
					tempCursor.moveToFirst();
					int amsoucnt = tempCursor.getCount();
					String str = tempCursor.getString(tempCursor.getColumnIndex("address"));
					addresses.put(threadId, str);

					String thread = queryDisplayName(str, context);
					if(thread == null){
						
						if(amsoucnt == 1){
							tempText = new StringBuilder(String.valueOf(str)).toString();
							threadNames.put(threadId, tempText);
						}
						else{
							tempText = new StringBuilder(String.valueOf(str)).append(" (").append(amsoucnt).append(
									")").toString();
							threadNames.put(threadId, tempText);
						}
					}
					else{
						if(amsoucnt == 1){
							tempText = new StringBuilder(String.valueOf(thread)).toString();
							threadNames.put(threadId, tempText);
						}
						else{
							tempText = new StringBuilder(String.valueOf(thread)).append(" (").append(
									amsoucnt).append(")").toString();
							threadNames.put(threadId, tempText);
						}
					}
					
				} catch(Exception e) {
					GlobalTool.printLog(" ExceptionFileName : "+ Thread.currentThread().getStackTrace()[2].getFileName());
					GlobalTool.printLog(" ExceptionLineNum : "+ Thread.currentThread().getStackTrace()[2].getLineNumber());
				} finally {
					if(tempCursor != null) {
						tempCursor.close();
					}
				}
			}
			else{
				tempText = (String)threadNames.get(threadId);
			}
			// A cached photo id for the thread's address is loaded directly. An uncached address
			// triggers queryPhotoId. A thread whose address was never cached gets no photo call.
			if(photoIds.containsKey(addresses.get(threadId))){
				photoLoader.loadPhoto(imageview, (Long)photoIds.get((String) addresses.get(threadId)));
			}
			else if(addresses.containsKey(threadId)){
				loadContactPhoto(imageview, (String) addresses.get(threadId));
			}
			if(tempText != null){
				text.setText(tempText.split("\\(")[0]);
				if(tempText.split("\\(").length > 1){
					number.setText("("+tempText.split("\\(")[1]);
				}
				else{
					number.setText(null);
				}
			}
			else{
				number.setText(null);
			}
		}
	}
	
	private void loadContactPhoto(ImageView imageView, String phoneNumber){
		long photoId = queryPhotoId(phoneNumber);
		photoLoader.loadPhoto(imageView, photoId);
	}
	
	/**
	 * Uses the same selection as queryPhotoId but returns the first match's DISPLAY_NAME. It
	 * returns null when no min match can be formed, when nothing matches, or when the query
	 * throws.
	 */
	public static String queryDisplayName(String phoneNumber, Context context) {
		if(PhoneNumberUtils.toCallerIDMinMatch(phoneNumber) == null) {
			return null;
		}
		String displayName = null;
		String callerSelection = "PHONE_NUMBERS_EQUAL(data1,?) AND mimetype='vnd.android.cursor.item/phone_v2'" +
				" AND raw_contact_id IN " +
				"(SELECT raw_contact_id " +
				" FROM phone_lookup" +
				" WHERE min_match GLOB('+*'))";
		String tempSelection = callerSelection.replace("+", PhoneNumberUtils.toCallerIDMinMatch(phoneNumber));
		
		Cursor contactCursor = null;
		try {
			contactCursor = context.getContentResolver().query(Data.CONTENT_URI, new String[] {Data.DISPLAY_NAME},
					tempSelection, new String[] {phoneNumber}, null);
			if(contactCursor != null && contactCursor.moveToFirst()){
				displayName = contactCursor.getString(0);
			}
		} catch(Exception e) {
			
		} finally {
			if(contactCursor != null) {
				contactCursor.close();
				contactCursor = null;
			}
		}
		return displayName;
	}
	
	public int getCount(){
		// Counts through the cursor field set in the constructor, not through CursorAdapter's own
		// cursor.
		return cursor.getCount();
	}
	  
	public long getItemId(int postion){
		this.position = postion;
		return super.getItemId(postion);
	}

	public View getView(int position, View convertView, ViewGroup paramViewGroup) {
		this.position = position;
        // Because getView is fully overridden, it positions the cursor itself before newView and
        // bindView read it. A position the cursor cannot reach throws.
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        View v;
        if (convertView == null) {
            v = newView(context, cursor, paramViewGroup);
        } else {
            v = convertView;
        }
        bindView(v, context, cursor);
    	checkButton = (TextView) v.findViewById(R.id.layout_sms_button);
		// bindView has just set itemLayout from this same view, so the tag carries this row's
		// position to ThreadCheckListener.
		itemLayout.setTag(this.position);
		itemLayout.setOnClickListener(new ThreadCheckListener(this));
		// selections must already hold an entry for this position; rows added after construction
		// depend on notifyDataSetChanged having grown the list.
		if((Integer)selections.get(position) == 0){
			checkButton.setBackgroundResource(R.drawable.checkbox_unselected);
		}
		else{
			checkButton.setBackgroundResource(R.drawable.checkbox_selected);
		}
        return v;
    }

	public View newView(Context context, Cursor cursor, ViewGroup paramViewGroup) {
		// 依据layout_sms_item布局产生视图对象
		final View view = inflater.inflate(R.layout.layout_sms_item, paramViewGroup, false);
		return view;
	}
	
	/**
	 * Grows selections by one unchecked entry for each row the cursor has gained. The handler
	 * then gets 1 when all rows are checked, 0 when none are, and 3 otherwise. Example: with 0
	 * rows and 0 checked, only 1 is sent.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		while(cursor.getCount() > selections.size()){
			selections.add(0);
		}
		if(checkedCount == cursor.getCount()){
			handler.sendEmptyMessage(1);
		}
		else if(checkedCount == 0){
			handler.sendEmptyMessage(0);
		}
		if(checkedCount != cursor.getCount() && checkedCount != 0){
			handler.sendEmptyMessage(3);
		}
	}
	
	@Override
	public void notifyDataSetInvalidated() {
		// Unlike notifyDataSetChanged, this neither grows selections nor sends message 3, and its
		// messages go out before the base invalidation.
		if(checkedCount == cursor.getCount()){
			handler.sendEmptyMessage(1);
		}
		else if(checkedCount == 0){
			handler.sendEmptyMessage(0);
		}
		super.notifyDataSetInvalidated();
	}
}
