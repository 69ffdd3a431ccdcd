package com.pelvevik.autorunmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.download.manager.DownloadTask;
import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.market.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PluginListActivityTest {
    private static final long WAIT = 20000;

    private Application app;

    @Before
    public void setUp() {
        TestEnv.market();
        app = RuntimeEnvironment.getApplication();
        TestEnv.bindInstallService(app);
        TestEnv.freshDownloadManager(app);
    }

    @After
    public void tearDown() {
        // Released after each test; the next setUp creates a fresh one.
        AppConfig.getDownloadManager().release();
    }

    @Test
    public void pluginListDownloadsAndDeletesWithConfirm() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        PluginListActivity.start(caller);
        PluginListActivity activity = Robolectric.buildActivity(PluginListActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // Waits for the last plugin in the list, so the whole list is in before the names are
        // compared.
        assertTrue(TestEnv.waitFor(() -> GameSearchActivityTest.row(list, "悬浮窗插件") != null, WAIT));
        assertEquals(Arrays.asList("键位映射插件", "悬浮窗插件"), GameSearchActivityTest.names(list));
        View row = GameSearchActivityTest.row(list, "键位映射插件");
        assertEquals("把手柄按键映射到屏幕触点", ((TextView) row.findViewById(R.id.timeView)).getText().toString());

        row.findViewById(R.id.downloadLay).performClick();
        // Here the task is looked up by "pack_" plus the plugin name.
        DownloadTask task = AppConfig.getDownloadManager().getTaskByPack("pack_键位映射插件");
        assertNotNull(task);
        assertTrue(TestEnv.waitFor(() -> task.state == 8, WAIT));
        assertTrue(new File(task.filePath).isFile());
        // the status listener registered in onResume brings the finished state to the row
        TextView state = (TextView) row.findViewById(R.id.downloadState);
        // Only checks that the label has left the download text, not which label it took.
        assertTrue(TestEnv.waitFor(() -> !app.getString(R.string.download).equals(state.getText().toString()), WAIT));

        // The install has to finish as well before the reopened list can show the open label.
        assertTrue(TestEnv.waitFor(task::isInstalled, WAIT));

        // opened again, the list shows the state of each plugin's download
        activity.finish();
        // Built without an intent, so this screen must load the list on its own.
        PluginListActivity again = Robolectric.buildActivity(PluginListActivity.class).setup().get();
        ListView list2 = (ListView) again.findViewById(R.id.listView);
        assertTrue(TestEnv.waitFor(() -> GameSearchActivityTest.row(list2, "悬浮窗插件") != null, WAIT));
        row = GameSearchActivityTest.row(list2, "键位映射插件");
        assertEquals("打开", ((TextView) row.findViewById(R.id.downloadState)).getText().toString());
        // Only the downloaded plugin changes its label; the other keeps the download label.
        assertEquals("下载", ((TextView) GameSearchActivityTest.row(list2, "悬浮窗插件")
                .findViewById(R.id.downloadState)).getText().toString());

        row.findViewById(R.id.deleteView).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("删除插件[键位映射插件]?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(confirm.isShowing());
        // The confirm removes the task and its file as well as the label.
        assertNull(AppConfig.getDownloadManager().getTaskByPack("pack_键位映射插件"));
        assertFalse(new File(task.filePath).exists());
    }
}
