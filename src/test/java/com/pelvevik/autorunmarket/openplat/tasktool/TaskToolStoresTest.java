package com.pelvevik.autorunmarket.openplat.tasktool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.app.slient.install.TaskInfo;
import com.app.slient.install.WebSocketManager;
import com.download.manager.DownloadTask;
import com.pelvevik.autorunmarket.tool.PreferencesUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskToolStoresTest {

    /**
     * The extra JSON carries the gid that the install store's report returns.
     */
    private static TaskInfo task(String title) throws Exception {
        TaskInfo info = new TaskInfo(TaskInfo.ServerType.OPEN_PLATFORM);
        info.title = title;
        info.packageName = "com.demo.sgz";
        info.extra = new JSONObject().put("gid", 1006).put("name", "三国志战略版");
        return info;
    }

    /**
     * Loads return new objects, so fields are compared one by one. extra goes through toString
     * because JSONObject has no value equality.
     */
    private static void assertSameTask(TaskInfo expected, TaskInfo actual) {
        assertEquals(expected.title, actual.title);
        assertEquals(expected.packageName, actual.packageName);
        assertEquals(expected.serverType, actual.serverType);
        assertEquals(expected.extra.toString(), actual.extra.toString());
    }

    @Test
    public void downloadTaskInfoAndNewTaskStoresRoundTrip() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TaskInfo info = task("task-7");

        // This store is keyed by the download id, here 7.
        DownloadTaskInfoFileTool.saveTaskInfo(app, 7L, info);
        assertSameTask(info, DownloadTaskInfoFileTool.loadTaskInfo(app, 7L));
        DownloadTaskInfoFileTool.deleteTaskInfo(app, 7L);
        assertNull(DownloadTaskInfoFileTool.loadTaskInfo(app, 7L));

        NewTaskFileTool.saveDataInfo(app, info);
        // This store is keyed by the task's title.
        assertSameTask(info, NewTaskFileTool.getDataByKey(app, "task-7"));
        // a queued task saved more than two days ago is no longer handed out
        JSONObject stale = new JSONObject(DownloadTaskInfoFileTool.toJsonString(task("task-old")));
        // k5 holds the save time in ms. 3 days is 259,200,000 ms ago, past the two-day cutoff.
        stale.put("k5", System.currentTimeMillis() - 3L * 24 * 3600 * 1000);
        // Written straight into the store's preference file so the old timestamp is kept.
        PreferencesUtils.putPreference(app, "open_plat_task_in_queue_local_save_file", "task-old", stale.toString());
        List<TaskInfo> queued = NewTaskFileTool.getAllData(app);
        // Only the fresh task comes back; the stale entry is left out.
        assertEquals(1, queued.size());
        assertSameTask(info, queued.get(0));
        NewTaskFileTool.deleteHistory(app, "task-7");
        assertNull(NewTaskFileTool.getDataByKey(app, "task-7"));
    }

    @Test
    public void installApkAndSendMessageStoresRoundTrip() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadTask download = new DownloadTask(app);
        download.packageName = "com.demo.sgz";
        download.openTaskInfo = task("task-8");

        OpenPlatInstallApkFileTool.saveDataInfo(app, download);
        // This store is keyed by package name, and its value is the task's extra as a string.
        assertEquals(download.openTaskInfo.extra.toString(),
                OpenPlatInstallApkFileTool.getDataByKey(app, "com.demo.sgz").value);
        JSONArray report = OpenPlatInstallApkFileTool.getReportAppData(app);
        assertEquals(1, report.length());
        assertEquals(1006, report.getJSONObject(0).getInt("gid"));
        OpenPlatInstallApkFileTool.deleteHistory(app, "com.demo.sgz");
        assertNull(OpenPlatInstallApkFileTool.getDataByKey(app, "com.demo.sgz"));

        JSONObject json = new JSONObject().put("cmd", "install").put("pack", "com.demo.sgz");
        SendMessageFileTool.saveDataInfo(app, "msg-1", WebSocketManager.Message.fromJson("test", json));
        // The stored message gives back the same JSON it was built from.
        assertEquals(json.toString(), SendMessageFileTool.getDataByKey(app, "msg-1").toJsonString());
        List<SendMessageFileTool.SendMessageRecord> records = SendMessageFileTool.getAllData(app);
        assertEquals(1, records.size());
        assertEquals("msg-1", records.get(0).key);
        assertEquals(json.toString(), records.get(0).message.toJsonString());
        SendMessageFileTool.deleteHistory(app, "msg-1");
        assertNull(SendMessageFileTool.getDataByKey(app, "msg-1"));
    }

    @Test
    public void removeDataDropsTheStoredEntry() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NewTaskFileTool.saveDataInfo(app, task("task-9"));
        NewTaskFileTool.removeData(app, "task-9");
        assertEquals(0, NewTaskFileTool.getAllData(app).size());

        DownloadTask download = new DownloadTask(app);
        download.packageName = "com.demo.sgz";
        download.openTaskInfo = task("task-10");
        OpenPlatInstallApkFileTool.saveDataInfo(app, download);
        OpenPlatInstallApkFileTool.removeData(app, "com.demo.sgz");
        assertEquals(0, OpenPlatInstallApkFileTool.getReportAppData(app).length());

        JSONObject json = new JSONObject().put("cmd", "install").put("pack", "com.demo.sgz");
        SendMessageFileTool.saveDataInfo(app, "msg-2", WebSocketManager.Message.fromJson("test", json));
        SendMessageFileTool.removeData(app, "msg-2");
        assertNull(SendMessageFileTool.getDataByKey(app, "msg-2"));
    }
}
