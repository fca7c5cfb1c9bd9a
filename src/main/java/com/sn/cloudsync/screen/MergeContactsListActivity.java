/*
 * Lists contacts that look like duplicates and lets the user merge them. Each resume shows a wait
 * dialog and starts QueryContactsTask through loadContacts. matchContacts fills contactDataMap and
 * nameGroups from the contacts provider, and groupDuplicateContacts then trims nameGroups down to
 * groups whose members share a phone number or all lack one. refreshList shows the remaining
 * groups or the empty view. The merge button runs MergeContactsTask with merging set, so a later
 * resume does not reload, and clearing running stops both scans early.
 */
package com.sn.cloudsync.screen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.DebugLog;
import com.sn.cloudsync.common.DialogUtils;
import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.tools.ContactPhotoLoader;
import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.LoginTool;
import com.mivaro.accountmanager.util.HttpClientUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;

public class MergeContactsListActivity extends Activity implements View.OnClickListener {

    /**
     * Column order matters: matchContacts reads index 1 as the MIME type, 2 as the value, 3 as the
     * photo id and 4 (RAW_CONTACT_ID) as the key for each entry.
     */
    private static final String[] contactProjection = new String[]{Data.CONTACT_ID, Data.MIMETYPE, Data.DATA1,
            Data.PHOTO_ID, Data.RAW_CONTACT_ID};

    ContactPhotoLoader photoLoader;
    private ListView listView;
    private ContactListAdapter adapter;
    private Dialog progressDialog;
    private TextView progressText;
    private TextView emptyView;
    Button mergeButton;

    /**
     * Per-entry data keyed by the column 4 id; the inner map holds "name" (one element), "phone"
     * (every number in cursor order, duplicates kept) and "photo" (one photo id as text).
     */
    HashMap<Long, HashMap<String, String[]>> contactDataMap = new HashMap<Long, HashMap<String, String[]>>();
    /**
     * Display name mapped to the ids carrying it; after groupDuplicateContacts only names with at
     * least two matched ids remain, and an empty map disables the merge button.
     */
    HashMap<String, List<Long>> nameGroups = new HashMap<String, List<Long>>();
    /**
     * Each id placed in a surviving group, appended across all groups.
     */
    List mergedIds = new ArrayList();

    boolean cancelled = false;
    /**
     * When true, the next refreshList that finds no groups left shows the merge-success dialog
     * once and resets this flag first.
     */
    boolean needSuccessDialog = false;
    /**
     * Set when a merge starts; while true, onResume neither shows the wait dialog nor starts a new
     * query.
     */
    boolean merging = false;
    /**
     * Polled inside the loops of matchContacts and groupDuplicateContacts; once false both stop
     * and keep what they had gathered so far. onBackPressed clears it.
     */
    boolean running = false;

    Handler handler = new MergeContactsHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SysApplication.getInstance().registerActivity(this);
        setContentView(R.layout.contact_list_layout);
        initViews();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        photoLoader.stop();
        clearData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (photoLoader != null) {
            photoLoader.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (photoLoader != null) {
            photoLoader.resume();
        }
        // Reloads on every resume unless a merge is underway, so contacts changed while the screen
        // was hidden are picked up; a new progress dialog is built each time and type 0 selects
        // the loading text.
        if (!merging) {
            createProgressDialog();
            showProgressDialog(0);
            loadContacts();
        }
    }


    @Override
    public void onBackPressed() {
        // After super.onBackPressed, a dialog that is showing while no scan runs is only
        // dismissed; otherwise running is cleared so any scan in progress stops, and the activity
        // finishes.
        super.onBackPressed();
        if (progressDialog != null && progressDialog.isShowing()
                && !running && !isFinishing()) {
            dismissProgressDialog();
        } else {
            running = false;
            finish();
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.contact_merge_btn:
                startMerge();
                break;
            default:
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only a successful login result for LoginTool.START_SNACCOUNT_LOGIN_RESULT that
        // carries extras; the returned account is logged in and its cookie store is saved to
        // SyncSettings.
        if (Activity.RESULT_OK == resultCode && LoginTool.START_SNACCOUNT_LOGIN_RESULT == requestCode && data != null) {
            boolean isLoginedSuccess = data.getBooleanExtra("isLoginSuccess", false);
            if (isLoginedSuccess) {
                String userAccount = data.getStringExtra("request_result");
                boolean isAutoLogin = data.getBooleanExtra("isAutoLogin", true);
                LoginTool.doLogin(getApplicationContext(), "0", userAccount, isAutoLogin, null);
                CookieStore cookieStore = HttpClientUtils.getCookieStore(data);
                // Logs only whether a cookie store arrived, never its content.
                GlobalTool.printLog("cookieStore == " + (cookieStore == null ? "null" : "set"));
                SyncSettings.setCookieStore(cookieStore);
            }
        }
    }

    private void initViews() {
        listView = (ListView) findViewById(android.R.id.list);
        mergeButton = (Button) findViewById(R.id.contact_merge_btn);
        mergeButton.setOnClickListener(this);
        emptyView = (TextView) findViewById(R.id.contact_empty_txtview);

        // The loader is built once and reused; onPause and onResume pause and resume it.
        if (photoLoader == null) {
            photoLoader = new ContactPhotoLoader(this, R.drawable.main_userinfo_photo);
        }

        adapter = new ContactListAdapter(this);

        listView.setAdapter(adapter);
    }


    /**
     * Type 0 picks the loading text; any other value picks the merging text.
     */
    private void updateProgressText(int type) {
        if (progressText != null) {
            if (type == 0) {
                progressText.setText(R.string.merge_dialog_wait);
            } else {
                progressText.setText(R.string.merge_dialog_merging_wait);
            }
            progressText.postInvalidate();
        }
    }

    private void createProgressDialog() {
        LinearLayout view = (LinearLayout) getLayoutInflater().inflate(
                R.layout.merge_progress_dialog, null);
        progressDialog = DialogUtils.createWideDialog(this, view);
        progressText = (TextView) view.findViewById(R.id.message);
        // Touches outside are ignored; a back-key cancel goes to MergeCancelListener.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new MergeCancelListener(this));
    }

    final void showProgressDialog(int type) {
        // Does nothing if the dialog is missing, already showing or the activity is finishing, so
        // the text is only updated when the dialog is about to appear.
        if (progressDialog != null && !progressDialog.isShowing() && !isFinishing()) {
            updateProgressText(type);
            progressDialog.show();
        }
    }

    private void showMergeSuccessDialog() {
        RelativeLayout dialogView = (RelativeLayout) getLayoutInflater().inflate(
                R.layout.dialog_contact_merge_success, null);

        Button okBtn = (Button) dialogView.findViewById(R.id.merge_contact_recover_confirm_btn);
        Button cancelBtn = (Button) dialogView.findViewById(R.id.merge_contact_recover_cancel_btn);

        Dialog dialog = DialogUtils.createCenteredDialog(this, dialogView);
        // Confirm goes to MergeBackupClickListener; cancel and back only close the dialog through
        // their listeners.
        okBtn.setOnClickListener(new MergeBackupClickListener(this, dialog));
        cancelBtn.setOnClickListener(new DialogDismissClickListener(this, dialog));
        dialog.setOnCancelListener(new DialogCancelListener(this, dialog));
        if (dialog != null && !isFinishing()) {
            dialog.show();
        }
    }

    final void refreshList() {
        // No groups left means nothing to merge: the empty view shows and the button is disabled.
        if (nameGroups == null || nameGroups.size() <= 0) {
            emptyView.setVisibility(View.VISIBLE);
            mergeButton.setEnabled(false);

            if (needSuccessDialog) {
                needSuccessDialog = false;
                showMergeSuccessDialog();
            }
        } else {
            emptyView.setVisibility(View.GONE);
            mergeButton.setEnabled(true);
            adapter.notifyDataSetChanged();
        }

    }


    final void loadContacts() {
        new QueryContactsTask(this).execute();
    }

    private void clearData() {
        contactDataMap.clear();
        mergedIds.clear();
        nameGroups.clear();
    }

    final void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()
                && !isFinishing()) {
            progressDialog.dismiss();
        }
    }

    final void matchContacts() {

        // Starts from empty collections so a reload never mixes in data from an earlier scan.
        clearData();

        Cursor cursor = null;
        try {
            // Selects only name, phone and photo rows of contacts with a positive contact id,
            // ordered by contact_id.
            cursor = getApplicationContext().getContentResolver().query(
                    Data.CONTENT_URI,
                    contactProjection,
                    "(" + ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + " ='"
                            + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "' OR "
                            + ContactsContract.CommonDataKinds.Phone.MIMETYPE + " ='"
                            + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' OR "
                            + ContactsContract.CommonDataKinds.Photo.MIMETYPE + " ='"
                            + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "') AND "
                            + Data.CONTACT_ID + " > 0", null, "contact_id asc");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        if (!running) {
                            break;
                        }
                        long contactId = cursor.getLong(4);
                        HashMap contactDataItemMap;
                        if (contactDataMap.containsKey(contactId)) {
                            contactDataItemMap = (HashMap) contactDataMap.get(contactId);
                        } else {
                            contactDataItemMap = new HashMap();
                            contactDataMap.put(contactId, contactDataItemMap);
                        }
                        String mimetype = cursor.getString(1);

                        if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
                            String[] oldNames = new String[1];
                            String name = cursor.getString(2);
                            // Blank names are filed under "unknown", so all nameless entries fall
                            // into one name group.
                            if (TextUtils.isEmpty(name)) {
                                name = "unknown";
                            }
                            oldNames[0] = name;
                            contactDataItemMap.put("name", oldNames);
                            // Entries sharing a name collect their ids in one list, e.g. two
                            // entries named "Anna" give nameGroups {"Anna" -> [id1, id2]}.
                            if (nameGroups.containsKey(oldNames[0])) {
                                ((List) nameGroups.get(oldNames[0])).add(contactId);
                            } else {
                                List nameGroup = new ArrayList();
                                nameGroup.add(contactId);
                                nameGroups.put(oldNames[0], nameGroup);
                            }
                        } else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
                            String phone = cursor.getString(2);
                            // Spaces and dashes are removed so formatting does not hide a match:
                            // "138-0000 0000" becomes "13800000000". A null or empty number is
                            // stored unchanged.
                            if (!TextUtils.isEmpty(phone)) {
                                phone = phone.replace(" ", "");
                                phone = phone.replace("-", "");
                            }
                            // Each extra number grows the array by one and copies the old numbers
                            // first, so earlier numbers keep their order.
                            if (contactDataItemMap.containsKey("phone")) {
                                String[] phones = (String[]) contactDataItemMap.get("phone");
                                String[] newPhones = new String[phones.length + 1];
                                for (int i = 0, l = phones.length; i < l; i++) {
                                    newPhones[i] = phones[i];
                                }
                                newPhones[newPhones.length - 1] = phone;
                                contactDataItemMap.put("phone", newPhones);
                            } else {
                                contactDataItemMap.put("phone", new String[]{phone});
                            }
                        } else if (Photo.CONTENT_ITEM_TYPE.equals(mimetype) && !cursor.isNull(3)) {
                            contactDataItemMap.put("photo", new String[]{String.valueOf(cursor.getLong(3))});
                        }
                    } while (cursor.moveToNext());
                }
            }

        } catch (Exception ex) {
            // Any failure mid-scan is logged and the partly filled maps are kept; the finally
            // block closes the cursor either way.
            DebugLog.warn("match contacts for activity exception! /n" + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Compares every pair of ids inside each name group by phone numbers and keeps the union of
     * matched ids in targetList. Groups left with fewer than two ids are removed; the others are
     * overwritten with their matched ids, which are also added to mergedIds. Example: A and B both
     * hold {"5551234"} and C holds {"13800000000"}, so the group becomes [A, B] and C drops out.
     */
    final void groupDuplicateContacts() {
        if (nameGroups == null || nameGroups.size() == 0) {
            return;
        }


        Map.Entry entry;
        HashMap cloneMap = new HashMap();

        String key;
        List tempList;
        boolean flag;

        // Iterates a copy so entries of nameGroups can be removed during the loop; the copy is
        // shallow, so tempList is the very list nameGroups still holds for key.
        cloneMap = (HashMap) nameGroups.clone();
        for (Iterator it = cloneMap.entrySet().iterator(); it.hasNext(); ) {
            if (!running) {
                break;
            }
            entry = (Map.Entry) it.next();
            key = (String) entry.getKey();
            tempList = (List) entry.getValue();

            // A name carried by only one id has nothing to merge.
            if (tempList == null || tempList.size() < 2) {
                nameGroups.remove(key);
                continue;
            }

            int listSize = tempList.size();
            Long id;
            Long id2;

            List targetList = new ArrayList();

            for (int i = 0; i < listSize; i++) {
                if (!running) {
                    break;
                }
                id = (Long) tempList.get(i);
                if (id == 0) {
                    continue;
                }
                String[] phones;
                flag = false;
                for (int j = i + 1; j < listSize; j++) {
                    if (!running) {
                        break;
                    }
                    id2 = (Long) tempList.get(j);
                    if (id2 == 0) {
                        continue;
                    }
                    // Every id in a name group was also put into contactDataMap by matchContacts,
                    // so these lookups find an entry; a missing "phone" key is treated as no
                    // numbers.
                    phones = (String[]) ((HashMap) contactDataMap.get(id)).get("phone");
                    String[] phones2 = (String[]) ((HashMap) contactDataMap.get(id2)).get("phone");
                    if (phones == null) {
                        phones = new String[0];
                    }
                    if (phones2 == null) {
                        phones2 = new String[0];
                    }
                    // 两个都不含电话号码
                    if (phones.length == 0 && phones2.length == 0) {
                        if (!targetList.contains(id))
                            targetList.add(id);
                        if (!targetList.contains(id2)) {
                            targetList.add(id2);
                            flag = true;
                        } else {
                            flag = true;
                        }
                    }
                    // 第一个号码为空第二个号码不为空
                    else if (phones.length == 0 && phones2.length != 0) {
                        // A pair where only one side has numbers is never grouped, though either
                        // id can still join through another pair.
                        continue;
                        // 第一个号码不为空第二个号码为空
                    } else if (phones.length != 0 && phones2.length == 0) {
                        continue;
                    } else {
                        List phoneList = new ArrayList(phones.length);
                        for (String phone : phones) {
                            phoneList.add(phone);
                        }
                        // same counts the second id's numbers found among the first's. phoneNum
                        // counts the matches shorter than 11 characters. For example,
                        // {"13800000000","5551234"} against {"5551234"} gives same=1 and
                        // phoneNum=1. A missing (null) number never counts as shared.
                        int same = 0;
                        int phoneNum = 0;
                        for (String phone : phones2) {
                            if (phone != null && phoneList.contains(phone)) {
                                same++;
                                if (phone.length() < 11) {
                                    phoneNum++;
                                }
                            }
                        }
                        // same counts elements of phones2, so phones2.length >= same always holds;
                        // the two branches split on whether every shared number is shorter than 11
                        // characters, and both add the pair, so any shared number groups the two
                        // ids.
                        if (phones2.length >= same && same == phoneNum && same != 0) {
                            if (!targetList.contains(id)) {
                                targetList.add(id);
                            }
                            if (!targetList.contains(id2)) {
                                targetList.add(id2);
                                flag = true;
                            } else {
                                flag = true;
                            }
                        } else if (phones2.length >= same && same > phoneNum && same != 0) {
                            if (!targetList.contains(id)) {
                                targetList.add(id);
                            }
                            if (!targetList.contains(id2)) {
                                targetList.add(id2);
                            }
                            flag = true;
                        }
                    }
                }

                // flag only decides whether this debug line is logged.
                if (flag) {
                    DebugLog.debug(key + "  tempList = " + targetList.toString());
                }
            }

            // When no pair matched, targetList stays empty and the name is dropped.
            if (targetList == null || targetList.size() <= 1) {
                nameGroups.remove(key);
            } else {
                DebugLog.debug(key + "  tempList.size() > 1 = " + targetList.toString());
                // The list is cleared only after the pair loops finish, because it is the same
                // object as tempList.
                mergedIds.addAll(targetList);
                ((List) nameGroups.get(key)).clear();
                ((List) nameGroups.get(key)).addAll(targetList);
            }
        }

        if (nameGroups != null && nameGroups.size() == 0) {
            return;
        }

    }

    private void startMerge() {
        // Ignored when no groups remain; merging is set before the task starts so a resume during
        // the merge does not reload.
        if (nameGroups == null || nameGroups.size() == 0) {
            return;
        }

        showProgressDialog(1);
        merging = true;
        new MergeContactsTask(this).execute();

    }

}
