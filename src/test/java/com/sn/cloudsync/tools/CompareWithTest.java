/*
 * Checks CompareWith's static validators: phone numbers and SMS codes give booleans, while
 * password checks give 0 when accepted and a positive code otherwise.
 */
package com.sn.cloudsync.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompareWithTest {

    @Test
    public void phoneNumberAndCode() {
        assertTrue(CompareWith.checkPhoneNumber("13812345678"));
        // Each rejected number differs from the accepted eleven-digit one in a single way: a
        // leading 2 instead of 1, or ten digits.
        assertFalse(CompareWith.checkPhoneNumber("23812345678"));
        assertFalse(CompareWith.checkPhoneNumber("1381234567"));
        assertTrue(CompareWith.checkVerificationCode("123456"));
        assertFalse(CompareWith.checkVerificationCode("12a456"));
    }

    @Test
    public void passwordRules() {
        assertEquals(0, CompareWith.checkLogonPassword("abc123"));
        assertTrue(CompareWith.checkLogonPassword("abc") > 0);
        assertTrue(CompareWith.checkLogonPassword("abc 123") > 0);
        assertEquals(0, CompareWith.checkRegisterPassword("abc123"));
        // Register passwords are stricter than logon ones: all-digit or all-letter text gives 5,
        // and non-ASCII characters give 6 even alongside letters and digits.
        assertEquals(5, CompareWith.checkRegisterPassword("123456"));
        assertEquals(5, CompareWith.checkRegisterPassword("abcdef"));
        assertEquals(6, CompareWith.checkRegisterPassword("abc123密码"));
        assertTrue(CompareWith.checkRegisterPassword("") > 0);
    }
}
