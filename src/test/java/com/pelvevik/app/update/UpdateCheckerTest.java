package com.pelvevik.app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.download.manager.DownloadTask;
import com.pelvevik.autorunmarket.bean.TaskSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    @Test
    public void apkValidOnlyForAnApkFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getFilesDir(), "a.apk");
        Files.copy(new File("stubs/data/market/files/1005.apk").toPath(), apk.toPath());
        File text = new File(app.getFilesDir(), "b.apk");
        Files.write(text.toPath(), "not an apk".getBytes("UTF-8"));

        assertTrue(UpdateChecker.isApkValid(app, apk.getPath()));
        assertFalse(UpdateChecker.isApkValid(app, text.getPath()));
        assertFalse(UpdateChecker.isApkValid(app, new File(app.getFilesDir(), "gone.apk").getPath()));
        assertFalse(UpdateChecker.isApkValid(app, app.getFilesDir().getPath()));
        assertFalse(UpdateChecker.isApkValid(app, null));
    }

    @Test
    public void fileNameFromPackageElseTaskId() {
        DownloadTask task = new DownloadTask(RuntimeEnvironment.getApplication());
        task.packageName = "com.demo.racer";
        task.downloadId = 77;
        assertEquals("com.demo.racer_update.apk", UpdateChecker.buildFileName(new TaskSnapshot(task)));
        task.packageName = "";
        assertEquals("77_update.apk", UpdateChecker.buildFileName(new TaskSnapshot(task)));
    }
}
