package com.pelvevik.autorunmarket.floatwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.app.slient.install.InstallManagerAndTaskService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoStartReceiverTest {

    @Test
    public void bootCompletedStartsTheInstallService() {
        Application app = RuntimeEnvironment.getApplication();
        // Drains the services the application started on its own, so the next started service read
        // below can only come from the broadcast.
        while (shadowOf(app).getNextStartedService() != null) {
            // drop what the application started by itself
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered through the main looper and is not received until the looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(InstallManagerAndTaskService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("start_settings", false));
    }
}
