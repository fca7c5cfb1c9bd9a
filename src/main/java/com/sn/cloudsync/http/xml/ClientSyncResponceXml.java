/*
 * Parses a server SyncML reply and writes what it finds into a SyncExchangeData object shared with
 * the request side. saxResponseData converts the XML into a SyncML tree and checks the header:
 * session, cancellation, message id, credentials and response URI. Only if the header passes does
 * it walk the body commands. Status commands fill a map from local source id to status, target ref
 * and origin string; Alert commands update the last anchor; Sync commands turn their Add, Replace
 * and Delete items into ContactItem rows. Results reach the caller through the exchange data and
 * through handler messages 6 and 18.
 */
package com.sn.cloudsync.http.xml;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.sn.cloudsync.common.ContactItem;
import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.http.SyncEngineManager;
import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.JibxTool;
import com.sn.cloudsync.tools.ModifySharedPreference;
import com.sn.cloudsync.tools.SyncDataChanger;
import com.mivaro.accountmanager.AccountUtils;
import com.mivaro.thirdClass.core.Add;
import com.mivaro.thirdClass.core.Alert;
import com.mivaro.thirdClass.core.Authentication;
import com.mivaro.thirdClass.core.ComplexData;
import com.mivaro.thirdClass.core.Cred;
import com.mivaro.thirdClass.core.Delete;
import com.mivaro.thirdClass.core.Item;
import com.mivaro.thirdClass.core.Replace;
import com.mivaro.thirdClass.core.Source;
import com.mivaro.thirdClass.core.SourceRef;
import com.mivaro.thirdClass.core.Status;
import com.mivaro.thirdClass.core.Sync;
import com.mivaro.thirdClass.core.SyncHdr;
import com.mivaro.thirdClass.core.SyncML;
import com.mivaro.thirdClass.core.Target;
import com.mivaro.thirdClass.core.TargetRef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One instance can serve many replies. Each saxResponseData call rebinds the exchange data and
 * zeroes mServerTimes, but mIsInitialResponse and mCommandsNameList keep their values until the
 * next header or body overwrites them. The private helpers read and write these fields, so they
 * only make sense when reached through saxResponseData.
 */
public class ClientSyncResponceXml implements SyncResponse{

    //-----global object
    private SyncExchangeData mSyncExchangeData             = null;
    /**
     * Names of the Alert and Sync commands seen in the current body. The list is handed by
     * reference to the exchange data, so clearing it at the next body also empties the list held
     * there.
     */
    private ArrayList        mCommandsNameList             = null;
    private Context          mContext                      = null;
    /**
     * Integer taken from the last Sync or Map status data in the body. It is reset to 0 for each
     * reply and sent as the obj of message 18.
     */
    private int              mServerTimes;
    /**
     * True when the response header's MsgID is 1. saxSyncMLHeader sets it before the body is
     * parsed.
     */
    private boolean          mIsInitialResponse          = false;

    //-----global const integer
    private static final int COMMAND_CLASS_PREFIX_LENGTH = 27;

    /**
     * The context is used only for the account and preference lookups in the credential check.
     */
    public ClientSyncResponceXml(Context context) {
        this.mContext = context;
    }

    /**
     * 解析子命令的类型
     */
    private int convertSubSyncTypeStringtoInt(String _cmd) {
        // The codes 0, 1 and 2 for Add, Replace and Delete are the cases of the switch in
        // saxSyncCommand and end up in ContactItem.syncType. Any other name gives -1, which that
        // switch skips.
        int subType = -1;
        if("Add".equals(_cmd)) {
            subType = 0;
        } else if ("Replace".equals(_cmd)) {
            subType = 1;
        } else if ("Delete".equals(_cmd)) {
            subType = 2;
        }
        return subType;
    }

    /**
     * Copies each item's meta anchor Last into the exchange data. With several items the last
     * non-empty value wins, and an empty value leaves the earlier anchor in place.
     */
    private void saxAlertCommand(Alert _cmd) {
        Item alertItem = null;

        ArrayList itemsList = _cmd.getItems();
        if (null != itemsList && itemsList.size() > 0) {
            for (int i = 0; i < itemsList.size(); i++) {
                alertItem = (Item) itemsList.get(i);
                String strLast = alertItem.getMeta().getAnchor().getLast();
                if (!TextUtils.isEmpty(strLast)) {
                    mSyncExchangeData.setLast(strLast);
                } else {
                    GlobalTool.printLog("server not transport last info to me");
                }

                if (TextUtils.isEmpty(strLast)) {
                    GlobalTool.printLog("server not transport next info to me");
                }
            }
        }
    }

    /**
     * Dispatches on the command this status answers. For Add, Replace and Delete it records an
     * entry keyed by the local id. For Sync and Map it parses the status data as an integer into
     * mServerTimes; a non-numeric value throws, and saxResponseData then returns false.
     */
    private void saxStatusCmd(Status abstractCommand,HashMap sourceStatusMap,String cmd) {
        if("Add".equals(cmd) || "Replace".equals(cmd)||"Delete".equals(cmd))
        {
            Status status = abstractCommand;
            ArrayList<SourceRef> sourceList = status.getSourceRef();
            ArrayList<TargetRef> targetList = status.getTargetRef();
            String statusCode = status.getData().getData();
            String targetRef = null;
            if(targetList != null) {
                if(targetList.size() > 0) {
                    // Only the first target ref is used. A missing or empty list leaves targetRef
                    // null in the stored entry.
                    targetRef = targetList.get(0).getValue();
                } else {
                    GlobalTool.printLog("server target ref is null");
                }
            } else {
                GlobalTool.printLog("server do not provide target ref");
            }
            if(sourceList != null) {
                if(sourceList.size() > 0) {
                    String sourceRef = sourceList.get(0).getValue();
                    //-----get the sub item in source refString
                    String originSourceString = null;
                    // When GlobalTool.saxString yields two or more parts, part 1 is kept as the
                    // origin string and part 0 becomes the key. Otherwise the whole source ref is
                    // the key and the origin string stays null.
                    String[] sourceRefStringArray = GlobalTool.saxString(sourceRef);
                    if(sourceRefStringArray.length > 1) {
                        originSourceString = sourceRefStringArray[1];
                        //----get the source luid
                        sourceRef = sourceRefStringArray[0];
                        //----get the server source luid
                        if(!TextUtils.isEmpty(sourceRef)) {
                            int index = sourceRef.indexOf("_");
                            if(index > 0) {
                                // Keeps only the text before the first underscore, e.g. "15_2"
                                // becomes "15". With no underscore, or one at position 0, the
                                // value is left unchanged.
                                sourceRef = sourceRef.substring(0, index);
                            } else {
                                GlobalTool.printLog("server send luid in syncSourceRefList error is null");
                            }

                        } else {
                            GlobalTool.printLog("allow server in syncSourceRefList is null");
                        }
                    }
                    //store the source and status map data
                    sourceStatusMap.put(sourceRef, new String[]{statusCode,targetRef,originSourceString});
                }else {
                    GlobalTool.printLog("server source ref is null");

                }
            } else {
                GlobalTool.printLog("server do not provide source ref");
            }

        } else if("Sync".equals(cmd)) {
            // Sync and Map statuses both write mServerTimes, so whichever comes later in the body
            // decides the value later sent with message 18. Empty status data gives 0.
            String statusCode = abstractCommand.getData().getData();
            if(!TextUtils.isEmpty(statusCode)) {
                mServerTimes = Integer.parseInt(statusCode);
            } else {
                mServerTimes = 0;
            }
        } else if("Map".equals(cmd)) {
            String statusCode = abstractCommand.getData().getData();
            if(!TextUtils.isEmpty(statusCode)) {
                mServerTimes = Integer.parseInt(statusCode);
            } else {
                mServerTimes = 0;
            }
        }

    }

    /**
     * Records the status first; the two ref helpers that follow only log the first target and
     * source ref.
     */
    private void saxStatusCommand(Status _cmd,HashMap sourceStatusMap) {
        String cmd = _cmd.getCmd();
        saxStatusCmd(_cmd,sourceStatusMap,cmd);
        saxStatusTargetRefList(_cmd);
        saxStatusSourceRefList(_cmd);
        saxStatusItemsInfo(_cmd);
    }

    private void saxStatusItemsInfo(Status _cmd) {
        ArrayList itemsList = null;
        Item item = null;
        itemsList = _cmd.getItems();

        if (null != itemsList && itemsList.size() > 0) {
            for (int i = 0; i < itemsList.size(); i++) {
                item = (Item) itemsList.get(i);

                if (null != item) {
                    ComplexData data = item.getData();

                    if (null != data) {
                        data.getAnchor();

                    }
                }
            }
        }
    }

    private void saxStatusSourceRefList(Status _cmd) {
        ArrayList sourceRefs = _cmd.getSourceRef();
        if (null != sourceRefs && sourceRefs.size() > 0) {
            String sourceRefString = ((SourceRef) sourceRefs.get(0)).getValue();
            GlobalTool.printLog("sourceRefString == " + sourceRefString);
        }
    }

    private void saxStatusTargetRefList(Status _cmd) {
        ArrayList targetRefs = _cmd.getTargetRef();
        if (null != targetRefs && targetRefs.size() > 0) {
            String targetRefString = ((TargetRef) targetRefs.get(0)).getValue();
            GlobalTool.printLog("targetRefString == " + targetRefString);
        }
    }

    /**
     * Collects the ContactItem rows of every Add, Replace and Delete child, in order, into one
     * list, stores it as the exchange data's vcard list and sends message 6. With no children it
     * stores null instead but still sends message 6, so the handler hears once per Sync command
     * either way.
     */
    private void saxSyncCommand(Sync _cmd,Handler handler) {
        ArrayList commandsList = _cmd.getCommands();
        if (null != commandsList && commandsList.size() > 0) {
            GlobalTool.printLog("robert commandsList.size() == " + commandsList.size());
            ArrayList modelCommandsList = new ArrayList();
            for (int i = 0;i < commandsList.size();i++) {
                int subCommandType = -1;
                String commandName = commandsList.get(i).toString();
                if (!TextUtils.isEmpty(commandName)) {
                    int index = commandName.indexOf("@");
                    // Relies on toString giving the fully qualified class name followed by '@'.
                    // Cutting off the 27-character package prefix of the imported command classes
                    // leaves the simple name, e.g. "...core.Add@1a2b" gives "Add". The check also
                    // rejects a string with no '@' (index -1) and an empty simple name.
                    if (COMMAND_CLASS_PREFIX_LENGTH < index && index < commandName.length()) {
                        commandName = commandName.substring(COMMAND_CLASS_PREFIX_LENGTH, index);
                        subCommandType = convertSubSyncTypeStringtoInt(commandName);
                    } else {
                        GlobalTool.printLog("sub command type transfer error");
                    }
                } else {
                    GlobalTool.printLog("sub command name error");
                }

                // Unrecognised names keep -1 and fall to default, so that child adds no rows.
                switch (subCommandType) {
                    case 0:
                        ArrayList<ContactItem> modelData = null;
                        Add addCommand = (Add)commandsList.get(i);
                        ArrayList items = addCommand.getItems();
                        modelData = saxSyncSubCommandItems(items, 0);
                        // A child with no items yields null and adds nothing to the list.
                        if(modelData != null) {
                            modelCommandsList.addAll(modelData);
                        }
                        break;
                    case 1:
                        ArrayList<ContactItem> modelData2 = null;
                        Replace replaceCommand = (Replace)commandsList.get(i);
                        ArrayList items2 = replaceCommand.getItems();
                        modelData2 = saxSyncSubCommandItems(items2, 1);
                        if(modelData2 != null) {
                            modelCommandsList.addAll(modelData2);
                        }
                        break;
                    case 2:
                        ArrayList<ContactItem> modelData3 = null;
                        Delete deleteCommand = (Delete)commandsList.get(i);
                        ArrayList items3 = deleteCommand.getItems();
                        modelData3 = saxSyncSubCommandItems(items3, 2);
                        if(modelData3 != null) {
                            modelCommandsList.addAll(modelData3);
                        }
                        break;
                    default:
                        break;
                }
            }
            // Replaces, rather than appends to, any list stored by an earlier Sync command in the
            // same body.
            mSyncExchangeData.setVcardDataList(modelCommandsList);
            handler.sendEmptyMessage(6);
        } else {
            mSyncExchangeData.setVcardDataList(null);
            GlobalTool.printLog("modelCommandsList is null");
            handler.sendEmptyMessage(6);
        }
    }

    /**
     * Checks the credential the server echoes against the one this client would send. The expected
     * value is Base64 of "userId:password" when account login is available, or else the stored
     * encrypt_user preference, the same rule SyncHeaderGenerator.initialCredData uses. Only a
     * non-empty value that does not match fails; a missing Cred, Authentication or data passes.
     */
    private boolean saxSyncHdrCredInfo(SyncHdr _syncHdr) {
        Cred cred = _syncHdr.getCred();
        String credData = null;

        if(cred != null) {
            credData = cred.getData();
            Authentication auth = cred.getAuthentication();
            String authValue = null;
            if(auth != null) {
                authValue = auth.getData();
                String clientAuth = null;
                if(AccountUtils.canUseAccountLogin(mContext)) {
                    String userId = SyncSettings.getUserId();
                    String userPass = AccountUtils.getAccountPassword(mContext);
                    String authString = userId + ":" + userPass;
                    if(TextUtils.isEmpty(userId) && TextUtils.isEmpty(userPass)) {
                        clientAuth = null;
                    } else {
                        // Base64.DEFAULT appends a line break, e.g. "u:p" encodes to "dTpw"
                        // followed by a newline, so the server's value must carry it too for
                        // equals to match.
                        clientAuth = Base64.encodeToString(authString.getBytes(),Base64.DEFAULT);
                    }
                } else{
                    clientAuth = ModifySharedPreference.getPreferencesStringValue(mContext, "global", "encrypt_user");
                }
                if(!TextUtils.isEmpty(authValue)) {
                    if(!authValue.equals(clientAuth)) {
                        GlobalTool.printLog("server cred data is wrong");
                        return false;
                    }
                    // On a match, the Cred's own data is saved as encrypt_user, not the
                    // Authentication data that was compared. Later checks, and headers built
                    // without account login, read that preference back.
                    ModifySharedPreference.commitStringSharedPreferences(mContext, "global", "encrypt_user", credData);
                } else {
                    GlobalTool.printLog("server cred data is null");
                }
            } else {
                GlobalTool.printLog("server cred data is null");
            }
        } else {
            GlobalTool.printLog("server cred data is null");
        }
        return true;
    }

    /**
     * Splits RespURI at the first '=': the tail from '=' onward is compared with the session id
     * and the head with the header target URI. Mismatches are only logged. For example
     * "h/s?sid=42" gives the head "h/s?sid" and the tail "=42". It always returns true, so it
     * never fails the header.
     */
    private boolean  saxSyncHdrRespURI(SyncHdr _syncHdr, String _sessionID) {
        String respURI = _syncHdr.getRespURI();
        if(!TextUtils.isEmpty(respURI)) {
            int index = respURI.indexOf("=");
            if(index >= 0) {
                String respSessionID = respURI.substring(index);
                if(!_sessionID.equals(respSessionID)) {
                    GlobalTool.printLog("response session id not match");
                }
                String respServerURI = respURI.substring(0,index);
                if(!mSyncExchangeData.getHeaderTargetLocURI().equals(respServerURI)) {
                    GlobalTool.printLog("response server uri not match");
                }
            }else {
                GlobalTool.printLog("get sync header respURI is wrong");
            }
        } else {
            GlobalTool.printLog("get sync header respURI is null");
        }
        return true;
    }
    /**
     * Status 命令的结果存入 source URI 映射，Alert 与 Sync 命令名记录到服务器命令列表
     * */
    private boolean saxSyncMLBody(SyncML _syncML,boolean isInitialResponse,Handler handler) {
        // Returns false only when the body has no commands. Otherwise it dispatches each command
        // by its class name, then publishes the command names and the status map to the exchange
        // data.
        List commands = _syncML.getSyncBody().getCommands();
        boolean isFirstSyncResponse = true;

        HashMap<String, String[]> sourceStatusMap;
        if(commands != null) {
            int size = commands.size();
            if(size > 0) {
                // Stores the command count minus one, e.g. 4 commands give 3.
                mSyncExchangeData.setCommandTimes(size - 1);
                // The previous list may still be held by the exchange data from the last reply, so
                // this clear also empties that copy before a fresh list takes its place.
                if(mCommandsNameList != null) {
                    mCommandsNameList.clear();
                }
                mCommandsNameList = new ArrayList<String>();
                sourceStatusMap = new HashMap<String, String[]>();
                for(int i = 0;i < size;i++) {
                    String commandName = commands.get(i).toString();
                    if(!TextUtils.isEmpty(commandName)) {
                        int index = commandName.indexOf("@");
                        // Same class-name extraction as in saxSyncCommand, so the command classes
                        // must print as qualified name plus '@'.
                        if(COMMAND_CLASS_PREFIX_LENGTH < index  && index < commandName.length()) {
                            commandName = commandName.substring(COMMAND_CLASS_PREFIX_LENGTH,index);
                            isFirstSyncResponse = false;
                            // The codes 56, 57 and 64 are the ones handled here; the casts in each
                            // branch tie them to Status, Alert and Sync.
                            int commandTypeCode = SyncDataChanger.getCommandTypeByString(commandName);
                            switch (commandTypeCode) {
                                case 56:
                                    //-----this command indicate that target ref receive source ref
                                    Status status = (Status) commands.get(i);
                                    saxStatusCommand(status,sourceStatusMap);
                                    break;
                                case 57:
                                    // Only Alert and Sync names go into the server command list;
                                    // Status and unhandled commands are left out.
                                    mCommandsNameList.add(commandName);
                                    Alert alert = (Alert) commands.get(i);
                                    saxAlertCommand(alert);
                                    break;
                                case 64:
                                    //-----this command indicate that sync date from server to client
                                    mCommandsNameList.add(commandName);
                                    Sync sync = (Sync) commands.get(i);
                                    saxSyncCommand(sync,handler);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            GlobalTool.printLog("commandName does not meet specifications");
                        }
                    } else {
                        GlobalTool.printLog("commandName is null");
                    }
                    // On the last command, parsed or not, the status map is published even when
                    // empty. Message 18 carries mServerTimes only when the request message id is
                    // above 1.
                    if(i == size -1){
                        mSyncExchangeData.setServerReplySyncSourceURIMap(sourceStatusMap);
                        if(mSyncExchangeData.getMsgID() > 1) {
                            Message msg = new Message();
                            msg.what = 18;
                            msg.obj = mServerTimes;
                            handler.sendMessage(msg);

                        }
                    }

                }

                mSyncExchangeData.setServerCommands(mCommandsNameList);
                GlobalTool.printLog("set server commands == " + mCommandsNameList);
                return true;
            }else {
                GlobalTool.printLog("commands size less than zero");
                return false;
            }

        } else {
            GlobalTool.printLog("commands are null");
            return false;
        }
    }

	/**
	 * Validates the header in this order: session ids, cancellation, message ids, credentials,
	 * response URI. Session and message id mismatches are only logged. A session equal to the one
	 * the engine marked cancelled, or a failed credential check, stops parsing before the body.
	 */
	private boolean saxSyncMLHeader(SyncML _syncML) {
        SyncHdr syncHdr = _syncML.getSyncHdr();
        String respSessionId = syncHdr.getSessionID().getSessionID();
        String reqSessionId = mSyncExchangeData.getSessionID();
        int reqMsgId, respMsgId;
        //--adjust session id
        if(!TextUtils.isEmpty(reqSessionId)) {
            if(!reqSessionId.equals(respSessionId)) {
                GlobalTool.printLog("session id not match");
            }
        }
        // Returning false here means the body is never walked, so no handler messages are sent for
        // a cancelled session.
        if(!TextUtils.isEmpty(respSessionId) && respSessionId.equals(SyncEngineManager.getInstance().getCanceledSessionId())) {
            GlobalTool.printLog("user cancel the session");
            return false;
        }
        // A non-numeric MsgID throws here, and saxResponseData then returns false.
        respMsgId = Integer.parseInt(syncHdr.getMsgID());
        reqMsgId = mSyncExchangeData.getMsgID();
        // Set before the credential check, so it is updated even when the header later fails.
        if(1 == respMsgId) {
            mIsInitialResponse = true;
        } else {
            mIsInitialResponse = false;
        }
        if(reqMsgId != respMsgId) {
            GlobalTool.printLog("message id not match");
        }
        if(!saxSyncHdrCredInfo(syncHdr)) {
            return false;
        }
        if(!saxSyncHdrRespURI(syncHdr,reqSessionId)) {
            return false;
        }
        return true;
    }

    /**
     * Builds one ContactItem per item: note gets the source LocURI, displayName the target LocURI
     * cut before its first underscore, phoneNumber the item data and syncType the command code.
     * Returns null for a null or empty list, which the callers skip.
     */
    private ArrayList<ContactItem> saxSyncSubCommandItems(ArrayList itemsList,int subCommandType) {
        int size = 0;
        String luid = null;
        String guid = null;
        String data = null;
        ContactItem modelData = null;
        ArrayList<ContactItem> modelDatas = new ArrayList<ContactItem>();

        if(itemsList != null) {
            size = itemsList.size();
            if(size > 0) {
                for(int i = 0; i < size; i++) {
                    Item item = (Item)itemsList.get(i);
                    modelData = new ContactItem();
                    Target target = item.getTarget();
                    Source source = item.getSource();

                    if(source != null) {
                        luid = source.getLocURI();
                    }
                    if(target != null) {
                        guid = target.getLocURI();
                        if(!TextUtils.isEmpty(guid)) {
                            int index = guid.indexOf("_");
                            if(index > 0) {
                                // For example, the target "g7_1" is stored as "g7". A value with
                                // no underscore, or one starting with it, is kept whole.
                                guid = guid.substring(0, index);
                            } else {
                                GlobalTool.printLog("server send luid error is null");
                            }

                        } else {
                            GlobalTool.printLog("allow server targetItemLocURI is null");
                        }
                    }
                    // For Delete (code 2) the data lookup is skipped, so a Delete item without
                    // data does not throw here.
                    if(subCommandType != 2) {
                        data = item.getData().getData();
                    }
                    modelData.note = luid;
                    modelData.displayName = guid;
                    modelData.phoneNumber = data;
                    modelData.syncType = subCommandType;
                    modelDatas.add(modelData);
                }
                return modelDatas;
            }
        }
        return null;
    }

    /**
     * Entry point. Binds the exchange data, zeroes mServerTimes, then parses the header and, only
     * if it passes, the body; true requires both. Empty XML, a conversion failure or any exception
     * from the helpers gives false. By then the helpers may already have written partial results
     * and sent handler messages.
     */
    @Override
    public boolean saxResponseData(String responseXml, SyncExchangeData _syncExchangeData, Handler handler) {
        mSyncExchangeData = _syncExchangeData;
        mServerTimes = 0;
        try {
            if(!TextUtils.isEmpty(responseXml)) {
                SyncML syncML = JibxTool.convert(responseXml);
                boolean isSaxSyncMLHeader = false;
                boolean isSaxSyncMLBody = false;
                isSaxSyncMLHeader = saxSyncMLHeader(syncML);
                if(isSaxSyncMLHeader) {
                    isSaxSyncMLBody = saxSyncMLBody(syncML,mIsInitialResponse,handler);
                }
                GlobalTool.printLog("isSaxSyncMLHeader == " + isSaxSyncMLHeader + " , isSaxSyncMLBody == " + isSaxSyncMLBody);
                if(isSaxSyncMLHeader && isSaxSyncMLBody) {
                    return true;
                }else {
                    GlobalTool.printLog("sax header or body error");
                    return false;
                }
            }
        } catch (Exception e) {
            // Logs the file and line taken from the current thread's stack at this catch, not from
            // the caught exception's trace.
            GlobalTool.printLogE(" ExceptionFileName : " + Thread.currentThread().getStackTrace()[2].getFileName());
            GlobalTool.printLogE(" ExceptionLineNum : " + Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
        return false;
	}

}
