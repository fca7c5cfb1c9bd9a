/*
 * Builds the header parts of an outgoing SyncML message: size limits in a Meta and an optional
 * Cred. The credential string follows the same rule ClientSyncResponceXml uses to check the
 * server's echo, so both sides derive the same value.
 */
package com.sn.cloudsync.http.xml;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.ModifySharedPreference;
import com.mivaro.accountmanager.AccountUtils;
import com.mivaro.thirdClass.core.Authentication;
import com.mivaro.thirdClass.core.Cred;
import com.mivaro.thirdClass.core.Meta;

public class SyncHeaderGenerator {

	public static Meta initialMetaInfo() {
		Meta meta = new Meta();
		// Every call returns a new Meta with the same fixed limits.
		meta.setMaxMsgSize(262144L);
		meta.setMaxObjSize(5000000L);
		return meta;
	}

	/**
	 * Returns null when no credential string can be formed, so callers must handle a header
	 * without a Cred. The type and format come from stored preferences and may be null.
	 */
	public static Cred initialCredData(Context context) {
		Cred cred = null;
		Authentication authentication = null;
		Meta meta = null;
		String credType = ModifySharedPreference.getPreferencesStringValue(context, "global", "cred_type");
		String credFormat = ModifySharedPreference.getPreferencesStringValue(context, "global", "cred_format");
		String credData = null;
		if(AccountUtils.canUseAccountLogin(context)) {
		    String userId = SyncSettings.getUserId();
	        String userPass = AccountUtils.getAccountPassword(context);
	        String clientAuth = userId + ":" + userPass;
	        if(TextUtils.isEmpty(userId) && TextUtils.isEmpty(userPass)) {
	            credData = null;
	        } else {
	            // Base64.DEFAULT adds a trailing line break; the response check compares against
	            // the same encoding.
	            credData = Base64.encodeToString(clientAuth.getBytes(),Base64.DEFAULT);
	        }
		} else{
		    credData = ModifySharedPreference.getPreferencesStringValue(context, "global", "encrypt_user");
		}

        if (TextUtils.isEmpty(credData)) {
            GlobalTool.printLog("credData is null, maybe user can not login...");
        } else {
            //-----initial Authentication data
            authentication = new Authentication();
            //----initial Meta data
            meta = new Meta();
            //--set cred format
            meta.setFormat(credFormat);
            //--set cred type
            meta.setType(credType);
            authentication.setMeta(meta);
            authentication.setData(credData);
            //-----initial cred data
            cred = new Cred(authentication);
        }
		return cred;
	}
}
