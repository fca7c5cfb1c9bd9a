/*
 * Drives one SyncML exchange with the sync server for one content type: initialSync builds and
 * sends the first message, and later rounds go through syncData, which assembles commands, status
 * results and reply entries. Both send through a SyncDataRequest that reports back to
 * mReceiveResponseDataHandler, which stores the session cookie, parses responses into
 * mSyncExchangeData and forwards progress codes to the caller's Handler. Parsing reports to the
 * inner handler, whose completion case promotes the saved sync_next time to sync_last. All of this
 * shares engine state, so initialSync must run before syncData, and ClearSyncExchangeData resets
 * everything afterwards.
 */
package com.sn.cloudsync.http;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.sn.cloudsync.common.ContactItem;
import com.sn.cloudsync.http.xml.ClientSyncRequestXml;
import com.sn.cloudsync.http.xml.ClientSyncResponceXml;
import com.sn.cloudsync.http.xml.SyncExchangeData;
import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.ModifySharedPreference;

import org.apache.http.client.CookieStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 引擎类
 *
 */
public class SyncEngine {
	/**
	 * 与服务器第三次交互的标识值
	 */
	private final static int THIRD_INTERACTIVE_WITH_SERVER = 3;

	/**
	 * 管理要同步到服务器的数据实体类
	 */
	SyncExchangeData mSyncExchangeData = null;

	/**
	 * 数据请求管理类
	 */
	SyncDataRequest mSyncDataRequest = null;

	/**
	 * 存储的是备份的所有预操作的指令,本地要保存的所有指令的保存地址,便于同步后重置
	 */
	private List mAllCommands = null;

	/**
	 * 本地LUID和服务器返回LUIDLIST的映射关系的HashMap,隶属于恢复逻辑
	 */
	private HashMap mServerReplySyncSourceURIMap = null;

	/**
	 * 保存客户端当前同步的备份或者恢复vcard数据的，根据已有的隶属于接收到的服务器返回的信息解析出来的容器，
	 * 它是覆盖的，隶属于备份或者恢复的某一时刻
	 */
	private ArrayList mDatasList = null;

	/**
	 * Set by initialSync and read by every later branch: 202 and 203 finish after the first
	 * response, 204 and 205 need further rounds and replies, and 206 reports at once.
	 */
	int mSyncType;// 记录这次同步的类型

	/**
	 * 存储的是同步操作结果状态的容器
	 */
	private List mSyncStatusList = null;

	/**
	 * context引用
	 */
	Context mContext = null;

	/**
	 * 隶属于与服务器初始手握标示
	 */
	boolean isInitialSync = true;

	/**
	 * 外部传入的处理器,用于接收同步引擎发出的同步消息
	 */
	Handler mHandler = null;

	/**
	 * 同步内容类型
	 */
	private int mSyncContent;

	/**
	 * 构造方法
	 */
	public SyncEngine(int content) {

		// mContext and mHandler stay null here, yet preference access and URL building use
		// mContext and every result report posts to mHandler.
		this.mSyncExchangeData = new SyncExchangeData();
		this.mSyncContent = content;
	}

	/**
	 * 构造方法
	 */
	public SyncEngine(Context context, int content) {

		this.mContext = context;
		this.mSyncExchangeData = new SyncExchangeData();
		this.mSyncContent = content;
	}

	/**
	 * 构造方法
	 *
	 * @param context
	 */
	public SyncEngine(Context context, Handler handler, int content) {
		this.mContext = context;
		// The caller's Handler receives forwarded codes 19, 20, 21 and 69, code 70 when no request
		// could be built, code 4 after the first response, 7 after vcard preparation and 32 on
		// completion.
		this.mHandler = handler;
		this.mSyncExchangeData = new SyncExchangeData();
		this.mSyncContent = content;
	}

	/**
	 * 清除所有预操作指令
	 */
	private void clearAllCommands() {

		if (mAllCommands != null) {
			// Clearing before dropping the reference empties the very list the caller passed to
			// setAllCommands, because that method stores the reference itself.
			mAllCommands.clear();
			mAllCommands = null;
		}
	}

	/**
	 * 清除LUID的列表
	 */
	private void clearBackupLUIDMap() {

		if (mServerReplySyncSourceURIMap != null) {
			mServerReplySyncSourceURIMap.clear();
			mServerReplySyncSourceURIMap = null;
		}
	}

	/**
	 * 将解析备份后或者获取executeCommandUpdate中接收的值清除,
	 */
	final void clearDatasList() {
		if (mDatasList != null) {
			mDatasList.clear();
			mDatasList = null;
		}
	}

	/**
	 * 清除本次同步所有操作涉及的容器，集合
	 */
	final void clearSyncEnginData() {
		// Only engine-side containers are reset here; the exchange data's own lists are cleared by
		// clearSyncExchangeData, and ClearSyncExchangeData calls both.
		clearBackupLUIDMap();
		clearAllCommands();
		clearSyncSuccessStatusList();
	}

	/**
	 * 清除本次同步已经解析出来的内容,在此指的是组装同步消息所用到的实体
	 */
	final void clearSyncExchangeData(SyncExchangeData syncExchangeData) {

		if (syncExchangeData != null) {
			syncExchangeData.clearServerCommandsList();
			syncExchangeData.clearServerReplySyncSourceURIMap();
			syncExchangeData.clearVcardDataList();
		}

		// Dropping the request makes the next syncData build a fresh SyncDataRequest.
		if (mSyncDataRequest != null) {
			mSyncDataRequest = null;
		}
	}

	/**
	 * 清除同步操作结果状态列表
	 */
	private void clearSyncSuccessStatusList() {
		if (mSyncStatusList != null) {
			mSyncStatusList.clear();
			mSyncStatusList = null;
		}
	}

	/**
	 * 将本次同步时间保存
	 */
	private void createNext() {
		// The time goes to sync_next, not sync_last; the inner handler copies it to sync_last only
		// when parsing posts code 18, so an unfinished sync leaves the earlier sync_last in place.
		long now = System.currentTimeMillis();
		ModifySharedPreference.commitStringSharedPreferences(mContext,
				"global", "sync_next", String.valueOf(now));
	}

	/**
	 * 确定客户端的msgID的值
	 * @param isReply
	 *            是否为终端需要回复服务器的情况
	 * @param isComplete
	 *            是否为同步结束的情况
	 */
	private synchronized void decideMsgID(boolean isReply, boolean isComplete) {
		int msgID = mSyncExchangeData.getMsgID();

		// isComplete takes priority over isReply: (reply true, complete true) gives 1, (true,
		// false) gives 3 and (false, false) gives 2.
		if (isComplete == true) {
			msgID = 1;
		} else if (isReply == true) {
			msgID = 3;
		} else {
			msgID = 2;
		}

		mSyncExchangeData.setMsgID(msgID);
	}

	/**
	 * 根据需要获取reply的command 根据服务器返回的sync的错误信息，重新补救回复终端的操作方法
	 */
	@SuppressWarnings("unchecked")
	private HashMap getReplyCommandMap(boolean isRecovery) {
		// Stays null when isRecovery is false or the exchange data or its vcard list is null; it
		// becomes an empty map when mSyncStatusList is null or empty.
		HashMap replyCommandMap = null;

		if (isRecovery) {
			GlobalTool.printLog("enter reply recovery command");
			if (mSyncExchangeData != null) {
				ArrayList tmpVcardDataList = mSyncExchangeData.getVcardDataList();

				if (tmpVcardDataList != null) {
					int iplSize = tmpVcardDataList.size();
					replyCommandMap = new HashMap();

				for (int i = 0; i < iplSize; i++) {
					if (mSyncStatusList != null) {
						int iStatusSize = mSyncStatusList.size();
						if (iStatusSize > 0) {

							boolean isFoundCard = false;

								// Each vcard item is compared by note with every status item: with
								// cards noted "a" and "b" and one status item noted "a", card a is
								// put as Success under the status item's displayName, and card b,
								// reaching the last status item unmatched, as Failure under its
								// own displayName.
								for (int j = 0; j < iStatusSize; j++) {
									// 在插入成功的列表中找到对应项则记为成功,
									// 遍历结束仍未找到则记为失败.
									if (!TextUtils.isEmpty(((ContactItem) tmpVcardDataList.get(i)).note)
											&& ((ContactItem) tmpVcardDataList.get(i)).note.equals(((ContactItem) mSyncStatusList.get(j)).note)) {
										isFoundCard = true;
										replyCommandMap.put(((ContactItem) mSyncStatusList.get(j)).displayName, "Success");
									}

									// Failure is recorded only on the final iteration, only when
									// no status item matched and the card has a displayName; equal
									// displayNames overwrite each other, so the last write wins.
									if (isFoundCard == false && j == iStatusSize - 1 && !TextUtils.isEmpty(((ContactItem) tmpVcardDataList.get(i)).displayName)) {
										replyCommandMap.put(((ContactItem) tmpVcardDataList.get(i)).displayName, "Failure");

									}
								}
							}
						}
					}
				}
			} else {
				GlobalTool.printLog("mSyncExchangeData is null");
			}
		} else {
			GlobalTool.printLog("not reply recovery command");
		}

		return replyCommandMap;
	}

	/**
	 * 产生唯一码
	 * 
	 * @return
	 */
	private String getSourceLocURI() {
		// 获取设备唯一标识
		String imeiCodeNow = ModifySharedPreference.getPreferencesStringValue(
				mContext, "global",
				"device_id");

		// The stored device_id passes through GlobalTool.setRealIMEI, and the result becomes the
		// header source URI set in saveExchangeData.
		String imeiCodeReal = GlobalTool.setRealIMEI(mContext, imeiCodeNow);

		return imeiCodeReal;
	}

	/**
	 * 设置 初始化Sync数据
	 * 
	 * @param syncType
	 * @param syncContent
	 * @param sessionId
	 * 
	 * @return
	 */
	private synchronized byte[] initialStartSync(int syncType, int syncContent,String sessionId) {
		ClientSyncRequestXml clientSyncRequestXml = new ClientSyncRequestXml(mContext);
		String sourceLocURI = getSourceLocURI();

		// 获取最后一次同步时间
		String sync_last = ModifySharedPreference.getPreferencesStringValue(mContext,
				"global", "sync_last");
		if (TextUtils.isEmpty(sync_last)) {
			ModifySharedPreference.commitStringSharedPreferences(mContext,
					"global", "sync_last", sync_last);
		}
		// 生成这次同步过程的时间
		createNext();
		// 保存同步信息
		saveExchangeData(sessionId, 1, "https://sync.example/sync", sourceLocURI,
				"syncml:auth-basic", "b64", syncType, sync_last);
		// saveExchangeData has just set msgID 1 and the header fields; the first argument true and
		// the null command list assemble the initial message carrying the sync_last value read
		// above.
		byte[] requestData = clientSyncRequestXml.assembledSyncML(true,
				mSyncExchangeData, syncType, true, null, syncContent, sync_last, null);

		return requestData;
	}

	/**
	 * 是否需要终端回复客户端Sync消息的判断条件
	 * 
	 * @param syncType
	 * @return
	 */
	final boolean judgeIsRecoveryState(int syncType) {
		boolean isReplyReCovery = false;
		// The decision reads the field set by initialSync: only 204 and 205 count as recovery, and
		// the inner handler uses this to hold back the completion message.
		switch (mSyncType) {
		case 204:
		case 205:
			isReplyReCovery = true;
			break;
		}
		return isReplyReCovery;
	}

	/**
	 * 组织写SyncML文件
	 * 
	 * @param isReply
	 * @param tempReplyCommandMap
	 * @param isComplete
	 * 
	 * @return
	 */
	private synchronized byte[] prepareDataSync(boolean isReply,
			HashMap tempReplyCommandMap, boolean isComplete) {
		// Sets msgID on mSyncExchangeData before that object reaches the request builder.
		decideMsgID(isReply, isComplete);

		ClientSyncRequestXml clientSyncRequestXml = new ClientSyncRequestXml(
				mContext);
		// The commands come from setAllCommands and may be null; the status list comes from
		// setSyncSuccessStatusList.
		ArrayList arrayList = (ArrayList) getAllCommands();
		// 将获取的的同步操作结果返回到组装sync模块
		clientSyncRequestXml.setSyncStatusList(mSyncStatusList);

		// No backup LUID map is passed on this path; the builder receives null.
		HashMap backupLUIDMap = null;
		ArrayList commandList = clientSyncRequestXml.getCommandList(
				arrayList, mSyncExchangeData, mSyncType, mSyncContent , isReply,
				tempReplyCommandMap, backupLUIDMap, isComplete);
		// 带命令的文件组装
		byte[] requestData = clientSyncRequestXml.assembledSyncML(false,
				mSyncExchangeData, 0, true, commandList, mSyncContent, null, null);
		return requestData;
	}

	/**
	 * 最初的实例初始化，客户端的存储设备
	 */
	private void saveExchangeData(String sessionId, int msgID,
			String targetLocURI, String sourceLocURI, String credType,
			String credFormat, int syncType, String last) {

		// Only session header fields go into mSyncExchangeData; credType and credFormat are
		// persisted to the global preferences instead.
		mSyncExchangeData.setSessionID(sessionId);
		mSyncExchangeData.setMsgID(msgID);
		mSyncExchangeData.setHeaderTargetLocURI(targetLocURI);
		mSyncExchangeData.setHeaderSourceLocURI(sourceLocURI);
		mSyncExchangeData.setSyncType(syncType);
		mSyncExchangeData.setLast(last);

		ModifySharedPreference.commitStringSharedPreferences(mContext,
				"global", "cred_type", credType);
		ModifySharedPreference.commitStringSharedPreferences(mContext,
				"global", "cred_format", credFormat);
	}
    
    /**
     * 同步完成后的状态处理
     * @param whatCode
     */
    final void sendCompleteSyncMessage(int whatCode) {
    	GlobalTool.printLog("sync complete");
    	
		Message msg = new Message();
		
		// Code 32 carries as msg.obj the status that case 18 of the inner handler received.
		msg.what = 32;
		msg.obj = whatCode;
		mHandler.sendMessage(msg);
	}

	/**
	 * 根据同步内容设置请求服务端的地址
	 */
	private String setSyncRequestURL(int syncType) {

		String baseUrl = "http://";

		baseUrl = baseUrl + ModifySharedPreference.getPreferencesStringValue(
				mContext, "global", "address");

		switch (mSyncContent) {
		case 101:
			baseUrl = baseUrl + "/cloud-api/sapi/servlet/ContactSync.do";
			break;
		case 102:
			baseUrl = baseUrl + "/cloud-api/sapi/servlet/MessageSync.do";
			break;
		case 103:
			baseUrl = baseUrl + "/cloud-api/sapi/servlet/CallRecordSync.do";
			break;
		case 104:
			baseUrl = baseUrl + "/cloud-api/sapi/servlet/PictureSync";
			break;
		default:
			baseUrl = null;
			break;
		}

		return baseUrl;
	}

	/**
	 * 返回，保存本地全部执行的预操作的命令列表，便于备份结束时或则恢复结束时恢复存储
	 * 
	 * @return List
	 */
	public List getAllCommands() {
		return this.mAllCommands != null ? mAllCommands : null;
	}

	/**
	 * 外部获取的容器中comID的唯一的容器
	 * 
	 * @return HashMap
	 */
	public HashMap getBackupLUIDMap() {
		// Re-reads the map from the exchange data on every call and replaces the field, so
		// clearBackupLUIDMap later acts on whatever this last returned.
		mServerReplySyncSourceURIMap = mSyncExchangeData.getServerReplySyncSourceURIMap();
		return mServerReplySyncSourceURIMap;
	}

	/**
	 * 获取 的解析 备份或者恢复vcard数据的，根据已有的隶属于接收到的服务器返回的信息解析出来的容器
	 * 
	 * @return
	 */
	public synchronized ArrayList getDatasList() {
		mDatasList = mSyncExchangeData.getVcardDataList();
		return mDatasList;
	}

	/**
	 * 设置存储设备,保存同步时的任务状态
	 */
	public synchronized boolean initialSync(int syncType,String sessionId) {

		// Must be set first, since both response handlers branch on it for the rest of the
		// session.
		mSyncType = syncType;

		byte[] requestInitialData = initialStartSync(mSyncType, mSyncContent,sessionId);

		String url = setSyncRequestURL(mSyncType);
		mSyncExchangeData.setRequestServerURL(url);

		boolean ret = false;
		if (requestInitialData != null && requestInitialData.length > 0) {
			// Each initialSync replaces any earlier request object; the first send passes no
			// cookie store because none has been saved through code 65 yet.
			mSyncDataRequest = new SyncDataRequest(mContext, mReceiveResponseDataHandler);
			mSyncDataRequest.setRequestData(requestInitialData);
			mSyncDataRequest.setRequestServerURL(mSyncExchangeData.getRequestServerURL());
			// 向服务器发送sync数据
			mSyncDataRequest.syncFile(null);
			
			ret = true;
		} else {
			// Nothing is sent; code 70 tells the caller no request data was built.
			mHandler.sendEmptyMessage(70);
			GlobalTool.printLog("requestInitialData is null");
		}
		
		return ret;
	}

	/**
	 * 需要局部或者恢复操作时的本地CmdList预执行操作数据List的存储
	 * 
	 * @param allCommands
	 */
	public void setAllCommands(List allCommands) {

		// A null argument leaves any earlier list in place; a non-null one is stored by reference.
		if (allCommands != null) {
			this.mAllCommands = allCommands;
		}
	}

	/**
	 * 创建清空SyncExchangeData类核心数据成员的监听
	 * 
	 * @param listener
	 * @return the listener that clears this engine's data; the caller keeps it
	 */
	public ClearData setClearSyncExchangeDataListener(ClearData listener) {

		// Returns a new ClearSyncExchangeData bound to this engine; its clearData resets this
		// engine's exchange data and containers.
		return new ClearSyncExchangeData();
	}

	

	/**
	 * 每次执行完同步联系人之后的调用该方法 将获取的同步操作结果放入到组装xml的sync类里
	 */
	public synchronized void setSyncSuccessStatusList(List syncSuccessStatusList) {
		// Stored by reference; prepareDataSync hands it to the request builder and
		// getReplyCommandMap matches vcard notes against it.
		this.mSyncStatusList = syncSuccessStatusList;
	}

	/**
	 * 负责除了第一次同步的其它组装后的同步操作方法
	 * 
	 * @param isReply
	 *            = true,隶属于是否需要reply的字段的是否为终端收到服务器端的sync消息后需要回复的情况， = false,除去此情况外的不需要回复的其它情况
	 * @param replyCommandMap
	 *            设置重新补救回复的HashMap集合作为参数供新的Sync回复
	 */
	public synchronized boolean syncData(boolean isReply,
			HashMap replyCommandMap, boolean isComplete) {

		boolean isSyncSuccess = false;

		// 组装此次与服务端需要交互的同步消息体
		byte[] requestData = prepareDataSync(isReply, replyCommandMap,
				isComplete);

		if (requestData != null && requestData.length > 0) {
			// The request from initialSync is reused; a new one is built only after
			// clearSyncExchangeData has dropped it.
			if (mSyncDataRequest == null) {
				mSyncDataRequest = new SyncDataRequest(mContext, mReceiveResponseDataHandler);
			}
			mSyncDataRequest.setRequestData(requestData);
			// The cookie store saved under code 65 is sent with each later message.
			mSyncDataRequest.setRequestServerURL(mSyncExchangeData.getRequestServerURL());
			// 向服务器发送sync数据
			mSyncDataRequest.syncFile(mSyncExchangeData.getCookieStore());
			
			isSyncSuccess = true;
		} else {
			mHandler.sendEmptyMessage(70);
			GlobalTool.printLog("requestData is null");
		}
		
		return isSyncSuccess;
	}

	/**
	 * 处理服务器返回的信息，并将相关消息转发至构造方法中传入的mHandler
	 */
	private Handler mReceiveResponseDataHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		// Codes 19, 20, 21 and 69 are forwarded unchanged; 65 and 3 are handled here.
		switch (msg.what) {

		case 19:
			
			mHandler.sendEmptyMessage(19);
			
			break;
		case 20:
			
			mHandler.sendEmptyMessage(20);
			
			break;
		case 21:
			
			mHandler.sendEmptyMessage(21);
			
			break;
		case 65:
			
			if (mSyncExchangeData != null) {
				// msg.obj is expected to hold the CookieStore; it is kept in the exchange data for
				// syncData.
				CookieStore cookieStore = (CookieStore) msg.obj;
				// 不输出cookie内容
				GlobalTool.printLog("cookieStore received");
				mSyncExchangeData.setCookieStore(cookieStore);
			}
			
			break;
		case 69:
			
			mHandler.sendEmptyMessage(69);
			
			break;
		
		case 3:
			if (mSyncDataRequest != null) {
				String responseData = mSyncDataRequest.getResponseData();
						
				GlobalTool.printLog("alex responseData == "	+ responseData);

				// An empty response is ignored and the caller gets no message.
				if (!TextUtils.isEmpty(responseData)) {

					if (responseData.contains("</SyncML>")) {
						// 已经返回了包含要同步数据的SyncML
						ClientSyncResponceXml clientSyncResponceXml;
						clientSyncResponceXml = new ClientSyncResponceXml(
								mContext);

						// The inner handler is passed so parsing can report codes such as 6 and 18
						// to it.
						boolean isSaxResponseComplete = clientSyncResponceXml
								.saxResponseData(responseData,
										mSyncExchangeData, handler);
						// Only the first complete response is dispatched by sync type;
						// isInitialSync is cleared whether or not parsing succeeded, and later
						// responses are parsed but produce no message here.
						if (isInitialSync == true) {
							if (isSaxResponseComplete == true) {
								if (203 == mSyncType || 202 == mSyncType) {
									GlobalTool.printLog("sync initial backup success");
									String last = mSyncExchangeData.getLast();
									GlobalTool.printLog("last == " + last);
									Message message = new Message();
									message.what = 4;
									message.obj = last;
									mHandler.sendMessage(message);
									
								} else if (205 == mSyncType || 204 == mSyncType) {
									// Recovery types answer the first response at once with a
									// non-reply, non-complete message, so decideMsgID sets msgID
									// 2.
									syncData(false, null, false);
									
								} else if (206 == mSyncType) {
									mHandler.sendEmptyMessage(4);
								}

							} else {
								mHandler.sendEmptyMessage(70);
								GlobalTool.printLog("isSaxResponseComplete = false");
							}
							isInitialSync = false;
						} else {
							// 不是第一次同步
							GlobalTool.printLog("isInitialSync = false");
						}
						
					} else {
						GlobalTool.printLog("server transport a lack result, maybe network error when connect");
				
						// A response lacking the closing SyncML tag is reported with code 21, the
						// same code the request itself may forward.
						mHandler.sendEmptyMessage(21);
					}
				}
			} else {
				GlobalTool.printLog("in SyncEngine mSyncDataRequest is null");
			}
			
			break;
		}
		}
	};

	/**
	 * Receives the results that ClientSyncResponceXml.saxResponseData reports while parsing.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		switch (msg.what) {
		case 6:
			if (205 == mSyncType || 204 == mSyncType) {
			
				GlobalTool.printLog("prepare data for vcard success");
				// Only recovery sessions report prepared vcard data, with code 7.
				mHandler.sendEmptyMessage(7);

				if(mSyncExchangeData!=null)
				{
				    mSyncExchangeData.getVcardDataList();
				}
			
			}
			
			break;
		case 18:
			// Completion promotes the sync_next time saved by createNext to sync_last.
			String last = ModifySharedPreference.getPreferencesStringValue(mContext,
					"global", "sync_next");
			ModifySharedPreference.commitStringSharedPreferences(mContext,
					"global", "sync_last", last);
			// msg.obj must hold an Integer status.
			int status = (Integer) msg.obj;
			// Non-recovery sessions complete at once; for 204 and 205 completion is sent only when
			// msgID exceeds 2, that is after a reply message (3), and withheld after the msgID 2
			// follow-up or a complete message (1).
			if(judgeIsRecoveryState(mSyncType) != true){
				sendCompleteSyncMessage(status);
			}else if (mSyncExchangeData.getMsgID() > 2){
				sendCompleteSyncMessage(status);
			}
			break;
			default:
				break;
		}
		}
	};

	/**
	 * 清空本次同步涉及的数据
	 */
	public class ClearSyncExchangeData implements ClearData {

		@Override
		public void clearData() {
			// Exchange data is cleared first, then the vcard list and the engine's own containers;
			// afterwards getAllCommands returns null and the next syncData builds a new request.
			clearSyncExchangeData(mSyncExchangeData);
			clearDatasList();
			clearSyncEnginData();
		}
	}
	
}
