/*
 * Checks a server for a newer app version, asks the user whether to update, downloads the package
 * and hands it to the system installer. startUpdate sets the "is_updating" flag in the "global"
 * preferences and runs a background version request. Its JSON reply decides, through
 * judgeIsNewestVersion, whether the choice dialog appears. Pressing OK starts DownloadFileAsync,
 * which reports back through mHandler with numeric codes. Every terminal path clears "is_updating"
 * and calls UpdateController.completeUpdate, so setUpdateController must be called before
 * startUpdate. When mIsForceUpdate is set, cancelling or a failed download logs the user out and
 * exits the app.
 */
package com.sn.cloudsync.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.DialogUtils;
import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.screen.SysApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public class UpdateManager {
	/**
	 * Upper bound of the download progress bar; a bar that stops below this value when code 51
	 * arrives counts as an interrupted download.
	 */
	private static final int MAX_PROGRESS = 100;

	/**
	 * Created only when the update dialog's OK button is pressed; the back key and the progress
	 * dialog's cancel button cancel it.
	 */
	DownloadFileAsync mDownloadFileAsync = null;

	/**
	 * Filled from the server's "downloadUrl" and passed as the only argument to the download task.
	 */
	String mDownloadUrl;
	/*URL defined on server*/
	private String serverVersionUrl;

	private String mDownloadMD5;

	/**
	 * False for a user-started check, which shows a wait dialog and an "already newest" toast;
	 * automatic checks stay silent.
	 */
	boolean mIsAutoUpdate = true;

	Dialog mUpdateDialog = null;
	/**
	 * Download progress dialog, built on code 50; distinct from progressDialog, which belongs to
	 * the version check.
	 */
	Dialog mProgressDialog;
	/**
	 * Created by showCustomProgressDialog, so codes 51 and 54 dereference it only after code 50
	 * has been handled.
	 */
	ProgressBar mProgressBar;
	TextView progressPercentTextView = null;

	/**
	 * Set by code 52; code 51 installs the file only when this is true.
	 */
	boolean mHasDownloadCompleted = false;

	private Activity mActivity = null;

	/**
	 * Wait dialog for the version request; it is set back to null on dismissal so a later check
	 * can build a new one.
	 */
	private Dialog progressDialog = null;

	Context mContext;
	/**
	 * Notified through completeUpdate on each path that ends the update; every use is
	 * null-checked.
	 */
	UpdateController mUpdateController = null;
	/*whether the update is forced*/
	boolean mIsForceUpdate;

	/**
	 * Holds the server's currentVersion, or the client's own version when the server reports no
	 * upgrade, which makes judgeIsNewestVersion treat the app as current.
	 */
	private String mVersionCode;

	/**
	 * One-shot latch for codes 19, 20, 21 and 36: only the first of them cleans up and toasts.
	 * Nothing resets it, so an instance reports at most one such failure.
	 */
	boolean mIsNetworkToast = false;

	/**
	 * Set by the back key or setCancelUpdate and never cleared afterwards; most handler cases then
	 * drop their toasts or skip their work entirely.
	 */
	boolean isCanceledUpdate = false;

	/**
	 * Constructor
	 * 
	 * @param activity
	 */
	public UpdateManager(Activity activity) {
		mActivity = activity;
		mContext = mActivity;
		isCanceledUpdate = false;
	}

	/**
	 * Runs the version request off the main thread. NetworkTool.smallDataSyncGet also receives
	 * mHandler, and the reply is parsed in onPostExecute on the UI thread.
	 */
	private void asyncGetServerVersion() {
		AsyncTask<String, Void, String> versionCheckTask = new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				String result = null;
				// With no URL the result stays null, which onPostExecute reports as code 21.
				if (params != null && params.length > 0) {
					result = NetworkTool.smallDataSyncGet(mHandler, params[0],
							mContext);
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (!isCanceledUpdate) {
					if (!mIsAutoUpdate) {
						dismissCustomGetServerVersionDialog();
					}
					if (!TextUtils.isEmpty(result)) {
						// A "Please wait" body is treated as a failed response before any JSON
						// parsing is attempted.
						if (result.contains("Please wait")) {
							mHandler.sendEmptyMessage(21);
						} else {
							try {
								JSONObject serverReturn = new JSONObject(result);
								String resultCode = serverReturn
										.getString("result");
								// Any result other than "0" is a server error; its "msg" text
								// travels in code 55. A missing key makes getString throw, which
								// ends in code 21 instead.
								if (TextUtils.isEmpty(resultCode)
										|| !"0"
												.equals(resultCode)) {
									String errorMsg = serverReturn
											.getString("msg");
									Message message = new Message();
									message.what = 55;
									message.obj = errorMsg;
									mHandler.sendMessage(message);
								} else {
									JSONObject dataObject = serverReturn
											.getJSONObject("data");
									String upgrade = dataObject
											.getString("upgrade");
									// Example:
									// {"result":"0","data":{"upgrade":"Y","version":{"isForce":"N","currentVersion":"2.1","downloadUrl":...}}}
									// sets a non-forced update to "2.1". If "upgrade" is not "Y",
									// force flag and URL keep their previous values.
									if (upgrade.equals("Y")) {
										JSONObject versionObject = dataObject
												.getJSONObject("version");
										String isForce = versionObject
												.getString("isForce");
										if (isForce.equals("Y")) {
											setForceUpdate(true);
										} else {
											setForceUpdate(false);
										}

										String currentVersion = versionObject
												.getString("currentVersion");
										String downloadUrl = versionObject
												.getString("downloadUrl");
										setVersionCode(currentVersion);
										setDownloadURL(downloadUrl);
									} else {
										setVersionCode(String.valueOf(GlobalTool.getCurrentVersionName(mContext)));
									}
									judgeIsNewestVersion();
								}
							} catch (JSONException e) {
								GlobalTool.printLogE(" ExceptionFileName : "
										+ Thread.currentThread().getStackTrace()[2].getFileName());
								GlobalTool.printLogE(" ExceptionLineNum : "
										+ Thread.currentThread().getStackTrace()[2].getLineNumber());
								mHandler.sendEmptyMessage(21);
							}
						}
					} else {
						mHandler.sendEmptyMessage(21);
					}
				} else {
					// A cancelled check leaves the reply unused and shows nothing.
					GlobalTool.printLog("user cancel the update in 1");
				}
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// onPreExecute runs on the UI thread before the request, so the wait dialog
				// appears before any network work.
				if (!mIsAutoUpdate) {
					showCustomGetServerVersionDialog();
				}
			}
		};
		// serverVersionUrl must already be set; startUpdate assigns it just before calling this
		// method.
		versionCheckTask.execute(serverVersionUrl);
	}

	final void dismissCustomGetServerVersionDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	// handles the status codes sent by the version check and the download task
	Handler mHandler = new Handler() {
		// Handler created with the no-argument constructor, so it uses the Looper of the thread
		// that built this UpdateManager and handles every code on that thread.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 19, 20, 21 and 36 are failure codes behind the mIsNetworkToast latch; 19 and 20 do
			// nothing at all once cancelled.
			case 19:
				if (!isCanceledUpdate) {
					dismissCustomGetServerVersionDialog();
					if (!mIsNetworkToast) {
						mIsNetworkToast = true;
						if (mUpdateController != null) {
							mUpdateController.completeUpdate();
						}
						ModifySharedPreference.commitBooleanSharedPreferences(
								mContext, "global",
								"is_updating", false);
						MyToast.makeText(mContext, R.string.server_not_response,
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case 20:
				if (!isCanceledUpdate) {
					if (!mIsNetworkToast) {
						mIsNetworkToast = true;
						if (mUpdateController != null) {
							mUpdateController.completeUpdate();
						}
						dismissCustomGetServerVersionDialog();
						ModifySharedPreference.commitBooleanSharedPreferences(
								mContext, "global",
								"is_updating", false);
						MyToast.makeText(mContext, R.string.no_network,
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			// Unlike 19 and 20, code 21 still clears the flag and notifies the controller after a
			// cancel; only the toast is suppressed.
			case 21:
				dismissCustomGetServerVersionDialog();
				if (!mIsNetworkToast) {
					mIsNetworkToast = true;
					if (mUpdateController != null) {
						mUpdateController.completeUpdate();
					}
					ModifySharedPreference.commitBooleanSharedPreferences(
							mContext, "global",
							"is_updating", false);
					if (!isCanceledUpdate) {
						MyToast.makeText(mContext,
								R.string.server_response_failure,
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case 34:
				if (!isCanceledUpdate) {
					MyToast.makeText(mContext, R.string.start_download_new_version,
							Toast.LENGTH_SHORT).show();
				}
				break;
			// Code 35 has no latch, so every occurrence repeats the cleanup.
			case 35:
				if (mUpdateController != null) {
					mUpdateController.completeUpdate();
				}
				ModifySharedPreference.commitBooleanSharedPreferences(mContext,
						"global",
						"is_updating", false);
				if (!isCanceledUpdate) {
					MyToast.makeText(mContext, R.string.insert_sdcard,
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 36:
				dismissCustomGetServerVersionDialog();
				if (!mIsNetworkToast) {
					mIsNetworkToast = true;
					if (mUpdateController != null) {
						mUpdateController.completeUpdate();
					}
					ModifySharedPreference.commitBooleanSharedPreferences(
							mContext, "global",
							"is_updating", false);
					if (!isCanceledUpdate) {
						MyToast.makeText(mContext, R.string.current_no_network,
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			// Must be handled before 54 and 51, because those read mProgressBar.
			case 50:
				showCustomProgressDialog();
				break;
			case 51:
				if (!isCanceledUpdate) {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}

					// The sender puts the downloaded file path in obj; an empty path means the
					// download failed.
					String filePath = (String) msg.obj;
					if (!TextUtils.isEmpty(filePath)) {
						// download complete, install apk
						if (filePath.endsWith(".apk") && mHasDownloadCompleted) {
							// Example: if the last code 54 carried 87, then 87 < 100, so the
							// stream is treated as broken and nothing is installed.
							if (mProgressBar.getProgress() < MAX_PROGRESS) {
								MyToast.makeText(mContext, R.string.net_break_off,
										Toast.LENGTH_SHORT).show();
								if (mUpdateController != null) {
									mUpdateController.completeUpdate();
								}
								ModifySharedPreference
										.commitBooleanSharedPreferences(mContext,
												"global",
												"is_updating", false);
							} else {
								MyToast.makeText(mContext,
										R.string.download_new_version_complete,
										Toast.LENGTH_SHORT).show();
								if (mUpdateController != null) {
									mUpdateController.completeUpdate();
								}
								ModifySharedPreference
										.commitBooleanSharedPreferences(mContext,
												"global",
												"is_updating", false);
								installApk(filePath);
							}
						}
					} else {
						if (mUpdateController != null) {
							mUpdateController.completeUpdate();
						}
						ModifySharedPreference.commitBooleanSharedPreferences(
								mContext, "global",
								"is_updating", false);
						// After a failed forced download the app cannot continue on the old
						// version, so it logs out and exits.
						if (mIsForceUpdate) {
							MyToast.makeText(mContext, R.string.download_file_falure,
									Toast.LENGTH_SHORT).show();
							SyncSettings.setLoggedIn(false);
							SysApplication.getInstance().exitApp();
						}
					}
				}
				break;
			case 54:
					// obj must be an Integer percentage; it drives the bar and the label, for
					// example "87%".
					int currentProgress = (Integer) msg.obj;
					mProgressBar.setProgress(currentProgress);
					progressPercentTextView.setText(currentProgress + "%");
				break;
			// Only sets the flag; the install decision itself waits for code 51.
			case 52:
				mHasDownloadCompleted = true;
				break;
			case 53:
				if (mUpdateController != null) {
					mUpdateController.completeUpdate();
				}
				ModifySharedPreference.commitBooleanSharedPreferences(mContext,
						"global",
						"is_updating", false);
				if (!isCanceledUpdate) {
					MyToast.makeText(mContext, R.string.download_not_get_file_size,
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 55:
				if (!isCanceledUpdate) {
					String errorMessage = (String) msg.obj;
					if (mUpdateController != null) {
						mUpdateController.completeUpdate();
					}
					ModifySharedPreference.commitBooleanSharedPreferences(mContext,
							"global",
							"is_updating", false);
					// An empty server message falls back to a generic error string.
					if (!TextUtils.isEmpty(errorMessage)) {
						MyToast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT)
								.show();
					} else {
						MyToast.makeText(mContext, R.string.server_has_error,
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			default:
				break;
			}
		}

	};

	final void installApk(String filePath) {
		File apkFile = new File(filePath);
		if (!apkFile.exists()) {
			if (mUpdateController != null) {
				mUpdateController.completeUpdate();
			}
			ModifySharedPreference.commitBooleanSharedPreferences(mContext,
					"global",
					"is_updating", false);
			MyToast.makeText(mContext, R.string.package_not_exist,
					Toast.LENGTH_SHORT).show();
			return;
		}

		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkFile.toString()),
				"application/vnd.android.package-archive");
		mContext.startActivity(i);

		// For a forced update the app logs out and exits right after launching the installer.
		if (mIsForceUpdate) {
		    GlobalTool.printLog("set34 log out in UpdateManager when need force update");
		    SyncSettings.setLoggedIn(false);
		    SysApplication.getInstance().exitApp();
        }
	}

	/**
	 * Compares by string equality, not by order. "2.0" against "2.1" prompts an update, and so
	 * does a server version older than the client's; an empty server version counts as newest.
	 */
	final void judgeIsNewestVersion() {
		if (mContext != null) {
			String clientVersionCode = String
					.valueOf(GlobalTool.getCurrentVersionName(mContext));
			GlobalTool.printLog("mVersionCode == " + mVersionCode
					+ " , clientVersionCode = " + clientVersionCode);
			if (TextUtils.isEmpty(mVersionCode)
					|| mVersionCode.equals(clientVersionCode)) {
				GlobalTool.printLog("current version is newest version");
				if (!mIsAutoUpdate) {

					MyToast.makeText(mContext, R.string.new_version,
							Toast.LENGTH_SHORT).show();
				}
				ModifySharedPreference.commitBooleanSharedPreferences(mContext,
						"global",
						"is_updating", false);
			} else {
				// The dialog appears only while "is_updating" is still true, so a cancel that
				// cleared the flag during the request suppresses it.
				if (ModifySharedPreference.getPreferencesBooleanValue(mContext,
						"global",
						"is_updating", false)) {
					// current version is not the newest version, do update
					showCustomUpdateDialog();
				}
			}
		}
	}

	final void showCustomGetServerVersionDialog() {
		// Builds the dialog only once; repeated calls while it exists do nothing.
		if (null == progressDialog) {
			View getVersionView = LayoutInflater.from(mContext).inflate(
					R.layout.progress_dialog, null);
			progressDialog = DialogUtils.createWideDialog(mActivity,
					getVersionView);
			TextView infoTextView = (TextView) getVersionView
					.findViewById(R.id.info);
			infoTextView.setText(R.string.is_updating_text);
			progressDialog.setOnKeyListener(new OnDialogKeyListener());
		}
	}

	/**
	 * Back key on any update dialog cancels the whole update. Key actions are not filtered, so the
	 * body runs for both press and release.
	 */
	class OnDialogKeyListener implements DialogInterface.OnKeyListener {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (mContext != null) {
					GlobalTool.printLog("OnDialogKeyListener catch back key");
					ModifySharedPreference.commitBooleanSharedPreferences(mContext,
							"global",
							"is_updating", false);
					isCanceledUpdate = true;
					if (mDownloadFileAsync != null) {
						// cancel(true) also interrupts the download thread if it is running.
						mDownloadFileAsync.cancel(true);
					}
					if (mUpdateController != null) {
						mUpdateController.completeUpdate();
					}
					if (mIsForceUpdate) {
					    GlobalTool.printLog("set34 log out in UpdateManager when need force update");
					    SyncSettings.setLoggedIn(false);
					    SysApplication.getInstance().exitApp();
					}
				}
			}
			// Returning false leaves the dialog's default back-key handling in place.
			return false;
		}
	};

	/**
	 * Update dialog for user's selection.
	 */
	private void showCustomUpdateDialog() {
		GlobalTool.printLog("show update custom dialog");
		// Layout holding the prompt text and the OK and cancel buttons.
		LayoutInflater inflater = LayoutInflater.from(mContext);
		LinearLayout customDialogLayout = (LinearLayout) inflater.inflate(
				R.layout.dialog_user_select_download, null);

		TextView selectUpdateTextView = (TextView) customDialogLayout
				.findViewById(R.id.select_update_id);
		// A forced update only changes the prompt text; cancelling it still leads to logout and
		// exit below.
		if (mIsForceUpdate) {
			if (selectUpdateTextView != null) {
				selectUpdateTextView.setText(R.string.need_force_select_update);
			}
		}
		Button updateOkButton = (Button) customDialogLayout
				.findViewById(R.id.button_ok_dialog);
		Button updateCancelButton = (Button) customDialogLayout
				.findViewById(R.id.button_cancel_dialog);
		updateOkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mUpdateDialog != null) {
					mUpdateDialog.dismiss();
				}
				// A new task is created for each press, since an AsyncTask instance can be
				// executed only once.
				mDownloadFileAsync = new DownloadFileAsync(mContext, mHandler);
				mDownloadFileAsync.execute(mDownloadUrl);
			}
		});
		updateCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mUpdateDialog != null) {
					mUpdateDialog.dismiss();
					if (mUpdateController != null) {
						mUpdateController.completeUpdate();
					}
					ModifySharedPreference.commitBooleanSharedPreferences(
							mContext, "global",
							"is_updating", false);
				}
                // Forced updates clear the flag even when mUpdateDialog was null, and then exit.
                if (mIsForceUpdate) {
                    ModifySharedPreference.commitBooleanSharedPreferences(mContext,
                            "global",
                            "is_updating", false);
                    GlobalTool.printLog("set log out in UpdateManager when need force update");
                    SyncSettings.setLoggedIn(false);
                    SysApplication.getInstance().exitApp();
                }
			}
		});

		mUpdateDialog = DialogUtils.createCenteredDialog(mActivity, customDialogLayout);
		if (mUpdateDialog != null) {
			mUpdateDialog.show();
			mUpdateDialog.setOnKeyListener(new OnDialogKeyListener());
		}
	}

	/**
	 * External cancel: it does not stop a running download or call completeUpdate, but later
	 * handler codes mostly turn into no-ops.
	 */
	public void setCancelUpdate() {
		isCanceledUpdate = true;
		GlobalTool.printLog("set cancel update~~~!!!");
		ModifySharedPreference.commitBooleanSharedPreferences(mContext,
				"global",
				"is_updating", false);
		if (mIsForceUpdate) {
		    GlobalTool.printLog("set44 log out in UpdateManager when need force update");
		    SyncSettings.setLoggedIn(false);
		    SysApplication.getInstance().exitApp();
		}
	}

	public void setDownloadMD5(String md5) {
		mDownloadMD5 = md5;
	}

	public void setDownloadURL(String url) {
		mDownloadUrl = url;
	}

	public void setForceUpdate(boolean isForceUpdate) {
		mIsForceUpdate = isForceUpdate;
	}

	public void setUpdateController(UpdateController updateController) {
		mUpdateController = updateController;
	}

	public void setVersionCode(String versionCode) {
		mVersionCode = versionCode;
	}

	/**
	 * Builds a fresh dialog each time code 50 arrives, with the bar reset to 0 of MAX_PROGRESS and
	 * the label at "0%".
	 */
	public void showCustomProgressDialog() {
		LayoutInflater inflater = mActivity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.layout_alert_dialog, null);
		TextView message = (TextView) layout.findViewById(R.id.message);
		progressPercentTextView = (TextView) layout
				.findViewById(R.id.progress_percent);
		progressPercentTextView.setText("0%");
		message.setText(R.string.downloading);

		mProgressBar = (ProgressBar) layout.findViewById(R.id.progress);
		mProgressBar.setMax(MAX_PROGRESS);
		mProgressBar.setProgress(0);

		Button cancelButton = (Button) layout.findViewById(R.id.dialog_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Assumes a download task exists, which is the case once the OK button has started
				// one.
				mDownloadFileAsync.cancel(true);

				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				if (mUpdateController != null) {
					mUpdateController.completeUpdate();
				}
				ModifySharedPreference.commitBooleanSharedPreferences(mContext,
						"global",
						"is_updating", false);
                if (mIsForceUpdate) {
                    GlobalTool.printLog("set log out in UpdateManager when need force update");
                    SyncSettings.setLoggedIn(false);
                    SysApplication.getInstance().exitApp();
                }
			}
		});

		mProgressDialog = DialogUtils.createCenteredDialog(mActivity, layout);

		mProgressDialog.show();
		mProgressDialog.setOnKeyListener(new OnDialogKeyListener());
	}

	/**
	 * Entry point: the flag is set true first, and every failure or finish path later clears it.
	 */
	public void startUpdate(boolean isAutoUpdate, String checkVersionURL) {
		mIsAutoUpdate = isAutoUpdate;
		boolean isMTKPhone = GlobalTool.isMTKPhone(mContext);
		boolean isConnect = NetworkTool.isConnect(mContext);
		// Example: when GlobalTool.isMTKPhone returns true and isConnect returns false, canDoCheck
		// is still true, so the request runs anyway.
		boolean canDoCheck = isMTKPhone ? true : isConnect;
		ModifySharedPreference.commitBooleanSharedPreferences(mContext,
				"global",
				"is_updating", true);
		this.serverVersionUrl = checkVersionURL;
		GlobalTool.printLog("checkVersionURL == " + checkVersionURL);
		if (canDoCheck) {
			asyncGetServerVersion();
		} else {
			if (mUpdateController != null) {
				mUpdateController.completeUpdate();
			}
			ModifySharedPreference.commitBooleanSharedPreferences(mContext,
					"global",
					"is_updating", false);
			MyToast.makeText(mContext, R.string.current_no_network,
					Toast.LENGTH_SHORT).show();
		}
	}
}
