package com.pelvevik.autorunmarket.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.download.manager.DownloadTask;
import com.pelvevik.autorunmarket.ShowGamePublicNoticeActivity;
import com.pelvevik.autorunmarket.TestEnv;
import com.pelvevik.autorunmarket.adapter.AppListAdapter;
import com.pelvevik.market.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class GameNoticeLoaderTest {
    private static final long WAIT = 20000;

    private Application app;
    private Activity activity;

    @Before
    public void setUp() {
        TestEnv.market();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A downloaded game installed on the device at the catalog's version, with its launcher. */
    private DownloadTask installedGame(String id, String pack, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pack;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pack;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        ComponentName launcher = new ComponentName(pack, pack + ".MainActivity");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);

        DownloadTask task = new DownloadTask(app);
        task.packId = "pack_" + id;
        task.packageName = pack;
        task.gameName = pack;
        task.taskType = DownloadTask.TaskType.GAME_TYPE.getCode();
        task.filePath = "/data/" + id + ".apk";
        task.state = 8;
        return task;
    }

    /** Taps the game's "open" and returns the screen it starts. */
    private Intent open(DownloadTask task) {
        // Clears earlier starts so only this tap's start is returned.
        shadowOf(app).clearNextStartedActivities();
        AppListAdapter.handleDownloadClick(activity, task);
        // Peek waits without consuming; the following get takes the intent.
        assertTrue(TestEnv.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, WAIT));
        return shadowOf(app).getNextStartedActivity();
    }

    private void startFromNotice(Intent notice, boolean noShowAgain) {
        // The tap must lead to the notice screen, not straight to the game.
        assertEquals(ShowGamePublicNoticeActivity.class.getName(), notice.getComponent().getClassName());
        ShowGamePublicNoticeActivity screen = Robolectric.buildActivity(ShowGamePublicNoticeActivity.class, notice)
                .setup().get();
        assertEquals("本周六 02:00-04:00 停服维护，期间无法登录。",
                ((TextView) screen.findViewById(R.id.messageView)).getText().toString());
        if (noShowAgain) {
            // Ticks "don't show again" before starting.
            screen.findViewById(R.id.noShowLay).performClick();
        }
        shadowOf(app).clearNextStartedActivities();
        screen.findViewById(R.id.start).performClick();
        assertEquals("com.demo.rxcq", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // The notice screen closes once it has started the game.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theNoticeShowsUntilDontShowAgain() {
        DownloadTask game = installedGame("1001", "com.demo.rxcq", 3);
        startFromNotice(open(game), false);
        // Nothing is kept while the box is unticked, reported as -1.
        assertEquals(-1, GameNoticeLoader.getNewestNoticeId(app, "1001"));
        // not ticked: it shows again; ticked: its id is kept and the game starts straight away
        startFromNotice(open(game), true);
        // Ticking keeps the notice's id, 2, for game 1001.
        assertEquals(2, GameNoticeLoader.getNewestNoticeId(app, "1001"));
        // With the newest id kept, the tap starts the game directly.
        assertEquals("com.demo.rxcq", open(game).getComponent().getPackageName());

        // a game without a notice starts straight away
        assertEquals("com.demo.ddz", open(installedGame("1003", "com.demo.ddz", 5)).getComponent().getPackageName());
    }
}
