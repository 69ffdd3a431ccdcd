package com.pelvevik.autorunmarket.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.app.slient.install.AppManager;
import com.app.slient.install.InstallGameStore;
import com.download.manager.DownloadTask;
import com.pelvevik.autorunmarket.TestEnv;
import com.pelvevik.autorunmarket.bean.MarketApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerHelperTest {
    private Application app;
    private String result;
    private DownloadTask resultTask;

    private final DownloadManagerHelper.DownloadCallback callback = new DownloadManagerHelper.DownloadCallback() {
        @Override
        public void onLimitReached() {
            result = "limit";
        }

        @Override
        public void onFailed() {
            result = "failed";
        }

        @Override
        public void onAdded(DownloadTask task) {
            result = "added";
            resultTask = task;
        }

        @Override
        public void onExists(DownloadTask task) {
            result = "exists";
            resultTask = task;
        }
    };

    @Before
    public void setUp() {
        TestEnv.market();
        app = RuntimeEnvironment.getApplication();
        TestEnv.freshDownloadManager(app);
    }

    private static MarketApp game(String id) {
        MarketApp game = new MarketApp();
        game.id = id;
        game.name = "game " + id;
        game.downloadUrl = AppConfig.serverBase + "/files/" + id + ".apk";
        game.size = "1000";
        return game;
    }

    @Test
    public void addsWithinTheInstallLimitOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DownloadManagerHelper helper = DownloadManagerHelper.getInstance();
        int max = AppManager.MAX_INSTALL_NUM;
        try {
            InstallGameStore.saveInstallGame(app, "com.demo.other", DownloadTask.TaskType.GAME_TYPE.getCode());
            AppManager.setMaxInstallNum(1);
            helper.addGameTaskFromList(activity, game("1007"), "1007.apk", callback, true);
            assertEquals("limit", result);
            assertNull(AppConfig.getDownloadManager().getTaskByPack("pack_1007"));

            AppManager.setMaxInstallNum(2);
            helper.addGameTaskFromList(activity, game("1007"), "1007.apk", callback, true);
            assertEquals("added", result);
            DownloadTask added = resultTask;
            assertTrue(added.autoInstallRequested);
            assertTrue(added.filePath.endsWith(".apk"));
            assertSame(added, AppConfig.getDownloadManager().getTaskByPack("pack_1007"));

            helper.addGameTaskFromList(activity, game("1007"), "1007.apk", callback, true);
            assertEquals("exists", result);
            assertSame(added, resultTask);

            helper.addGameTaskFromList(activity, game("1008"), "", callback, false);
            assertEquals("failed", result);
        } finally {
            AppManager.setMaxInstallNum(max);
        }
    }
}
