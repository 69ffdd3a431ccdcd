package com.pelvevik.autorunmarket.fragment;

import static com.pelvevik.autorunmarket.fragment.UploadFileRecordListFragmentTest.WAIT;
import static com.pelvevik.autorunmarket.fragment.UploadFileRecordListFragmentTest.confirm;
import static com.pelvevik.autorunmarket.fragment.UploadFileRecordListFragmentTest.page;
import static com.pelvevik.autorunmarket.fragment.UploadFileRecordListFragmentTest.row;
import static com.pelvevik.autorunmarket.fragment.UploadFileRecordListFragmentTest.seed;
import static com.pelvevik.autorunmarket.fragment.UploadFileRecordListFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.download.manager.DownloadTask;
import com.pelvevik.autorunmarket.HuangFileManagerActivity;
import com.pelvevik.autorunmarket.TestEnv;
import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.market.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UploadFileListFragmentTest {
    /** the device's Download folder, as the list names it */
    private static final File DOWNLOADS = new File("/sdcard/Download");

    private Application app;
    private File localFile;

    @Before
    public void setUp() {
        TestEnv.market();
        app = RuntimeEnvironment.getApplication();
        TestEnv.bindInstallService(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A fresh manager per test keeps tasks from other tests out of the list. tearDown releases
        // it again.
        TestEnv.freshDownloadManager(app);
    }

    @After
    public void tearDown() {
        AppConfig.getDownloadManager().release();
        // Null when the test failed before the file was made.
        if (localFile != null) {
            localFile.delete();
        }
    }

    @Test
    public void localUploadsListOpenAndDelete() throws Exception {
        // nanoTime keeps the name unique, so records left on the server by other runs never match
        // the row lookups.
        String fname = "upload-" + System.nanoTime() + ".txt";
        JSONObject record = seed(fname, "an uploaded file".getBytes("UTF-8"));
        // The Download folder may not exist yet in the test file system.
        DOWNLOADS.mkdirs();
        localFile = new File(DOWNLOADS, "local-" + System.nanoTime() + ".txt");
        Files.write(localFile.toPath(), "a file in Download".getBytes("UTF-8"));

        // the share record is fetched on the first tab
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        // start only queues an intent on the launcher. The activity is then built from that exact
        // intent.
        HuangFileManagerActivity.start(launcher);
        HuangFileManagerActivity activity = Robolectric.buildActivity(HuangFileManagerActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        ListView records = page(activity, 0);
        assertTrue(TestEnv.waitFor(() -> row(records, fname) != null, WAIT));
        row(records, fname).findViewById(R.id.downloadLay).performClick();
        DownloadTask task = AppConfig.getDownloadManager().getTaskByIcon(record.getString("sha1"));
        // task.filePath is read only after the task has reached state 8.
        assertTrue(TestEnv.waitFor(() -> task.state == 8, WAIT));

        // the second tab lists it, then the files of the Download folder
        ViewGroup menu = (ViewGroup) activity.findViewById(R.id.menuLay);
        menu.getChildAt(1).performClick();
        // The second menu entry must move the pager to page 1 and move the selected state from the
        // first entry's child to the second's.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
        assertTrue(((ViewGroup) menu.getChildAt(1)).getChildAt(0).isSelected());
        assertFalse(((ViewGroup) menu.getChildAt(0)).getChildAt(0).isSelected());
        ListView list = page(activity, 1);
        assertTrue(TestEnv.waitFor(() -> row(list, fname) != null && row(list, localFile.getName()) != null, WAIT));
        // A task row shows its download path and a Download folder file shows its absolute path,
        // both after "位置: ".
        assertEquals("位置: " + task.filePath, text(row(list, fname), R.id.pathView));
        assertEquals("位置: " + localFile.getAbsolutePath(), text(row(list, localFile.getName()), R.id.pathView));
        assertEquals(app.getString(R.string.button_open), text(row(list, localFile.getName()), R.id.downloadState));

        // a tap on a file opens it
        row(list, localFile.getName()).findViewById(R.id.downloadLay).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The open intent carries a file URI of the local file.
        assertEquals(Uri.fromFile(localFile), open.getData());

        // delete with confirm: a task loses its record and file, a file is deleted
        row(list, fname).findViewById(R.id.deleteView).performClick();
        // A task row asks about the upload file, a plain file asks its own question. Confirming
        // drops the task from the manager and deletes its file.
        confirm("删除上传文件[" + fname + "]?");
        assertTrue(TestEnv.waitFor(() -> row(list, fname) == null, WAIT));
        assertNull(AppConfig.getDownloadManager().getTaskByIcon(record.getString("sha1")));
        assertFalse(new File(task.filePath).exists());

        row(list, localFile.getName()).findViewById(R.id.deleteView).performClick();
        confirm("确定要删除这个文件吗?");
        // The file is deleted on confirm, before the list reloads, so this check needs no wait.
        assertFalse(localFile.exists());
        assertTrue(TestEnv.waitFor(() -> row(list, localFile.getName()) == null, WAIT));
    }
}
