package com.pelvevik.autorunmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.download.manager.DownloadTask;
import com.pelvevik.autorunmarket.bean.MarketApp;
import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.autorunmarket.fragment.GameFragment;
import com.pelvevik.market.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MyDownloadActivityTest {
    private static final long WAIT = 20000;

    private Application app;

    @Before
    public void setUp() {
        TestEnv.market();
        app = RuntimeEnvironment.getApplication();
        TestEnv.bindInstallService(app);
        TestEnv.freshDownloadManager(app);
    }

    @Test
    public void myDownloadsListsAndDeletes() {
        Activity market = Robolectric.buildActivity(Activity.class).setup().get();
        MarketApp racer = new MarketApp();
        racer.id = "1005";
        racer.name = "王者飞车";
        racer.iconUrl = AppConfig.serverBase + "/icon/1005.png";
        racer.downloadUrl = AppConfig.serverBase + "/files/1005.apk";
        racer.size = "1000";
        // Started from a plain Activity; the task is then read from racer.downloadTask.
        GameFragment.startDownload(market, racer, null);
        DownloadTask task = racer.downloadTask;
        // Both state 8 and the install must be reached before the screen opens, so its one row
        // already shows its final label.
        assertTrue(TestEnv.waitFor(() -> task.state == 8 && task.isInstalled(), WAIT));

        // The controller is kept to drive pause and resume below.
        ActivityController<MyDownloadActivity> controller = Robolectric.buildActivity(MyDownloadActivity.class).setup();
        MyDownloadActivity screen = controller.get();
        assertEquals("我的应用", ((TextView) screen.findViewById(R.id.head_title)).getText().toString());
        ListView list = (ListView) screen.findViewById(R.id.listView);
        assertTrue(TestEnv.waitFor(() -> list.getChildCount() == 1, WAIT));
        View row = list.getChildAt(0);
        assertEquals("王者飞车", ((TextView) row.findViewById(R.id.gameName)).getText().toString());
        assertEquals("打开", ((TextView) row.findViewById(R.id.downloadState)).getText().toString());
        // back on the screen while changes ask for reloads too: the game is listed once
        controller.pause().resume();
        screen.onDeleteUpdate();
        screen.onDeleteUpdate();
        // The condition never holds, so this just runs the looper for 2 s until every requested
        // reload has finished.
        TestEnv.waitFor(() -> false, 2000);
        assertEquals(1, list.getAdapter().getCount());
        // Fetched again, since the reloads may have replaced the first row's view.
        row = list.getChildAt(0);

        row.findViewById(R.id.deleteView).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(confirm.isShowing());
        assertTrue(TestEnv.waitFor(() -> screen.findViewById(R.id.common_loadnothing).isShown(), WAIT));
        assertEquals(0, list.getAdapter().getCount());
        // The delete removes the downloaded file and the manager's task, not only the row.
        assertFalse(new File(task.filePath).exists());
        assertNull(AppConfig.getDownloadManager().getTaskByPack("pack_1005"));
    }
}
