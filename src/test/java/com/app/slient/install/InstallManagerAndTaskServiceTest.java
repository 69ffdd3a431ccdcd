package com.app.slient.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.download.manager.DownloadTask;
import com.pelvevik.autorunmarket.TestEnv;
import com.pelvevik.autorunmarket.bean.MarketApp;
import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.autorunmarket.config.DownloadManagerHelper;
import com.pelvevik.autorunmarket.fragment.GameFragment;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import event.InstallEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class InstallManagerAndTaskServiceTest {
    private static final long WAIT = 20000;

    /**
     * Install events are posted from the install's thread while the test reads this list.
     */
    private final List<InstallEvent> events = new CopyOnWriteArrayList<InstallEvent>();
    private Application app;
    private Activity activity;

    @Subscribe
    public void onEvent(InstallEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        TestEnv.market();
        app = RuntimeEnvironment.getApplication();
        TestEnv.freshDownloadManager(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // This pairs with freshDownloadManager in setUp so each test gets its own manager.
        AppConfig.getDownloadManager().release();
    }

    private static MarketApp game(String id) {
        MarketApp game = new MarketApp();
        game.id = id;
        game.name = "game " + id;
        game.iconUrl = AppConfig.serverBase + "/icon/" + id + ".png";
        game.downloadUrl = AppConfig.serverBase + "/files/" + id + ".apk";
        game.size = "840";
        return game;
    }

    private static String pmLog() throws Exception {
        String path = System.getenv("PM_STUB_LOG");
        File log = new File(path != null ? path : "target/pm.log");
        // An empty string when nothing has been logged yet, so the contains checks fail instead of
        // throwing.
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
    }

    /**
     * Returns the first event for the package, or null if none has come yet.
     */
    private InstallEvent eventFor(String packageName) {
        for (InstallEvent event : events) {
            if (packageName.equals(event.packageName)) {
                return event;
            }
        }
        return null;
    }

    @Test
    public void marketDownloadInstallsSilentlyThroughPm() throws Exception {
        InstallManagerAndTaskService service = Robolectric.buildService(InstallManagerAndTaskService.class)
                .create().get();
        AtomicInteger stateChanges = new AtomicInteger();
        ((InstallManagerAndTaskService.LocalBinder) service.onBind(new Intent())).getService()
                .setStateListener(stateChanges::incrementAndGet);

        // a market download asks for its install when it starts; the install follows the download
        MarketApp game = game("1003");
        GameFragment.startDownload(activity, game, null);
        DownloadTask task = game.downloadTask;
        assertTrue(task.isBusy());
        // The event names the package of the downloaded file, com.demo.ddz for id 1003, not the
        // market id.
        assertTrue(TestEnv.waitFor(() -> eventFor("com.demo.ddz") != null, WAIT));
        assertTrue(eventFor("com.demo.ddz").success);
        // The trailing newline pins the whole command and file path.
        assertTrue(pmLog().contains("pm install -r " + task.filePath + "\n"));
        assertTrue(task.isInstalled());
        assertFalse(task.isBusy());
        assertEquals(1, InstallGameStore.getInstallGameNum(app, DownloadTask.TaskType.GAME_TYPE.getCode()));
        assertTrue(InstalledFinishRecordTool.hasInstalled(app, "com.demo.ddz"));
        assertTrue(stateChanges.get() > 0);

        // pm refusing the file: the task keeps pm's failure code and is not recorded
        MarketApp other = game("1007");
        AppConfig.getDownloadManager().addGameTask(other.name, other.getPackageKey(), other.iconUrl,
                other.downloadUrl, other.size, DownloadTask.TaskType.GAME_TYPE);
        DownloadTask failing = AppConfig.getDownloadManager().getTaskByPack(other.getPackageKey());
        failing.scheduleUpdateNow();
        // The install below needs both the state and the package name to be set.
        assertTrue(TestEnv.waitFor(() -> failing.state == 8 && "com.demo.xxl".equals(failing.packageName), WAIT));
        // The deleted file is what makes pm refuse the install with INSTALL_FAILED_INVALID_URI.
        assertTrue(new File(failing.filePath).delete());
        failing.startSilentInstall(false);
        assertTrue(TestEnv.waitFor(() -> eventFor("com.demo.xxl") != null, WAIT));
        assertFalse(eventFor("com.demo.xxl").success);
        assertTrue(failing.isInstallFailed());
        assertEquals("INSTALL_FAILED_INVALID_URI", failing.installFailCode);
        assertFalse(InstalledFinishRecordTool.hasInstalled(app, "com.demo.xxl"));
        // The failed install leaves the count at one.
        assertEquals(1, InstallGameStore.getInstallGameNum(app, 0));

        // at the install limit the market download goes on, but no install is asked for
        int max = AppManager.MAX_INSTALL_NUM;
        AppManager.setMaxInstallNum(1);
        try {
            MarketApp capped = game("1008");
            GameFragment.startDownload(activity, capped, null);
            assertEquals("最多只能安装1个应用", ShadowToast.getTextOfLatestToast());
            // Unlike the first download, the task is not busy right after starting.
            assertFalse(capped.downloadTask.isBusy());
            assertTrue(TestEnv.waitFor(() -> capped.downloadTask.state == 8, WAIT));
            // The condition is never true. This waits a full second so that a wrongly requested
            // install has time to post its event.
            TestEnv.waitFor(() -> false, 1000);
            // com.demo.chess is the package of id 1008, as the next test shows.
            assertEquals(null, eventFor("com.demo.chess"));
        } finally {
            AppManager.setMaxInstallNum(max);
        }
    }

    @Test
    public void autoInstallAfterDownloadCountsTowardsTheLimit() throws Exception {
        AtomicReference<DownloadTask> added = new AtomicReference<DownloadTask>();
        AtomicInteger limited = new AtomicInteger();
        DownloadManagerHelper.DownloadCallback callback = new DownloadManagerHelper.DownloadCallback() {
            @Override
            public void onLimitReached() {
                limited.incrementAndGet();
            }

            @Override
            public void onFailed() {
            }

            @Override
            public void onAdded(DownloadTask task) {
                // The task is read right after the call, so onAdded must run within
                // addGameTaskFromList.
                added.set(task);
            }

            @Override
            public void onExists(DownloadTask task) {
            }
        };
        DownloadManagerHelper.getInstance().addGameTaskFromList(activity, game("1008"), "1008.apk", callback, true);
        DownloadTask task = added.get();
        assertNotNull(task);
        assertTrue(TestEnv.waitFor(() -> eventFor("com.demo.chess") != null, WAIT));
        assertTrue(eventFor("com.demo.chess").success);
        assertTrue(task.isInstalled());
        assertTrue(pmLog().contains("pm install -r " + task.filePath + "\n"));

        int max = AppManager.MAX_INSTALL_NUM;
        // One install is already counted, so a limit of 1 is reached. onLimitReached fires once
        // and nothing is added.
        AppManager.setMaxInstallNum(1);
        try {
            // This is cleared so that a stray onAdded would show.
            added.set(null);
            DownloadManagerHelper.getInstance().addGameTaskFromList(activity, game("1009"), "1009.apk", callback, true);
            assertEquals(1, limited.get());
            assertEquals(null, added.get());
        } finally {
            AppManager.setMaxInstallNum(max);
        }
    }
}
