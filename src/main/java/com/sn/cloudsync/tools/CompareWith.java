/*
 * Static input checks for the login and register screens. Each returns a boolean or a numeric
 * code, and null or empty input never passes.
 */
package com.sn.cloudsync.tools;

import android.text.TextUtils;

/**
 * Input checks for the login and register screens.
 */
public class CompareWith {

	/** Mainland mobile number: 11 digits starting with 1. */
	public static boolean checkPhoneNumber(String phone) {
		return phone != null && phone.matches("^1\\d{10}$");
	}

	/** SMS verification code: 4 to 6 digits. */
	public static boolean checkVerificationCode(String code) {
		return code != null && code.matches("^\\d{4,6}$");
	}

	/**
	 * Register password: 0 valid, 1 empty, 2 not 6-20 characters, 3 has a space
	 * or control character, 5 too simple, 6 contains Chinese.
	 */
	public static int checkRegisterPassword(String password) {
		if (TextUtils.isEmpty(password)) {
			return 1;
		}
		// The Chinese check runs before the length check, so a short password containing Chinese
		// gets 6, not 2.
		if (password.matches(".*[\\u4e00-\\u9fa5].*")) {
			return 6;
		}
		int ret = checkLogonPassword(password);
		if (ret > 0) {
			return ret;
		}
		// only digits, only letters, or one repeated character
		if (password.matches("^\\d+$") || password.matches("^[a-zA-Z]+$")
				|| password.matches("^(.)\\1*$")) {
			return 5;
		}
		return 0;
	}

	/** Logon password: 0 valid, 1 empty, 2 not 6-20 characters, 3 has a space or control character. */
	public static int checkLogonPassword(String password) {
		if (TextUtils.isEmpty(password)) {
			return 1;
		}
		if (password.length() < 6 || password.length() > 20) {
			return 2;
		}
		// \S+ rejects whitespace anywhere, so "abc 123" gets 3; the second test catches control
		// characters.
		if (!password.matches("^\\S+$") || password.matches(".*\\p{Cntrl}.*")) {
			return 3;
		}
		return 0;
	}
}
