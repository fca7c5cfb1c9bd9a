/*
 * Checks that MHistorySharedPreference appends records under consecutive numeric keys, tracks the
 * next free key in "index", and resets that index when cleared.
 */
package com.sn.cloudsync.tools;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MHistorySharedPreferenceTest {

    @Test
    public void recordsAreKeptInOrderAndCleared() {
        Context context = RuntimeEnvironment.getApplication();
        // A fresh application starts with index 1, so the first record lands under key 1.
        assertEquals(1, (int) Integer.valueOf(MHistorySharedPreference.getPreferencesStringValue(context, "index")));
        MHistorySharedPreference.setRecordHistory(context, "1000*3");
        MHistorySharedPreference.setRecordHistory(context, "3001*2");
        // Two records fill keys 1 and 2, which leaves index at 3, the next free slot.
        assertEquals("3", MHistorySharedPreference.getPreferencesStringValue(context, "index"));
        assertEquals("1000*3", MHistorySharedPreference.getPreferencesStringValue(context, "1"));
        assertEquals("3001*2", MHistorySharedPreference.getPreferencesStringValue(context, "2"));
        MHistorySharedPreference.clearStringSharedPreferences(context);
        assertEquals("1", MHistorySharedPreference.getPreferencesStringValue(context, "index"));
    }
}
