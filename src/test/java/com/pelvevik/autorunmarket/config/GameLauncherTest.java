package com.pelvevik.autorunmarket.config;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.download.manager.DownloadTask;
import com.pelvevik.autorunmarket.TestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class GameLauncherTest {
    private static final long WAIT = 20000;

    @Test
    public void noNewerVersionOrNotInstalledGoesOnWithoutNotice() {
        TestEnv.market();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.demo.racer";
        // Installed at the same version the server lists, so there is no newer version to offer.
        info.versionCode = 4;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicInteger noUpdate = new AtomicInteger();

        // installed at the server's version 4
        DownloadTask racer = new DownloadTask(app);
        racer.packId = "pack_1005";
        racer.packageName = "com.demo.racer";
        // The callback is the "go on" path; each case must reach it exactly once.
        GameLauncher.launchGameChecked(activity, racer, () -> noUpdate.incrementAndGet());
        assertTrue(TestEnv.waitFor(() -> noUpdate.get() == 1, WAIT));

        // not installed
        DownloadTask chess = new DownloadTask(app);
        chess.packId = "pack_1008";
        chess.packageName = "com.demo.chess";
        GameLauncher.launchGameChecked(activity, chess, () -> noUpdate.incrementAndGet());
        // A package that is not installed also goes on without a notice.
        assertTrue(TestEnv.waitFor(() -> noUpdate.get() == 2, WAIT));
        // Neither case started any screen, neither an update prompt nor the game.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
