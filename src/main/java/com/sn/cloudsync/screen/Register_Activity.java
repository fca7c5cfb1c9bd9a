/*
 * Handles phone-number registration in one activity that swaps between two pre-inflated layouts,
 * the form and the SMS verification page, with currentStep recording which one is shown. Requests
 * are URIs whose query carries PBE-encrypted, hex-encoded parameters, sent through
 * AccountRequester with responseHandler. Results arrive in dealWithRequestResult, which shows a
 * server message or an error-code toast, or branches on step when there is no error. Success at
 * step 19 triggers autoLogin, which logs in with LoginTool unless a session already exists. The
 * helper listener and handler classes receive this activity and use its package-visible fields and
 * methods.
 */
package com.sn.cloudsync.screen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.LoginTool;
import com.sn.cloudsync.tools.ModifySharedPreference;
import com.sn.cloudsync.tools.MyToast;
import com.sn.cloudsync.tools.PBECoder;
import com.mivaro.accountmanager.AccountRequester;
import com.mivaro.accountmanager.callback.RequestResultListener;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

//做注册用的

public class Register_Activity extends Activity implements RequestResultListener {
	//注册页面
	View layoutRegister;
	//短信验证页面
	View smsRegisterView;
	//手机号码的输入框
	EditText phoneInput;
	//原来的密码（第一个确认密码的框）
	EditText passwordInput;
	//现在用的第二个密码的输入框
	EditText passwordVerifyInput;
	//注册按钮
	private Button registerButton;
	//完成按钮
	private Button completeButton;
	//用户注册协议的文本
	private TextView agreementLink;
	//获取验证码按钮
	Button obtainCodeButton;
	//验证码输入框
	EditText verificationCodeInput;
	//注册时的CheckBox
	CheckBox agreeCheckBox;	
	
	/**
	 * Assigned in onCreate; submitRegistration and autoLogin read it, so they must run after
	 * onCreate.
	 */
	private Context context = null;
	
	//当前请求步骤；currentStep 为 1 时显示短信验证页面
	int step = 17;
	/**
	 * 0 while the form is shown and 1 on the SMS page. dealWithRequestResult sets it to 1, and
	 * onBackPressed resets it.
	 */
	private int currentStep = 0;
	/**
	 * These values are filled in by other code before a request. They go into the request text
	 * unencoded before encryption.
	 */
	String loginId;
	String password;
	String passwordVerify;
	String verifyCode;
	//手机验证码发送Handler
	Handler handler = new VerifyCodeCountdownHandler(this);
	//响应请求的Handler
	private Handler responseHandler = new RegisterFinishHandler(this);

	//加密请求参数
	public static String encryptParams(String aActionName, String plainText) {
		// The action name acts as the PBE password, with PBECoder.salt. The input bytes use the
		// platform default charset. Any exception leaves the initial result unchanged.
		String result = "";
		try {
			result = PBECoder.byte2hex(PBECoder.encrypt(plainText.getBytes(), aActionName, PBECoder.salt));
		} catch (Exception e) {
			
		}
		return result;
	}

	final void requestVerificationCode() {
		URI uri = null;
		try {
			// Only "cellPhoneOfValidateCode=" plus verifyCode is encrypted into the encryptMT
			// parameter. If the URI is malformed, the method returns without sending anything or
			// telling the user.
			uri = new URI(GlobalTool.getPreHTTP(this) + ModifySharedPreference.getPreferencesStringValue(this, "global", "address")
					+ "/webapp/wcs/stores/servlet/SNMTUserRegister?storeId=10052"
					+ "&encryptMT=" + encryptParams("SNMTUserRegister", "cellPhoneOfValidateCode=" + verifyCode));
		} catch (URISyntaxException aURISyntaxException) {
			return;
		}
		AccountRequester requester = new AccountRequester(this, 1,
				true, true);
		requester.startRequest(this, uri, responseHandler);
	}

	final void submitRegistration(String actionType) {
		AccountRequester requester = new AccountRequester(this, 1,
				true, true);
		// imgCode is always the literal text "null". actionType comes from the caller, and the
		// version code is read through context.
		String postData = "registerId="
				+ loginId + "&registerPassword=" + password
				+ "&registerPasswordVerify=" + passwordVerify + "&imgCode="
				+ "null" + "&client=Android&appType=account&channel=appStore&version=" + GlobalTool.getCurrentVersionCode(context)
				+ "&actionType=" + actionType;

		URI uri = null;
		try {
			uri = new URI(GlobalTool.getPreHTTP(context) + ModifySharedPreference.getPreferencesStringValue(context, "global", "address")
					+ "/webapp/wcs/stores/servlet/SNMTUserRegister?storeId=10052"
					+ "&encryptMT="
					+ encryptParams("SNMTUserRegister", postData));
		} catch (URISyntaxException aURISyntaxException) {
			return;
		}
		requester.startRequest(this, uri, responseHandler);
	}

	/**
	 * Encrypts the password blob under action "SNMTLogon", then builds the synclogin URL from the
	 * login id, device id, OS release and version name. isAutoLogin is only logged and never
	 * changes the flow.
	 */
	private void autoLogin() {
		boolean isLogined  = SyncSettings.isLoggedIn();
		boolean isAutoLogin = ModifySharedPreference
				.getPreferencesBooleanValue(getApplicationContext(),
						"global", "is_auto_login", false);
		String newServerIp = GlobalTool.getPreHTTP(context)
				+ ModifySharedPreference.getPreferencesStringValue(context,
						"global", "address");
		String account = "logonPassword=" + password + "&client=android" + "&version="
				+ GlobalTool.getCurrentVersionCode(getApplicationContext())
				+ "&appType=loudsync&channel=appStore";
		byte[] accountData = account.getBytes();
		String logonPwd = "";

		try {
			logonPwd = PBECoder.byte2hex(PBECoder.encrypt(accountData,
					"SNMTLogon", PBECoder.salt));
		} catch (Exception e1) {
			// An encryption failure ends the method with no login attempt and no message.
			return;
		}
		

		String url = newServerIp + "/cloud-api/user/synclogin" + "?loginid=" + loginId + "&dcode="
				+ GlobalTool.getDeviceId(context) + "&platform=Androidsync" + "&sysVersion="
				+ Build.VERSION.RELEASE + "&versionCode=" + GlobalTool.getCurrentVersionName(context)
				+ "&data=" + logonPwd + "&logonType=2" + "&mobilePattern="
				+ GlobalTool.getPhoneModel() + "&mobileClientVersion="
				+ GlobalTool.getCurrentVersionName(context) + "&mobileSystemVersion="
				+ Build.VERSION.RELEASE;

		// Runs before the logged-in check, so it happens even when the login itself is skipped.
		GlobalTool.compareAuthority(getApplicationContext(), null, loginId, password);

		if (!isLogined) {
			LoginTool tool = new LoginTool(this);
			tool.setUserNameAndPassword(loginId, password);
			tool.setHandler(responseHandler);
			tool.startLogin(true, true, url);
		} else {
			GlobalTool.printLog("isAutoLogin == " + isAutoLogin + " , hasLogined == " + isLogined);
		}
	}

	@Override
	public void dealWithRequestResult(JSONObject aJSONObject, int requestType) {
		String errorCode = null;
		String errorMessage = null;
		if (null != aJSONObject) {
			try {
				errorCode = aJSONObject.get("errorCode").toString();
			} catch (JSONException e) {
				return;
			}
			try {
				errorMessage = aJSONObject.get("errorMessage").toString();
			} catch (JSONException e) {
			}
			if (!TextUtils.isEmpty(errorMessage)) {
				MyToast.makeText(this, errorMessage, Toast.LENGTH_LONG)
						.show();
			} else {
				if (TextUtils.isEmpty(errorCode)) {
					switch (step) {
					// Switches to the SMS page and looks up its views only now, since they exist
					// only in smsRegisterView. Each pass re-attaches the listeners and sends 111
					// to the countdown handler.
					case 17:
						currentStep = 1;
						setContentView(smsRegisterView);

						obtainCodeButton = (Button) smsRegisterView
								.findViewById(R.id.register_obtain_verification_code);
						verificationCodeInput = (EditText) smsRegisterView
								.findViewById(R.id.register_message_verification_code);
						completeButton = (Button) smsRegisterView
								.findViewById(R.id.activity_complete_regist);
						obtainCodeButton
								.setOnClickListener(new ResendVerifyCodeListener(
										this));
						completeButton
								.setOnClickListener(new VerifyCodeClickListener(
										this));
						handler.sendEmptyMessage(111);
						break;
					case 18:
						// a code resent: its countdown already runs
						break;
					// A success toast, then an immediate login with the just-registered
					// credentials.
					case 19:
						MyToast.makeText(this, R.string.register_success,
								Toast.LENGTH_SHORT).show();
						autoLogin();
						break;
					}
				} else {
					// Each known code maps to a fixed message; any other code gets the generic
					// one.
					if ("2200".equals(errorCode)) {
						MyToast.makeText(this, "密码不符合规范！",
								Toast.LENGTH_LONG).show();
					} else if ("2080".equals(errorCode)) {
						MyToast.makeText(this, "2次输入密码不同！",
								Toast.LENGTH_LONG).show();
					} else if ("2030".equals(errorCode)) {
						MyToast.makeText(this, "邮箱已注册，请使用其他邮箱！",
								Toast.LENGTH_LONG).show();
					} else if ("2031".equals(errorCode)) {
						MyToast.makeText(this, "手机已注册，请使用其他手机号！",
								Toast.LENGTH_LONG).show();
					} else if ("9050".equals(errorCode)) {
						MyToast.makeText(this, "用户已登录！",
								Toast.LENGTH_LONG).show();
					} else if ("9010".equals(errorCode)) {
						MyToast.makeText(this, "手机验证码错误！",
								Toast.LENGTH_LONG).show();
					} else if ("1001".equals(errorCode)) {
						MyToast.makeText(this, "手机已注册或已被绑定！",
								Toast.LENGTH_LONG).show();
					} else if ("1005".equals(errorCode)) {
						MyToast.makeText(this, "手机号码为空或有误！",
								Toast.LENGTH_LONG).show();
					} else {
						MyToast.makeText(this, "本次操作出错！",
								Toast.LENGTH_LONG).show();
					}
				}
			}
		} else {
			MyToast.makeText(this, "网络错误！", Toast.LENGTH_LONG).show();
		}
	}//end_of_dealWithRequestResult

	@Override
	public void onBackPressed() {
		// On the SMS page, Back returns to the form instead of leaving. The form's views are the
		// same inflated objects, so their text is kept.
		switch (currentStep) {
		case 1:
			setContentView(layoutRegister);
			currentStep = 0;
			break;
		default:
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().registerActivity(this);
		// Both layouts are inflated once, so swapping views never loses what the user typed.
		LayoutInflater inflater = LayoutInflater.from(this);
		layoutRegister = inflater.inflate(
				R.layout.activity_register, null);
		smsRegisterView = inflater.inflate(
				R.layout.activity_register_sms, null);
		setContentView(layoutRegister);
		//给定初始化界面
		
		context = this;
		// These lookups work only because layoutRegister is the current content view at this
		// point.
		phoneInput = (EditText) findViewById(R.id.input_cellphone_number);
		phoneInput.addTextChangedListener(new PhoneNumberWatcher(this));
		passwordInput = (EditText) findViewById(R.id.input_origial_password);
		passwordVerifyInput = (EditText) findViewById(R.id.input_new_password);
		passwordVerifyInput.setInputType(InputType.TYPE_CLASS_NUMBER);		
		// The key listener limits accepted characters to this set, and the transformation method
		// masks them as a password.
		passwordVerifyInput.setKeyListener(DigitsKeyListener.getInstance("0123456789abcdefghijgklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-.!@#$%^&*()+?"));
		passwordVerifyInput.setTransformationMethod(PasswordTransformationMethod
				.getInstance());

		// 勾选用户协议
		agreeCheckBox = (CheckBox) findViewById(R.id.myagree);
		registerButton = (Button) findViewById(R.id.activity_register);
		//设置协议内容部分的setOnClickListener
		agreementLink = (TextView) findViewById(R.id.suagree);
		// Underlines the agreement text, which opens through its click listener.
		agreementLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); 
		agreementLink.getPaint().setAntiAlias(true);
		agreementLink.setOnClickListener(new AgreementOpenListener(this));
		//直接给点击注册的起始动作
		registerButton.setOnClickListener(new RegisterClickListener(this));
	}
	@Override
	protected void onPause() {
		// Reports pause and resume to StatService, in each case before the framework call.
		StatService.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		StatService.onResume(this);
		super.onResume();
	}
}
