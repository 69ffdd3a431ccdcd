package com.pelvevik.autorunmarket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.app.slient.install.InstallManagerAndTaskService;
import com.download.manager.DownloadManager2;
import com.pelvevik.autorunmarket.config.AppConfig;

import com.pelvevik.stub.MarketServer;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/**
 * What the tests share: the market server stand-in, started once on the port of the app's server
 * setting (surefire sets market.server to a port of this machine), and a wait that lets the main
 * looper and the simulated clock run while background work finishes.
 */
public final class TestEnv {
    private static MarketServer market;

    private TestEnv() {
    }

    /**
     * Starts the market server stand-in once on the server setting's port. A test sandbox with
     * another configuration loads this class again: the server already bound serves it too.
     */
    public static synchronized MarketServer market() {
        if (market == null) {
            // Takes everything after the last colon as the port; a value ending in :8765 gives
            // 8765. A setting without a port fails to parse.
            int port = Integer.parseInt(System.getProperty("market.server").replaceAll(".*:", ""));
            try {
                market = MarketServer.start(port, new File("stubs/data/market"));
            } catch (java.net.BindException e) {
                // All callers shown here ignore the return value.
                return null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return market;
    }

    /**
     * The host's part of BaseActivity's bindService: Robolectric connects a bound service only to
     * the binder it is given, so it is given the install service's own binder.
     */
    public static void bindInstallService(Application app) {
        Intent intent = new Intent(app, InstallManagerAndTaskService.class);
        // The service is created first, so its onCreate runs before its binder is taken.
        IBinder binder = Robolectric.buildService(InstallManagerAndTaskService.class, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, InstallManagerAndTaskService.class), binder);
    }

    /** Releases the download manager a test before left, and creates it the way the app's start does. */
    public static DownloadManager2 freshDownloadManager(Application app) {
        // getInstance is null before the first creation, so the release is skipped then.
        if (DownloadManager2.getInstance() != null) {
            DownloadManager2.getInstance().release();
        }
        AppConfig.obtainDownloadManager(app);
        return AppConfig.getDownloadManager();
    }

    /** Runs the main looper in 100 ms steps of the simulated clock until the condition holds. */
    public static boolean waitFor(Callable<Boolean> condition, long timeoutMs) {
        // The timeout runs on the wall clock. Each pass advances the simulated clock 100 ms and
        // sleeps 20 ms of real time.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            try {
                // A null result counts as not yet.
                if (Boolean.TRUE.equals(condition.call())) {
                    return true;
                }
            } catch (Exception ignored) {
                // not there yet
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // The real sleep gives background threads time to post their results to the
                // looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller still sees it.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }
}
