package com.download.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.pelvevik.autorunmarket.TestEnv;
import com.pelvevik.autorunmarket.adapter.DownloadAdapter;
import com.pelvevik.autorunmarket.bean.MarketApp;
import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.autorunmarket.fragment.GameFragment;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the download manager against the stub market server and a local HTTP server. Each test
 * takes a fresh manager from TestEnv and releases it afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManager2Test {
    /**
     * Upper bound in milliseconds for each waitFor poll, since downloads, table writes and
     * progress calls all happen off the test thread.
     */
    private static final long WAIT = 20000;

    /**
     * Copy-on-write because download threads call the listener while the test thread reads the
     * list.
     */
    private final List<Long> progress = new CopyOnWriteArrayList<Long>();
    /** held here: the manager keeps its listener weakly */
    private final DownloadManager2.ProgressListener listener = id -> progress.add(id);
    private Application app;
    private DownloadManager2 dm;

    @Before
    public void setUp() {
        TestEnv.market();
        app = RuntimeEnvironment.getApplication();
        TestEnv.freshDownloadManager(app);
        dm = AppConfig.getDownloadManager();
        dm.registerProgressListener(listener);
    }

    @After
    public void tearDown() {
        dm.release();
    }

    private MarketApp game(String id, String url) {
        MarketApp game = new MarketApp();
        game.id = id;
        game.name = "game " + id;
        game.iconUrl = AppConfig.serverBase + "/icon/" + id + ".png";
        game.downloadUrl = url;
        game.size = "1000";
        return game;
    }

    /** downstate and realapkpack of the game_download row, null when there is none */
    private String[] row(long downloadId) {
        // Opens the app's database file read-only, so the assertions see what reached disk and not
        // only the manager's memory. The finally block closes it on every path.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("downInfo.db3").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("select downstate, realapkpack from game_download where downid=?",
                new String[] { String.valueOf(downloadId) })) {
            // Null when no row matches, which removeDownloadHistory and the list cleanup are
            // checked against.
            return c.moveToFirst() ? new String[] { c.getString(0), c.getString(1) } : null;
        } finally {
            db.close();
        }
    }

    @Test
    public void gameDownloadCompletesAndHistoryRemoves() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MarketApp game = game("1005", AppConfig.serverBase + "/files/1005.apk");
        GameFragment.startDownload(activity, game, null);
        DownloadTask task = game.downloadTask;
        assertNotNull(task);
        assertEquals(DownloadTask.TaskType.GAME_TYPE.getCode(), task.taskType);

        // State 8 is the finished state in these tests. The table row is later awaited with the
        // same value as the text "8".
        assertTrue(TestEnv.waitFor(() -> task.state == 8, WAIT));
        byte[] served = Files.readAllBytes(new File("stubs/data/market/files/1005.apk").toPath());
        assertArrayEquals(served, Files.readAllBytes(new File(task.filePath).toPath()));
        // totalSize is a string holding the byte count actually served, not the "1000" size the
        // game was built with.
        assertEquals(String.valueOf(served.length), task.totalSize);
        assertEquals(100, task.getProgressPercent());
        assertEquals("100%", task.progressText);
        // Progress calls arrive asynchronously, so the test waits for this task's id instead of
        // checking once.
        assertTrue(TestEnv.waitFor(() -> progress.contains(task.downloadId), WAIT));
        // the table row gets the end state and the package read from the APK
        assertTrue(TestEnv.waitFor(() -> "8".equals(row(task.downloadId)[0]), WAIT));
        assertEquals("com.demo.racer", row(task.downloadId)[1]);
        assertFalse(task.isUpdateScheduled());

        // Returns the number of records removed. Afterwards the row, the status (-1), the file,
        // the map entry and the lookup by package are all gone.
        assertEquals(1, dm.removeDownloadHistory(task.downloadId));
        assertNull(row(task.downloadId));
        assertEquals(-1, dm.getStatus(task.downloadId));
        assertFalse(new File(task.filePath).exists());
        assertNull(dm.getTaskFromMap(task.downloadId));
        assertNull(dm.getTaskByPack(game.getPackageKey()));
    }

    @Test
    public void badUrlFailsWithReasonAndErrorText() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MarketApp game = game("1006", AppConfig.serverBase + "/files/missing.apk");
        GameFragment.startDownload(activity, game, null);
        DownloadTask task = game.downloadTask;
        assertTrue(TestEnv.waitFor(() -> task.state == 16, WAIT));
        assertTrue(task.isDownloadFailed());
        // The error reason is the HTTP status of the failed request.
        assertEquals(404, dm.getErrorReason(task.downloadId));
        assertTrue(TestEnv.waitFor(() -> "16".equals(row(task.downloadId)[0]), WAIT));
        assertTrue(TestEnv.waitFor(() -> "下载失败：(404,HTTP 404)".equals(ShadowToast.getTextOfLatestToast()), WAIT));
        TextView text = new TextView(activity);
        DownloadAdapter.bindErrorText(task, text);
        // The list shows the generic unknown-failure text for a 404, not the wording of the toast.
        assertEquals(app.getString(com.pelvevik.market.R.string.download_fail_unknown), text.getText().toString());
        // A failed download still counts as unfinished.
        assertEquals(1, dm.getUnfinishedCount(DownloadTask.TaskType.GAME_TYPE));
    }

    @Test
    public void pauseResumeAndListsByType() throws Exception {
        // A fixed seed of 3 makes the 200000 bytes the same on every run. They are compared byte
        // for byte after the resume.
        byte[] data = new byte[200000];
        new Random(3).nextBytes(data);
        List<String> ranges = new CopyOnWriteArrayList<String>();
        // Port 0 lets the system pick a free port, which is read back through getAddress for the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/video/", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            // The Range header reads "bytes=N-". Taking substring(6, indexOf('-')) gives N, so
            // "bytes=50000-" starts at 50000.
            int start = range == null ? 0 : Integer.parseInt(range.substring(6, range.indexOf('-')));
            if (range != null) {
                // A ranged request gets a 206 answer with Content-Range and only the remaining
                // data.length - start bytes.
                ex.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
            }
            ex.sendResponseHeaders(range == null ? 200 : 206, data.length - start);
            try (OutputStream os = ex.getResponseBody()) {
                // Sends 10000-byte chunks. The first request sleeps 250 ms per chunk, so its 20
                // chunks take about 5 s, leaving time to pause mid-transfer. A resumed request
                // streams without delay.
                for (int i = start; i < data.length; i += 10000) {
                    os.write(data, i, Math.min(10000, data.length - i));
                    os.flush();
                    Thread.sleep(range == null ? 250 : 0);
                }
            } catch (Exception e) {
                // the client paused
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/video/v.mp4";
            DownloadTask video = dm.addVideoTask("video", "video_1", "icon", url, "200000", "1");
            assertNotNull(video);
            video.scheduleUpdateNow();
            // State 2 with bytes received means the transfer is under way before it is paused.
            assertTrue(TestEnv.waitFor(() -> video.state == 2 && video.downloadedSize > 0, WAIT));
            // cancelTasks pauses here rather than removing. The task reaches state 4 and its
            // partial file stays for the resume.
            assertEquals(1, dm.cancelTasks(video.downloadId));
            assertTrue(TestEnv.waitFor(() -> video.state == 4, WAIT));
            // Lets the last write land before the file length is measured, because the resume must
            // start at exactly this length.
            Thread.sleep(300);
            long paused = new File(video.filePath).length();
            // Strictly between empty and complete, so the pause really happened mid-transfer.
            assertTrue(paused > 0 && paused < data.length);

            // addGameTask returns only a boolean, so the task is looked up by its package id.
            assertTrue(dm.addGameTask("game 1001", "pack_1001", "icon", AppConfig.serverBase + "/files/1001.apk",
                    "841", DownloadTask.TaskType.GAME_TYPE));
            DownloadTask game = dm.getTaskByPack("pack_1001");
            game.scheduleUpdateNow();
            assertTrue(TestEnv.waitFor(() -> game.state == 8, WAIT));

            // Both types are listed, video first, in the order they were added.
            assertEquals(ids(video, game), ids(dm.getAllTaskInfos(DownloadTask.TaskType.ALL_TYPE, false)));
            assertEquals(ids(video), ids(dm.getAllTaskInfos(DownloadTask.TaskType.VIDEO_TYPE, false)));
            // A null type for getCompletedTasks means every type.
            assertEquals(ids(game), ids(dm.getCompletedTasks(null, false)));
            assertEquals(ids(), ids(dm.getCompletedTasks(DownloadTask.TaskType.VIDEO_TYPE, false)));
            // the paused video is not finished, so only the game is listed, read from its row
            assertEquals(ids(game), ids(dm.getCompletedTasksIncludingDeleted(null)));
            // a list hands back the tasks the manager tracks, so screens see their progress
            assertTrue(dm.getAllTaskInfos(DownloadTask.TaskType.VIDEO_TYPE, false).get(0) == video);

            dm.resumeDownload(video, video.downloadId);
            assertTrue(TestEnv.waitFor(() -> video.state == 8, WAIT));
            assertArrayEquals(data, Files.readAllBytes(new File(video.filePath).toPath()));
            // The last request asks from the paused length onward, so the download continued from
            // the end of the file instead of restarting.
            assertEquals("bytes=" + paused + "-", ranges.get(ranges.size() - 1));
            assertEquals(ids(video), ids(dm.getCompletedTasks(DownloadTask.TaskType.VIDEO_TYPE, false)));

            // a finished download whose file is gone is dropped when the list checks its records
            assertTrue(new File(video.filePath).delete());
            // Passing true makes the list check its records against the files, so the deleted file
            // drops the video and its row.
            assertEquals(ids(), ids(dm.getAllTaskInfos(DownloadTask.TaskType.VIDEO_TYPE, true)));
            assertNull(row(video.downloadId));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            server.stop(0);
        }
    }

    /**
     * Compares tasks by download id, in list order.
     */
    private static List<Long> ids(DownloadTask... tasks) {
        List<Long> ids = new ArrayList<Long>();
        for (DownloadTask task : tasks) {
            ids.add(task.downloadId);
        }
        return ids;
    }

    private static List<Long> ids(List<DownloadTask> tasks) {
        return ids(tasks.toArray(new DownloadTask[0]));
    }
}
