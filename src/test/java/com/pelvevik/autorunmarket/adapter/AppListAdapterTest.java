package com.pelvevik.autorunmarket.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.download.manager.DownloadManager2;
import com.download.manager.DownloadTask;
import com.pelvevik.autorunmarket.MainActivity;
import com.pelvevik.autorunmarket.TestEnv;
import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.autorunmarket.fragment.GameToolFragmentTest;
import com.pelvevik.market.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppListAdapterTest {
    /**
     * Upper bound passed to every TestEnv.waitFor here; the asserts around it fail if the
     * condition is not met within it.
     */
    private static final long WAIT = 20000;

    private Application app;

    @Before
    public void setUp() {
        // The market environment is set up before the application is fetched and the install
        // service bound to it.
        TestEnv.market();
        app = RuntimeEnvironment.getApplication();
        TestEnv.bindInstallService(app);
        // Releases the shared DownloadManager2 left by an earlier test in the same process, if
        // there is one.
        if (DownloadManager2.getInstance() != null) {
            DownloadManager2.getInstance().release();
        }
    }

    @Test
    public void aDownloadFromARowInstallsSilently() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tab 3's list fills in the background, so the test waits for a second row before it reads
        // row 1.
        ListView tools = GameToolFragmentTest.tabList(main, 3);
        assertTrue(TestEnv.waitFor(() -> tools.getChildCount() > 1, WAIT));
        main.findViewById(R.id.tab_layout).findViewWithTag(3).performClick();

        // Row 1 is the catalog entry for pack_1009, whose task is checked at the end.
        View row = tools.getChildAt(1);
        TextView button = (TextView) row.findViewById(R.id.downloadState);
        assertEquals("手柄助手", ((TextView) row.findViewById(R.id.gameName)).getText().toString());
        assertEquals("下载", button.getText().toString());
        // The tap goes to downloadLay, not to the label inside it.
        row.findViewById(R.id.downloadLay).performClick();
        // The label moves from "下载" to "打开" with no installer screen in between, so download and
        // install both finish without a prompt.
        assertTrue(TestEnv.waitFor(() -> "打开".equals(button.getText().toString()), WAIT));
        assertTrue(AppConfig.getDownloadManager().getTaskByPack("pack_1009").isInstalled());
    }

    @Test
    public void theButtonFollowsTheTaskState() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView button = new TextView(activity);
        // Horizontal style, so the bar has a determinate progress value to check.
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // A null task means nothing downloaded yet: the download label shows and the bar is
        // hidden.
        AppListAdapter.setDownloadState(app, button, bar, null);
        assertEquals("下载", button.getText().toString());
        assertEquals(View.GONE, bar.getVisibility());

        DownloadTask task = new DownloadTask(app);
        task.totalSize = "200";
        task.downloadedSize = 50;
        // States and expected labels are paired by index.
        int[] states = { 1, 2, 4, 16 };
        String[] texts = { "暂停", "暂停", "继续", "失败" };
        for (int i = 0; i < states.length; i++) {
            task.state = states[i];
            AppListAdapter.setDownloadState(app, button, bar, task);
            assertEquals(texts[i], button.getText().toString());
        }
        // Progress is downloadedSize over totalSize in percent: 50 / 200 → 25.
        task.state = 4;
        AppListAdapter.setDownloadState(app, button, bar, task);
        assertEquals(25, bar.getProgress());

        // done: an APK not installed → install (installing once asked for), installed → open
        File apk = File.createTempFile("game", ".apk");
        // One byte, so the APK file is not empty.
        Files.write(apk.toPath(), new byte[] { 1 });
        task.state = 8;
        task.filePath = apk.getPath();
        task.packageName = "com.demo.state";
        AppListAdapter.setDownloadState(app, button, bar, task);
        assertEquals("安装", button.getText().toString());
        // A requested auto-install turns the install label into "安装中" while the file stays in
        // state 8.
        task.autoInstallRequested = true;
        AppListAdapter.setDownloadState(app, button, bar, task);
        assertEquals("安装中", button.getText().toString());
        // a failed install shows install again, and a tap opens the system installer on the file
        task.onInstallFinished(false, false, "INSTALL_FAILED_INVALID_APK");
        AppListAdapter.setDownloadState(app, button, bar, task);
        assertEquals("安装", button.getText().toString());
        AppListAdapter.handleDownloadClick(activity, task);
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(apk.getPath(), installer.getData().getPath());
        // With the flag off and the package known to the package manager, the label reads "打开".
        task.autoInstallRequested = false;
        PackageInfo info = new PackageInfo();
        info.packageName = task.packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = task.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        AppListAdapter.setDownloadState(app, button, bar, task);
        assertEquals("打开", button.getText().toString());

        // a file that is not an APK opens with its viewer
        File txt = File.createTempFile("guide", ".txt");
        // Same finished task, now pointing at a non-APK file.
        task.filePath = txt.getPath();
        AppListAdapter.setDownloadState(app, button, bar, task);
        assertEquals("打开", button.getText().toString());
        AppListAdapter.handleDownloadClick(activity, task);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(txt.getPath(), view.getData().getPath());
        apk.delete();
        txt.delete();
    }
}
