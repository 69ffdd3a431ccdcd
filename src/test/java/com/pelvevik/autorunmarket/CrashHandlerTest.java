package com.pelvevik.autorunmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import com.pelvevik.autorunmarket.config.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The crash log: MyApplication installs CrashHandler, and an uncaught exception writes the version,
 * device fields and stack trace to appDataDir/crashlog/crash_<time>.txt, then ends the process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CrashHandlerTest.DyingProcess.class)
public class CrashHandlerTest {

    /** On a device killProcess(myPid) does not return: here it ends the call with this error. */
    static class ProcessKilled extends Error {
    }

    @Implements(android.os.Process.class)
    public static class DyingProcess extends ShadowProcess {
        @Implementation
        protected static void killProcess(int pid) {
            throw new ProcessKilled();
        }
    }

    /**
     * fail() throws an AssertionError, which this catch does not take. Reaching it means the
     * handler returned without ending the process.
     */
    private static void crash(Throwable ex) {
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), ex);
            fail("the process goes on after a crash");
        } catch (ProcessKilled expected) {
            // the handler ended the process
        }
    }

    @Test
    public void uncaughtExceptionWritesCrashLogThenEndsProcess() throws Exception {
        // MyApplication must have installed the handler before any test runs.
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        File dir = new File(AppConfig.appDataDir + "crashlog");
        // Set before the crash, because the handler writes only to mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        crash(new IllegalStateException("boom", new RuntimeException("root cause")));

        File[] logs = dir.listFiles();
        assertNotNull(logs);
        // Exactly one log, so the directory must hold no earlier crash file.
        assertEquals(1, logs.length);
        // Four-digit year and two-digit fields for the rest of the date and time.
        assertTrue(logs[0].getName(), logs[0].getName().matches("crash_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.txt"));
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("versionName=1.32\n"));
        assertTrue(log, log.contains("versionCode=55\n"));
        assertTrue(log, log.contains("MODEL="));
        assertTrue(log, log.contains("java.lang.IllegalStateException: boom"));
        // The cause chain is printed as well, not just the top exception.
        assertTrue(log, log.contains("Caused by: java.lang.RuntimeException: root cause"));
        // Deleted so the unmounted crash below starts from an empty directory.
        logs[0].delete();

        // without mounted storage nothing is written, and the process still ends
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        crash(new RuntimeException("unmounted"));
        // The directory was created by the first crash, so listFiles is not null here.
        assertEquals(0, dir.listFiles().length);
    }
}
