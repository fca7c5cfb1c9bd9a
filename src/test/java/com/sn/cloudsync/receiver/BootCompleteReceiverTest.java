/*
 * Checks that a boot-completed broadcast makes the app start SyncService. The check reads the
 * queue of services the application has started.
 */
package com.sn.cloudsync.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sn.cloudsync.service.SyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootCompleteReceiverTest {

    @Test
    public void bootStartsSyncService() {
        Application application = RuntimeEnvironment.getApplication();
        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcasts are delivered through the main looper, so it is idled before looking for the
        // started service.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SyncService.class.getName(),
                shadowOf(application).getNextStartedService().getComponent().getClassName());
    }
}
