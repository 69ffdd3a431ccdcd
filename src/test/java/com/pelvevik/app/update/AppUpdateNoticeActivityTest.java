package com.pelvevik.app.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.download.manager.DownloadTask;
import com.pelvevik.autorunmarket.ShowGamePublicNoticeActivity;
import com.pelvevik.autorunmarket.TestEnv;
import com.pelvevik.autorunmarket.bean.TaskSnapshot;
import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.autorunmarket.config.GameLauncher;
import com.pelvevik.market.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * Drives the game-update screens against the stub market server with a fresh download manager per
 * test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateNoticeActivityTest {
    private static final long WAIT = 20000;

    private Application app;

    @Before
    public void setUp() {
        TestEnv.market();
        app = RuntimeEnvironment.getApplication();
        TestEnv.freshDownloadManager(app);
    }

    @After
    public void tearDown() {
        AppConfig.getDownloadManager().release();
    }

    /** the finished download of catalog game 1001, as the download list holds it */
    static DownloadTask gameTask(Context context, String url) {
        // State 8 marks the task as finished. fileTag carries the download URL the update flow
        // fetches, and taskName holds the icon URL.
        DownloadTask task = new DownloadTask(context);
        task.gameName = "热血传奇 官方版";
        task.packId = "pack_1001";
        task.packageName = "com.demo.rxcq";
        task.taskName = AppConfig.serverBase + "/icon/1001.png";
        task.fileTag = url;
        task.state = 8;
        return task;
    }

    /**
     * Registers the package with the shadow package manager, so version checks see this installed
     * version.
     */
    static void install(Application app, String packageName, int versionCode, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void newerVersionNoticeDownloadsStoresRecordAndInstalls() throws Exception {
        // Installed version 1.0.0 is below the 1.2.0 the notice reports, which is why the notice
        // appears.
        install(app, "com.demo.rxcq", 1, "1.0.0");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        GameLauncher.launchGameChecked(caller, gameTask(app, AppConfig.serverBase + "/files/1001.apk"), null);
        // The notice is started asynchronously, so the test waits for the started intent.
        assertTrue(TestEnv.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, WAIT));
        Intent noticeIntent = shadowOf(app).getNextStartedActivity();
        AppUpdateNoticeActivity notice = Robolectric.buildActivity(AppUpdateNoticeActivity.class, noticeIntent).setup().get();
        assertEquals("热血传奇 官方版发现新版本!", text(notice, R.id.dlg_title));
        assertEquals("当前版本1.0.0", text(notice, R.id.curVersion));
        assertEquals("版本 1.2.0: 新增跨服战场，优化登录速度", text(notice, R.id.newVersion));

        // "update now"
        assertEquals(app.getString(R.string.update_now), text(notice, R.id.dlg_cancel));
        // On this screen the dlg_cancel button carries "update now", while dlg_confirm carries
        // "skip".
        notice.findViewById(R.id.dlg_cancel).performClick();
        assertTrue(notice.isFinishing());
        Intent downloadIntent = shadowOf(notice).getNextStartedActivity();
        AppUpdateDownLoadingActivity loading = Robolectric.buildActivity(AppUpdateDownLoadingActivity.class,
                downloadIntent).setup().get();
        // The loading screen finishes itself once the download is done.
        assertTrue(TestEnv.waitFor(() -> loading.isFinishing(), WAIT));
        assertEquals("100%", text(loading, R.id.download_progrss));

        // The record is kept per package and points to "<package>_update.apk" in the update
        // directory.
        String apk = UpdateRecord.getRecord(app, "com.demo.rxcq");
        assertEquals(UpdateChecker.getUpdateDir() + "/com.demo.rxcq_update.apk", apk);
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/market/files/1001.apk").toPath()),
                Files.readAllBytes(new File(apk).toPath()));
        assertTrue(UpdateChecker.isApkValid(app, apk));
        // Installing is a VIEW intent on the saved APK's path.
        Intent installIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installIntent.getAction());
        assertEquals(apk, installIntent.getData().getPath());
    }

    @Test
    public void skipStartsTheGameThroughItsNotice() {
        TaskSnapshot snapshot = new TaskSnapshot(gameTask(app, AppConfig.serverBase + "/files/1001.apk"));
        AppUpdateNoticeActivity.launchNoticeActivity(app, snapshot);
        AppUpdateNoticeActivity notice = Robolectric.buildActivity(AppUpdateNoticeActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(app.getString(R.string.update_skip), text(notice, R.id.dlg_confirm));
        notice.findViewById(R.id.dlg_confirm).performClick();
        assertTrue(notice.isFinishing());
        // Skipping still launches the game through its public notice, with the game id, package
        // and message as extras.
        assertTrue(TestEnv.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, WAIT));
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(ShowGamePublicNoticeActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("1001", shown.getStringExtra("gameId"));
        assertEquals("com.demo.rxcq", shown.getStringExtra("gamepack"));
        assertEquals("本周六 02:00-04:00 停服维护，期间无法登录。", shown.getStringExtra("msg"));
    }

    @Test
    public void recordedValidApkInstallsWithoutDownloading() throws Exception {
        // A recorded APK that passes the validity check is installed as is, so nothing is
        // downloaded into the update directory.
        File saved = new File(app.getFilesDir(), "kept.apk");
        Files.copy(new File("stubs/data/market/files/1001.apk").toPath(), saved.toPath());
        assertTrue(UpdateRecord.saveRecord(app, "com.demo.rxcq", saved.getPath()));
        TaskSnapshot snapshot = new TaskSnapshot(gameTask(app, AppConfig.serverBase + "/files/1001.apk"));
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        AppUpdateDownLoadingActivity.launchDownloadActivity(caller, snapshot);
        AppUpdateDownLoadingActivity loading = Robolectric.buildActivity(AppUpdateDownLoadingActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        // Already finishing right after setup, with no wait, because no download ran.
        assertTrue(loading.isFinishing());
        assertEquals(saved.getPath(), shadowOf(app).getNextStartedActivity().getData().getPath());
        assertFalse(new File(UpdateChecker.getUpdateDir(), UpdateChecker.buildFileName(snapshot)).exists());
    }

    @Test
    public void failedDownloadOffersRestartAndBackAsksToStop() {
        // missing.apk makes the download fail.
        TaskSnapshot snapshot = new TaskSnapshot(gameTask(app, AppConfig.serverBase + "/files/missing.apk"));
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        AppUpdateDownLoadingActivity.launchDownloadActivity(caller, snapshot);
        AppUpdateDownLoadingActivity loading = Robolectric.buildActivity(AppUpdateDownLoadingActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        String restart = app.getString(R.string.restart_download);
        // After a failure the restart text appears and the screen stays open.
        assertTrue(TestEnv.waitFor(() -> restart.equals(text(loading, R.id.restart_download)), WAIT));
        assertEquals(app.getString(R.string.download_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(loading.isFinishing());

        loading.onBackPressed();
        AlertDialog stop = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(stop);
        assertEquals(app.getString(R.string.stop_app_update_download), shadowOf(stop).getMessage().toString());
        // Confirming the stop finishes the screen and leaves no update record for the package.
        stop.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(loading.isFinishing());
        assertNull(UpdateRecord.getRecord(app, "com.demo.rxcq"));
    }
}
