/*
 * Fills list rows from a list of maps. For each row it inflates layoutId afresh and copies the
 * value under keys[i] into the view with id viewIds[i]: Integer or Drawable values become image
 * backgrounds, and strings become text. In item_history rows, codes in the history_tx4 column are
 * swapped for string resources. In item_more rows, rows 0 and 1 get a button wired to
 * MoreClickListener, and row 0 shows either the logged-in user name with a logout button or a
 * sign-in prompt. MoreClickListener reads the adapter's context, activity and userId fields.
 */
package com.sn.cloudsync.screen;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.ModifySharedPreference;
import com.mivaro.accountmanager.AccountUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MoreAdapter extends BaseAdapter {
	private LayoutInflater inflater;// 视图容器
	private List items;
	private int layoutId;
	private String[] keys;
	private int[] viewIds;
	/**
	 * Not set in this class; MoreClickListener writes it from SyncSettings just before it builds
	 * the logout request.
	 */
	String userId;
	/**
	 * Null until setActivity is called; MoreClickListener hands it to AccountUtils and LoginTool
	 * when row 0's button is tapped.
	 */
	Activity activity;
	private int currentPosition;
	/**
	 * Filled while row 0 is drawn in the logged-in state, either from the system account or from
	 * the saved login data.
	 */
	private String accountName;

	Context context;


	/**
	 * 构造函数
	 * 
	 * @param context
	 *            上下文对象
	 * @param items
	 *            比如List<Map<String,Object>>()
	 * @param layoutId
	 *            每个子项的布局id比如单张图片的布局ID
	 * @param keys
	 *            Map对象里面的键名称
	 * @param viewIds
	 *            条目里对应子元素的属性
	 */
	public MoreAdapter(Context context, List items, int layoutId, String[] keys,
                       int[] viewIds, String accountName) {
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		this.layoutId = layoutId;
		this.keys = keys;
		this.viewIds = viewIds;
		this.context = context;

	}

	/**
	 * Only row 1 gets its background here, from the contactpicture preference with a default of
	 * false. Each call attaches a new MoreClickListener that captures this position and this
	 * button, so a later tap acts on the row it was bound for.
	 */
	private void bindMoreButton(View layout, int currentPosition) {
		Button iv_more = (Button) layout.findViewById(R.id.iv_more);
		if (currentPosition == 1) {
			if (ModifySharedPreference.getPreferencesBooleanValue(context,
					"global", "contactpicture", false)) {
				iv_more.setBackgroundResource(R.drawable.more_btn_on);
			} else {
				iv_more.setBackgroundResource(R.drawable.more_btn_off);
			}
		}
		iv_more.setOnClickListener(new MoreClickListener(this, currentPosition,
				iv_more));
	}

	
	
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * One row per list entry; getItem returns the entry itself, and the item id is just the
	 * position.
	 */
	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored and a new view is inflated on every call, so nothing set on an
		// earlier row can leak into this one.
		View layout = inflater.inflate(layoutId, null);
		currentPosition = position;

		// keys and viewIds are paired by index, so viewIds needs at least keys.length entries.
		for (int i = 0; i < keys.length; i++) {
			// 获取到你需要显示的子控件对象
			if (layout.findViewById(viewIds[i]) instanceof ImageView) {
				ImageView imgView = (ImageView) layout.findViewById(viewIds[i]);
				if (((Map) items.get(position)).get(keys[i]) != null
						&& ((Map) items.get(position)).get(keys[i]) instanceof Integer) {
					imgView.setBackgroundResource((Integer) ((Map) items
							.get(position)).get(keys[i]));
				}

				if (((Map) items.get(position)).get(keys[i]) != null
						&& ((Map) items.get(position)).get(keys[i]) instanceof Drawable) {
					imgView.setBackgroundDrawable((Drawable) ((Map) items
							.get(position)).get(keys[i]));

				}

			}

			else if (layout.findViewById(viewIds[i]) instanceof TextView) {
				TextView smalltv_more = (TextView) layout
						.findViewById(viewIds[i]);
				// The value is cast to String, so a non-string value throws ClassCastException
				// here.
				smalltv_more.setText((String) ((Map) items.get(position))
						.get(keys[i]));

				// A matching code replaces the raw text with its string resource; for example,
				// "2001" shows contact_all_restore. An unlisted code keeps the raw text, and a
				// null value throws on equals.
				if (layoutId == R.layout.item_history
						&& viewIds[i] == R.id.history_tx4) {
					
					if (((Map<String, String>) items
                            .get(position)).get(keys[i]).equals("1000")) {
						smalltv_more.setText(context
								.getString(R.string.calllog_all_backup));
					}

					if (((Map<String, String>) items
                            .get(position)).get(keys[i]).equals("1001")) {
						smalltv_more.setText(context
								.getString(R.string.calllog_all_restore));
					}

					if (((Map<String, String>) items
                            .get(position)).get(keys[i]).equals("1002")) {
						smalltv_more.setText(context
								.getString(R.string.calllog_difference_backup));
					}
					
					if (((Map<String, String>) items
                            .get(position)).get(keys[i]).equals("1003")) {
                        smalltv_more.setText(context
                                .getString(R.string.calllog_difference_restore));
					}
					
					
					if (((Map<String, String>) items
                            .get(position)).get(keys[i]).equals("2000")) {
						smalltv_more.setText(context
								.getString(R.string.contact_all_backup));
					}

					if (((Map<String, String>) items
                            .get(position)).get(keys[i]).equals("2001")) {
						smalltv_more.setText(context
								.getString(R.string.contact_all_restore));
					}
					
					if (((Map<String, String>) items
                            .get(position)).get(keys[i]).equals("2002")) {
						smalltv_more.setText(context
								.getString(R.string.contact_difference_backup));
					}
					
					if (((Map<String, String>) items
                            .get(position)).get(keys[i]).equals("2003")) {
						smalltv_more.setText(context
								.getString(R.string.contact_difference_restore));
					}
					
					
					
					if (((Map<String, String>) items
                            .get(position)).get(keys[i]).equals("3000")) {
						smalltv_more.setText(context
								.getString(R.string.message_all_backup));
					}

					if (((Map<String, String>) items
                            .get(position)).get(keys[i]).equals("3001")) {
						smalltv_more.setText(context
								.getString(R.string.message_all_restore));
					}
					
					if (((Map<String, String>) items
                            .get(position)).get(keys[i]).equals("3002")) {
						smalltv_more.setText(context
								.getString(R.string.message_difference_backup));
					}
					
					if (((Map<String, String>) items
                            .get(position)).get(keys[i]).equals("3003")) {
						smalltv_more.setText(context
								.getString(R.string.message_difference_restore));
					}
					
					if (((Map<String, String>) items
                            .get(position)).get(keys[i]).equals("3004")) {
						smalltv_more.setText(context
								.getString(R.string.message_choose_backup));
					}
					
					
					if (((Map<String, String>) items
                            .get(position)).get(keys[i]).equals("4000")) {
						smalltv_more.setText(context
								.getString(R.string.picture_backup));
					}
					
					if (((Map<String, String>) items
                            .get(position)).get(keys[i]).equals("4001")) {
						smalltv_more.setText(context
								.getString(R.string.picture_recover));
					}
					
				}

				// smalltv_more控件在position大于1且不为4时设置不可见

				if (viewIds[i] == R.id.smalltv_more) {

					// For example, positions 2, 3 and 5 hide the subtitle, while 0, 1 and 4 keep
					// it.
					if (position > 1 && position != 4) {
						smalltv_more.setVisibility(View.GONE);
					}

				}
			}

			else {
				// Because Button extends TextView, a button id listed in viewIds is filled as text
				// in the branch above and never reaches this one.
				GlobalTool.printLog("扩展其他的控件");

			}

		}

		// Only rows 0 and 1 of item_more show the button and get a listener; rows above 1 hide it.
		if (layoutId == R.layout.item_more
				&& (position == 0 || position == 1)) {
			Button iv_more = (Button) layout.findViewById(R.id.iv_more);
			iv_more.setVisibility(View.VISIBLE);
			bindMoreButton(layout, currentPosition);

		} else if (layoutId == R.layout.item_more && (position > 1)) {
			Button iv_more = (Button) layout.findViewById(R.id.iv_more);
			iv_more.setVisibility(View.GONE);

		}

		// Row 0 is handled after the generic loop, so the texts and button state set here override
		// whatever the map supplied.
		if (layoutId == R.layout.item_more && position == 0) {

			TextView bigtv_more = (TextView) layout
					.findViewById(R.id.bigtv_more);

			TextView smalltv_more = (TextView) layout
					.findViewById(R.id.smalltv_more);

			Button iv_more = (Button) layout.findViewById(R.id.iv_more);
			
			if (SyncSettings.isLoggedIn()) {
							
				// If AccountUtils allows account login, the name comes from the system account.
				// Otherwise it is the first key of the decoded login_data map, and because that
				// map is a HashMap, "first" is simply whatever its iteration yields first.
				if(AccountUtils.canUseAccountLogin(context)){
					accountName = AccountUtils.getAccountName(context);
				}else {
					String credData = ModifySharedPreference
							.getPreferencesStringValue(context,
									"global",
									"login_data");
					if (!TextUtils.isEmpty(credData)) {

						HashMap<String, String> map = GlobalTool
								.decodeCredData(credData);
						if (map != null && !map.isEmpty()) {
							Iterator<Map.Entry<String, String>> iter = map
									.entrySet().iterator();

							if (iter.hasNext()) {
								Map.Entry<String, String> entry = iter.next();
								accountName = entry.getKey();

							}
						}

					} else {
						GlobalTool.printLog("credData is null");
					}
				}

				bigtv_more.setText(SyncSettings.getUserName());
				smalltv_more.setVisibility(View.GONE);

				// When logged in, the row's button turns into a logout button, and the listener
				// bound below performs the logout.
				iv_more.setText(R.string.setting_logout);
				
				iv_more.setBackgroundResource(R.drawable.button_logout_state);
				
				

			} else {

				bigtv_more.setText(context.getResources().getString(
						R.string.activity_more_item11));

				smalltv_more.setText(context.getResources().getString(
						R.string.activity_more_item12));

				// When logged out, the button is hidden, leaving only the two sign-in prompt
				// texts.
				iv_more.setVisibility(View.GONE);
			}

			// Row 0 already got a listener in the earlier bindMoreButton call; this call sets a
			// fresh one, and it replaces the first because a view holds only one click listener.
			bindMoreButton(layout, currentPosition);

		}

		return layout;

	}



}
