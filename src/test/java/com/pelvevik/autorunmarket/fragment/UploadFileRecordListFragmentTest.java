package com.pelvevik.autorunmarket.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.download.manager.DownloadTask;
import com.pelvevik.autorunmarket.HuangFileManagerActivity;
import com.pelvevik.autorunmarket.TestEnv;
import com.pelvevik.autorunmarket.UploadFileShareRecordListActivity;
import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.autorunmarket.tool.AppUtils;
import com.pelvevik.market.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UploadFileRecordListFragmentTest {
    /**
     * Also used by UploadFileListFragmentTest through its static import. Each wait here covers
     * server calls and a full download.
     */
    public static final long WAIT = 30000;

    private Application app;

    @Before
    public void setUp() {
        TestEnv.market();
        app = RuntimeEnvironment.getApplication();
        TestEnv.bindInstallService(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestEnv.freshDownloadManager(app);
    }

    @After
    public void tearDown() {
        AppConfig.getDownloadManager().release();
    }

    /** puts a share record on the server stand-in (its raw-body upload); returns the record's JSON */
    static JSONObject seed(String fname, byte[] content) throws Exception {
        // The name goes URL-encoded in the query and the content as the raw POST body.
        HttpURLConnection conn = (HttpURLConnection) new URL(AppConfig.serverBase + "/upload?fname="
                + URLEncoder.encode(fname, "UTF-8")).openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(content);
        }
        // Reading the input stream sends the request and throws on an HTTP error status. "data"
        // holds the sha1 and taskid the tests read.
        return new JSONObject(new String(conn.getInputStream().readAllBytes(), "UTF-8")).getJSONObject("data");
    }

    /** the server's share records, as the record list asks for them */
    public static JSONArray serverRecords() throws Exception {
        // The same query the record list sends, so the result matches what the list shows.
        return new JSONObject(AppUtils.httpGet(AppConfig.UPLOAD_RECORD_URL + "pid=" + AppConfig.PID)).getJSONArray("data");
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** the row a list shows for name (bound by its adapter), or null */
    static View row(ListView list, String name) {
        // A list with no adapter yet gives null. Rows are built through the adapter with no
        // convertView, so rows off screen are found too.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(text(row, R.id.gameName))) {
                return row;
            }
        }
        return null;
    }

    /** the list of page index of the file manager */
    static ListView page(HuangFileManagerActivity activity, int index) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        // The page's fragment must already have its view, which holds after the activity's setup.
        return (ListView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView().findViewById(R.id.listView);
    }

    public static void confirm(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // The message must match exactly, so the dialog confirmed is the intended one.
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void recordsListDownloadBackAndDelete() throws Exception {
        String fname = "share-" + System.nanoTime() + ".txt";
        // The unique name in the content lets the downloaded bytes be told apart from other
        // records'.
        byte[] content = ("shared by another terminal " + fname).getBytes("UTF-8");
        JSONObject record = seed(fname, content);

        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        UploadFileShareRecordListActivity.start(launcher);
        ActivityController<UploadFileShareRecordListActivity> controller = Robolectric.buildActivity(
                UploadFileShareRecordListActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
        Activity activity = controller.get();
        ListView list = (ListView) activity.findViewById(R.id.listView);
        assertTrue(TestEnv.waitFor(() -> row(list, fname) != null, WAIT));
        View row = row(list, fname);
        assertEquals(Formatter.formatFileSize(app, content.length), text(row, R.id.sizeView));
        // The time has the pattern yyyy-MM-dd HH:mm after a full-width colon.
        assertTrue(text(row, R.id.timeView).matches("上传时间：\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));

        // a tap downloads the record's file back as an upload task keyed by its sha1
        row.findViewById(R.id.downloadLay).performClick();
        assertEquals(app.getString(R.string.start_download), ShadowToast.getTextOfLatestToast());
        DownloadTask task = AppConfig.getDownloadManager().getTaskByIcon(record.getString("sha1"));
        assertNotNull(task);
        // The task is an upload task whose packId is the record's sha1, the same key getTaskByIcon
        // finds it by.
        assertEquals(DownloadTask.TaskType.UPLOAD_TYPE.getCode(), task.taskType);
        assertEquals(record.getString("sha1"), task.packId);
        assertTrue(TestEnv.waitFor(() -> task.state == 8, WAIT));
        assertArrayEquals(content, Files.readAllBytes(new File(task.filePath).toPath()));

        // reloaded, the record finds its task by sha1: the row shows the file and a tap opens it
        controller.pause().resume();
        assertTrue(TestEnv.waitFor(() -> ("位置: " + task.filePath).equals(text(row(list, fname), R.id.pathView)), WAIT));
        row(list, fname).findViewById(R.id.downloadLay).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(new File(task.filePath)), open.getData());
        // Exactly one upload task: tapping a row with a file opens it instead of queuing another
        // download. This holds only because the manager starts fresh.
        assertEquals(1, AppConfig.getDownloadManager().getAllTaskInfos(DownloadTask.TaskType.UPLOAD_TYPE, false).size());

        // once the file is gone the record has no task and a tap downloads it again
        assertTrue(new File(task.filePath).delete());
        controller.pause().resume();
        // With the file gone the row has no task, so its path text is empty.
        assertTrue(TestEnv.waitFor(() -> row(list, fname) != null && text(row(list, fname), R.id.pathView).isEmpty(), WAIT));
        // Cleared so the toast checked next comes from this tap, since the earlier tap showed the
        // same text.
        ShadowToast.reset();
        row(list, fname).findViewById(R.id.downloadLay).performClick();
        assertEquals(app.getString(R.string.start_download), ShadowToast.getTextOfLatestToast());
        DownloadTask again = AppConfig.getDownloadManager().getTaskByIcon(record.getString("sha1"));
        assertTrue(TestEnv.waitFor(() -> again.state == 8, WAIT));
        assertArrayEquals(content, Files.readAllBytes(new File(again.filePath).toPath()));

        // delete with confirm removes the server record and reloads; the local file stays
        row(list, fname).findViewById(R.id.deleteView).performClick();
        confirm("删除上传记录[" + fname + "]?");
        // A count above zero shows the list reloaded with other records, rather than just being
        // empty.
        assertTrue(TestEnv.waitFor(() -> row(list, fname) == null && list.getAdapter().getCount() > 0, WAIT));
        assertFalse(serverRecords().toString().contains(fname));
        // Removing the server record leaves the downloaded file in place.
        assertTrue(new File(again.filePath).exists());
    }

    @Test
    public void pageReturnDropsTheTaskOfAGoneFileAndTheRowDownloadsAgain() throws Exception {
        String fname = "back-" + System.nanoTime() + ".txt";
        JSONObject record = seed(fname, ("page return " + fname).getBytes("UTF-8"));
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        HuangFileManagerActivity.start(launcher);
        ActivityController<HuangFileManagerActivity> controller = Robolectric.buildActivity(
                HuangFileManagerActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
        ListView list = page(controller.get(), 0);
        assertTrue(TestEnv.waitFor(() -> row(list, fname) != null, WAIT));
        row(list, fname).findViewById(R.id.downloadLay).performClick();
        DownloadTask task = AppConfig.getDownloadManager().getTaskByIcon(record.getString("sha1"));
        assertTrue(TestEnv.waitFor(() -> task.state == 8, WAIT));
        controller.pause().resume();
        assertTrue(TestEnv.waitFor(() -> ("位置: " + task.filePath).equals(text(row(list, fname), R.id.pathView)), WAIT));

        // the file goes; back on the records page the states are looked up again and the task is dropped
        assertTrue(new File(task.filePath).delete());
        ViewPager pager = (ViewPager) controller.get().findViewById(R.id.viewPager);
        // Leaving and returning to page 0 alone, without pause and resume, must look the states up
        // again.
        pager.setCurrentItem(1);
        pager.setCurrentItem(0);
        assertTrue(TestEnv.waitFor(() -> app.getString(R.string.download).equals(text(row(list, fname), R.id.downloadState)), WAIT));
        View row = row(list, fname);
        // A row with no task hides its path view.
        assertEquals(View.GONE, row.findViewById(R.id.pathView).getVisibility());
        ShadowToast.reset();
        row.findViewById(R.id.downloadLay).performClick();
        assertEquals(app.getString(R.string.start_download), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedRemovalShowsServerMessageOrDefault() throws Exception {
        String fname = "gone-" + System.nanoTime() + ".txt";
        JSONObject record = seed(fname, "gone".getBytes("UTF-8"));
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        HuangFileManagerActivity.start(launcher);
        ActivityController<HuangFileManagerActivity> controller = Robolectric.buildActivity(
                HuangFileManagerActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
        HuangFileManagerActivity activity = controller.get();
        // The file manager opens on page 0, the records page.
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
        ListView list = page(activity, 0);
        assertTrue(TestEnv.waitFor(() -> row(list, fname) != null, WAIT));

        // another terminal removed it meanwhile: the server's msg is shown
        AppUtils.httpGet(AppConfig.REMOVE_UPLOAD_RECORD_URL + "taskid=" + record.getString("taskid"));
        row(list, fname).findViewById(R.id.deleteView).performClick();
        confirm("删除上传记录[" + fname + "]?");
        assertTrue(TestEnv.waitFor(() -> ("记录不存在: " + record.getString("taskid")).equals(ShadowToast.getTextOfLatestToast()), WAIT));
        // The list reloads after a failed removal too.
        assertTrue(TestEnv.waitFor(() -> row(list, fname) == null && list.getAdapter().getCount() > 0, WAIT));

        // no answer at all: the default text
        String other = "other-" + System.nanoTime() + ".txt";
        JSONObject otherRecord = seed(other, "other".getBytes("UTF-8"));
        // Resuming reloads the list so the new record shows.
        controller.pause().resume();
        assertTrue(TestEnv.waitFor(() -> row(list, other) != null, WAIT));
        String removeUrl = AppConfig.REMOVE_UPLOAD_RECORD_URL;
        AppConfig.REMOVE_UPLOAD_RECORD_URL = "http://127.0.0.1:1/upload/records/remove?";
        // Replaced only for this click. The finally restores it so the cleanup call below and
        // later tests use the real URL.
        try {
            row(list, other).findViewById(R.id.deleteView).performClick();
            confirm("删除上传记录[" + other + "]?");
            assertTrue(TestEnv.waitFor(() -> app.getString(R.string.remove_share_record_fail)
                    .equals(ShadowToast.getTextOfLatestToast()), WAIT));
        } finally {
            AppConfig.REMOVE_UPLOAD_RECORD_URL = removeUrl;
        }
        // The row stays because the removal never reached the server.
        assertTrue(TestEnv.waitFor(() -> row(list, other) != null, WAIT));
        // Removes the record this test left on the server.
        AppUtils.httpGet(AppConfig.REMOVE_UPLOAD_RECORD_URL + "taskid=" + otherRecord.getString("taskid"));
    }
}
