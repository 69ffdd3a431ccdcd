package com.pelvevik.autorunmarket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;

import com.app.slient.install.AppManager;
import com.download.manager.DownloadManager2;
import com.download.manager.DownloadTask;
import com.pelvevik.autorun.FileUploadSelectActivity;
import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.market.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileManagerMenuActivityTest {
    private static final long WAIT = 30000;
    /**
     * Package of the file manager app. Once it is installed, the menu launches it instead of
     * downloading.
     */
    private static final String FILE_MANAGER = "com.blue.filemanager";

    private Application app;

    @Before
    public void setUp() {
        TestEnv.market();
        app = RuntimeEnvironment.getApplication();
        TestEnv.bindInstallService(app);
        // Storage permissions granted before any screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestEnv.freshDownloadManager(app);
    }

    @After
    public void tearDown() {
        // Restored here too, so a test that stops early does not leave the limit at 0.
        AppManager.setMaxInstallNum(20);
        AppConfig.getDownloadManager().release();
    }

    /** opens the menu the way FileManagerMenuActivity.start does */
    private FileManagerMenuActivity openMenu() {
        // A plain Activity, only so start()'s intent can be read from its shadow.
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        FileManagerMenuActivity.start(launcher);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(FileManagerMenuActivity.class, intent).setup().get();
    }

    @Test
    public void entriesOpenLocalUploadsAndUploadHelper() {
        FileManagerMenuActivity menu = openMenu();
        menu.findViewById(R.id.functionLay1).performClick();
        Intent files = shadowOf(menu).getNextStartedActivity();
        assertEquals(HuangFileManagerActivity.class.getName(), files.getComponent().getClassName());
        // show_index 1 picks the second page, and the manager's pager opens there.
        assertEquals(1, files.getIntExtra("show_index", -1));
        HuangFileManagerActivity manager = Robolectric.buildActivity(HuangFileManagerActivity.class, files).setup().get();
        assertEquals(1, ((ViewPager) manager.findViewById(R.id.viewPager)).getCurrentItem());

        menu.findViewById(R.id.functionLay3).performClick();
        Intent helperIntent = shadowOf(menu).getNextStartedActivity();
        assertEquals(UploadHelperActivity.class.getName(), helperIntent.getComponent().getClassName());
        UploadHelperActivity helper = Robolectric.buildActivity(UploadHelperActivity.class, helperIntent).setup().get();
        // Set before the taps, because the select screen gets it as device_id.
        AppConfig.userId = "80012345";
        helper.findViewById(R.id.functionLay1).performClick();
        // The first helper entry starts no activity.
        assertNull(shadowOf(helper).getNextStartedActivity());
        helper.findViewById(R.id.functionLay2).performClick();
        Intent select = shadowOf(helper).getNextStartedActivity();
        assertEquals(FileUploadSelectActivity.class.getName(), select.getComponent().getClassName());
        assertEquals("80012345", select.getStringExtra("device_id"));
    }

    @Test
    public void fileManagerAppIsDownloadedUnlessInstalled() throws Exception {
        DownloadManager2 dm = AppConfig.getDownloadManager();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be put back after the offline step.
        NetworkInfo network = cm.getActiveNetworkInfo();

        // no network: nothing is added
        shadowOf(cm).setActiveNetworkInfo(null);
        FileManagerMenuActivity menu = openMenu();
        menu.findViewById(R.id.functionLay2).performClick();
        assertEquals(app.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        // Put back at once, so only the install limit differs in the next step.
        shadowOf(cm).setActiveNetworkInfo(network);

        // install limit reached: the failure tip, nothing added
        AppManager.setMaxInstallNum(0);
        menu.findViewById(R.id.functionLay2).performClick();
        assertEquals(app.getString(R.string.desk_filemanager_init_tips2), ShadowToast.getTextOfLatestToast());
        // Tasks are looked up by "pack_" and the id, 31301 here, as in the APK's path.
        assertNull(dm.getTaskByPack("pack_31301"));
        // On failure the menu stays open.
        assertFalse(menu.isFinishing());
        AppManager.setMaxInstallNum(20);

        // added: the served file manager APK is downloaded and the menu closes
        menu.findViewById(R.id.functionLay2).performClick();
        assertEquals(app.getString(R.string.desk_filemanager_init_tips1), ShadowToast.getTextOfLatestToast());
        assertTrue(menu.isFinishing());
        DownloadTask task = dm.getTaskByPack("pack_31301");
        assertNotNull(task);
        assertTrue(TestEnv.waitFor(() -> task.state == 8, WAIT));
        // The downloaded file must match the served APK byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/market/files/31301.apk").toPath()),
                Files.readAllBytes(new File(task.filePath).toPath()));

        // exists: the same task is kept
        ShadowToast.reset();
        FileManagerMenuActivity again = openMenu();
        again.findViewById(R.id.functionLay2).performClick();
        assertEquals(app.getString(R.string.desk_filemanager_init_tips1), ShadowToast.getTextOfLatestToast());
        assertTrue(again.isFinishing());
        // The repeat tap reuses the task instead of adding a second one.
        assertEquals(1, dm.getAllTaskInfos(DownloadTask.TaskType.GAME_TYPE, false).size());

        // installed: the file manager itself is launched
        PackageInfo info = new PackageInfo();
        info.packageName = FILE_MANAGER;
        // Installing the package alone gives no launchable activity. The MAIN/LAUNCHER filter
        // below makes MainActivity its launcher entry.
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(FILE_MANAGER, FILE_MANAGER + ".MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        FileManagerMenuActivity installed = openMenu();
        installed.findViewById(R.id.functionLay2).performClick();
        Intent launch = shadowOf(installed).getNextStartedActivity();
        // The launch goes to the package's launcher activity, not to a download.
        assertEquals(main, launch.getComponent());
    }
}
