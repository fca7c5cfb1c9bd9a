/*
 * Decodes a Base64 password back to text; null or empty input is returned unchanged.
 */
package com.mivaro.accountmanager.util;

import android.text.TextUtils;
import android.util.Base64;

/**
 * The account app keeps an account's password Base64-encoded in the AccountManager.
 * 
 */
public final class PasswordUtils {

    public static String decrypt(String password) {
        if (TextUtils.isEmpty(password)) {
            return password;
        }
        // The decoded bytes become a String in the platform's default charset.
        return new String(Base64.decode(password, Base64.DEFAULT));
    }
}
