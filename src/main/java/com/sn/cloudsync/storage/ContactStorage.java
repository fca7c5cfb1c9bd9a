/*
 * Restores contacts through ContactSync and then writes their luids back once the database reports
 * the change. recoverAll and recoverByLastModify empty the static modelList and start a sync whose
 * messages go to a ContactStorageHandler. That handler enables the DbChangeNotifier when it gets
 * message 1001. onDbChanged then runs updateLuidsAfterRecover, which resolves raw ids to contact
 * ids for syncType 0 or 1 items and sends the rest on by displayName. Both groups are applied with
 * ContactSyncService.mLastModifyTime. modelList is static, so each constructor replaces it for
 * every instance.
 */
package com.sn.cloudsync.storage;

import android.content.Context;
import android.database.Cursor;
import android.os.Message;
import android.text.TextUtils;

import com.sn.cloudsync.common.ContactItem;
import com.sn.cloudsync.common.DebugLog;
import com.sn.cloudsync.dedup.ContactDao;
import com.sn.cloudsync.service.ContactSyncService;
import com.sn.cloudsync.sync.ContactSync;
import com.sn.database.observer.DbChangeNotifier;
import com.sn.database.observer.OnDbChangeListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactStorage implements OnDbChangeListener {
    /**
     * Set while a recover waits for the database change callback
     */ 
    public static boolean recoverPending = false;

    /**
     * A list of a contact item after recovery
     */ 

    public static List<ContactItem> modelList = new ArrayList<ContactItem>();
    
    /**
     * Context of application
     */
    private Context context;

    /**
     * Handler for ContactSyncService
     */
    ContactSyncService.ContactServiceHandler serviceHandler;

    /**
     * Handler for ContactStorage
     */
    private ContactStorageHandler storageHandler;

    /**
     * Manager for db changes
     */
    DbChangeNotifier dbManager;

    /**
     * Created only by the two-argument constructor; the no-argument constructor leaves it,
     * context, serviceHandler and dbManager null.
     */
    private ContactSync contactSyncer;

    /**
     * Set from arg2 of message 1001 by the handler and sent back in arg2 of message 1001 to the
     * service.
     */
    int resultCount = 0;
    public ContactStorage(){
        modelList = new ArrayList<ContactItem>();
        storageHandler = new ContactStorageHandler(this);
    }

    /**
     * Registers this object as the single listener of the shared notifier, replacing any earlier
     * one.
     */
    public ContactStorage(Context ctx, ContactSyncService.ContactServiceHandler paramHandler) {
        
        context = ctx;
        modelList = new ArrayList<ContactItem>();
        storageHandler = new ContactStorageHandler(this);
        serviceHandler = paramHandler;
        contactSyncer = new ContactSync(ctx, storageHandler);

        dbManager = DbChangeNotifier.getInstance();
        dbManager.setListener(this);
    }

    /**
     * sel is a "raw_id IN (...)" clause; for each row whose raw_id is a key of mIdPosMap, the
     * model at the mapped position gets its displayName set to the row's _id, which is also
     * returned. For example, map {"15"→3} and a row with raw_id 15 and _id 42 give
     * modelList[3].displayName "42" and the list ["42"].
     */
    private List queryLuidsByContactId(String sel, HashMap mIdPosMap) {
        Cursor cursor = null;
        List<String> updateLuidList = new ArrayList<String>();
        try {
            cursor = ContactDao.queryBySelection(context, sel);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        int raw_id = cursor.getInt(cursor.getColumnIndex("raw_id"));
                        int contactId = cursor.getInt(cursor.getColumnIndex("_id"));
                        if (mIdPosMap.containsKey(Integer.toString(raw_id))) {
                            // update the matching model of the model list
                            ContactItem model = (ContactItem) getModelList()
                                .get((Integer) mIdPosMap.get(Integer.toString(raw_id)));
                            model.displayName = Integer.toString(contactId);
                            updateLuidList.add(model.displayName);

                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            // A failure ends the scan, and the luids collected so far are still returned.
            DebugLog.warn("ContactStorage.java queryLuidByContactIdFromSYNC() exception!!");
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return updateLuidList;
    }

    public static void deleteFromContacts(Context context, String[] deleteLuids,
            long syncTime) {
        ContactSync.updateRawContacts(context, syncTime, deleteLuids);
    }

    /**
     * subId 1 inserts and subId 2 updates; any other value, a null list or an empty list does
     * nothing.
     */
    private void applyLuids(List actLogsList, long syncTime, int subId) {
        if (actLogsList == null || actLogsList.size() == 0)
            return;
        String[] updatedLuidArray = (String[]) actLogsList.toArray(new String[actLogsList.size()]);
        if (1 == subId) {
            ContactSync.insertRawContacts(context, syncTime, updatedLuidArray);
        } else if (2 == subId) {
            ContactSync.updateRawContacts(context, syncTime, updatedLuidArray);
        }
    }

    /**
     * Empties the shared modelList after the insert, so the items are gone for every instance.
     */
    public static void addContacts(Context context, String[] actConstants, long time) {
        ContactSync.insertRawContacts(context, time, actConstants);
        clearModelList();
    }

    public static List<ContactItem> getModelList() {
        if (modelList == null) {
            modelList = new ArrayList<ContactItem>();
        }
        return modelList;
    }

    public static void clearModelList() {
        if (modelList != null) {
            modelList.clear();
        } else {
            modelList = new ArrayList<ContactItem>();

        }
    }

    /**
     * A shallow copy with capacity size plus one; the items themselves are shared, so changing a
     * copied item changes modelList too.
     */
    public List<ContactItem> copyModelList() {
        List copy = null;
        int size = getModelList().size() + 1;
        if (getModelList() != null || size != 0)

        {
            copy = new ArrayList<ContactItem>(size);

            for (ContactItem model : getModelList()) {
                copy.add(model);
            }
        }
        return copy;

    }

    /**
     * Clears earlier results first so that items from a previous run are not matched against this
     * one.
     */
    public void recoverAll(Context context) {
        clearModelList();
        contactSyncer.startContactSync(context, storageHandler);
    }

    public void recoverByLastModify(Context context, long lastModify) {
        clearModelList();
        contactSyncer.syncContactsByIds(context, lastModify, storageHandler);
    }

    /**
     * Clearing the old list empties it for anyone still holding it; the static field then points
     * at the given list itself.
     */
    public void setModelList(List modelList) {
        if (this.modelList == null) {
            this.modelList = new ArrayList<ContactItem>();
        } else
            this.modelList.clear();
        this.modelList = modelList;
    }

    @Override
    public void onDbChanged() {
        DebugLog.debug("onSuccessful() all recover or little recover");
        // Turns the notifier off before any work; an empty modelList ends here without sending
        // anything to the service.
        recoverPending = false;
        dbManager.setEnabled(recoverPending);
        if (getModelList() == null || getModelList().size() == 0)
            return;
        updateLuidsAfterRecover();

    }

    public void updateLuidsAfterRecover() {
        HashMap mIdPosMap = new HashMap();
        HashMap sysIdPosMap = new HashMap();
        List actLogsToBeInserted = new ArrayList();
        List actLogsToBeUpdated = new ArrayList();

        StringBuffer selectionSB = new StringBuffer();
        selectionSB.append("raw_id IN (");
        int i = 0;
        DebugLog.debug("size  = " + getModelList().size());
        // i counts every model, including skipped ones, so it stays equal to the item's index in
        // modelList.
        for (ContactItem model : copyModelList()) {
            if (model.address != null
                    && !(model.address.equalsIgnoreCase("0") 
                    || model.address.equalsIgnoreCase("-1"))) {
                if (model.syncType == 0 
                    || 1 == model.syncType) {
                    mIdPosMap.put(model.address, i);
                    selectionSB.append(model.address + ",");
                } else {
                    if (!TextUtils.isEmpty(model.displayName)) {
                        actLogsToBeUpdated.add(model.displayName);
                    }
                }
                DebugLog.debug("model.luid =" + model.displayName);
                DebugLog.debug("model._Id =" + model.address);

            }
            i++;
        }

        if (mIdPosMap.size() != 0) {
            // Drops the trailing comma, so "raw_id IN (15,20," becomes "raw_id IN (15,20)".
            selectionSB.setLength(selectionSB.length() - 1);
            selectionSB.append(")");
            DebugLog.debug("recover update sync luids's size is not 0");
            DebugLog.debug("selection = " + selectionSB.toString());
            actLogsToBeInserted.addAll(queryLuidsByContactId(selectionSB.toString(), mIdPosMap));
            int size = getModelList().size();
            // Items still without a displayName after the query, and with an address that is
            // neither empty nor "0", are saved by index and numeric address through
            // ContactSync.saveContacts.
            for (int a = 0; a < size; a++) {
                if (TextUtils.isEmpty(getModelList().get(a).displayName)) {
                    String _id = getModelList().get(a).address;
                    if (!(TextUtils.isEmpty(_id)) && !"0".equals(_id)) {
                        sysIdPosMap.put(a, Integer.valueOf(_id));
                    }
                }
            }
            if (sysIdPosMap != null && sysIdPosMap.size() != 0) {
                ContactSync.saveContacts(context, sysIdPosMap);
                DebugLog.warn("The empty luid's count is " + sysIdPosMap.size());
            }
        } else {
            selectionSB.append(")");
        }
        // Message 1001 goes to the service before the luids are applied below.
        Message msg = new Message();
        msg.what = 1001;
        msg.arg2 = resultCount;
        serviceHandler.sendMessage(msg);

        try {
            // Updates are applied before inserts, then contact data is cleared; any failure is
            // only logged.
            applyLuids(actLogsToBeUpdated, ContactSyncService.mLastModifyTime,
                    2);
            applyLuids(actLogsToBeInserted, ContactSyncService.mLastModifyTime,
                    1);
            ContactSync.clearContactData(context);
        } catch (Exception e) {
            DebugLog.warn("getLuidAfterRecoverSuccessful() exception!!");
        }
    }

    public void startContactSync() {
        contactSyncer.startBackup();
    }

    public void stopContactSync() {
        contactSyncer.startRestore();
    }
}
