package com.app.slient.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelvevik.autorunmarket.TestEnv;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import event.DeleteEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;


@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {
    /**
     * Events may arrive on the uninstall's thread while the test thread reads the list.
     */
    private final List<DeleteEvent> events = new CopyOnWriteArrayList<DeleteEvent>();

    @Subscribe
    public void onEvent(DeleteEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void uninstallSilentAsyncReachesPmAndPostsDeleteEvent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // These records exist so the test can check that the uninstall clears them.
        InstallGameStore.saveInstallGame(app, "com.demo.gamepad", 1);
        InstalledFinishRecordTool.saveInstalled(app, "com.demo.gamepad");

        assertTrue(AppManager.getInstance().uninstallSilentAsync(app, "com.demo.gamepad"));
        assertTrue(TestEnv.waitFor(() -> !events.isEmpty(), 20000));
        assertEquals("com.demo.gamepad", events.get(0).packageName);
        // The pm commands are logged to the file named by PM_STUB_LOG, or to target/pm.log.
        String path = System.getenv("PM_STUB_LOG");
        File log = new File(path != null ? path : "target/pm.log");
        // The trailing newline makes sure it is the whole command, not a longer package name that
        // starts the same way.
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)
                .contains("pm uninstall com.demo.gamepad\n"));
        // The uninstall removes both the install count and the finished record.
        assertEquals(0, InstallGameStore.getInstallGameNum(app, 0));
        assertFalse(InstalledFinishRecordTool.hasInstalled(app, "com.demo.gamepad"));
    }
}
