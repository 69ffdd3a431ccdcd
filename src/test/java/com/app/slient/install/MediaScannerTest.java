package com.app.slient.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.pelvevik.autorunmarket.TestEnv;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * MediaScanner scans the device's media folders into MediaStore: a picture gets an image row, and
 * a video row whose file is gone is deleted; each cursor it asks for is closed. Robolectric has no
 * media provider, so the test registers one for the "media" authority that keeps the rows it is
 * given.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaScannerTest {
    private static final long WAIT = 20000;
    /** the folders the scanner watches and scans, and the one it only creates */
    private static final String[] FOLDERS = {"/sdcard/DCIM", "/sdcard/DCIM/Video", "/sdcard/DCIM/Camera",
            "/sdcard/DCIM/lgAutoRun", "/sdcard/com.pelvevik.market/download",
            "/sdcard/Android/data/com.pelvevik.market/download", "/sdcard/Download"};
    /**
     * Files and folders this test made, removed in tearDown.
     */
    private final List<File> created = new ArrayList<File>();

    /** The device's media store: rows by table, an insert gives the next _id. */
    public static class MediaProvider extends ContentProvider {
        final List<Uri> tables = new ArrayList<Uri>();
        final List<ContentValues> rows = new ArrayList<ContentValues>();
        final List<String> deleted = new ArrayList<String>();
        final List<Cursor> cursors = new ArrayList<Cursor>();
        int videoQueries;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            ContentValues row = new ContentValues(values);
            // Ids start at 41, so the first row inserted, the gone video, gets _id 41.
            row.put(MediaStore.MediaColumns._ID, rows.size() + 41);
            tables.add(uri);
            rows.add(row);
            return Uri.withAppendedPath(uri, row.getAsString(MediaStore.MediaColumns._ID));
        }

        @Override
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
                videoQueries++;
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            // Every cursor is kept so the test can check that the scanner closed all of them.
            cursors.add(cursor);
            for (int i = 0; i < rows.size(); i++) {
                // Matches only rows of the same table: all of them with no selection, or the one
                // whose DATA equals args[0] for "_data=?". Any other selection gives an empty
                // cursor.
                if (tables.get(i).equals(uri) && (selection == null || selection.equals(MediaStore.MediaColumns.DATA
                        + "=?") && args[0].equals(rows.get(i).getAsString(MediaStore.MediaColumns.DATA)))) {
                    Object[] values = new Object[projection.length];
                    for (int c = 0; c < projection.length; c++) {
                        values[c] = rows.get(i).get(projection[c]);
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override
        public synchronized int delete(Uri uri, String selection, String[] args) {
            // The delete is recorded as "uri selection arg", the form the test asserts.
            deleted.add(uri + " " + selection + " " + args[0]);
            for (int i = 0; i < rows.size(); i++) {
                // Only the first matching row is removed.
                if (tables.get(i).equals(uri) && selection.equals(MediaStore.MediaColumns._ID + "=?")
                        && args[0].equals(rows.get(i).getAsString(MediaStore.MediaColumns._ID))) {
                    tables.remove(i);
                    rows.remove(i);
                    return 1;
                }
            }
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /** notes a path and its parents that are not there yet, to remove them afterwards */
    private File remember(String path) {
        // This walks up until it reaches a path that exists or one already noted, so only what the
        // test creates is removed.
        for (File f = new File(path); !f.exists() && !created.contains(f); f = f.getParentFile()) {
            created.add(f);
        }
        return new File(path);
    }

    @After
    public void tearDown() {
        // the deepest first; a folder that holds something else stays
        created.sort((a, b) -> b.getPath().length() - a.getPath().length());
        for (File f : created) {
            f.delete();
        }
    }

    @Test
    public void scanAddsThePictureAndDropsTheRowOfAGoneVideo() throws Exception {
        MediaProvider store = Robolectric.setupContentProvider(MediaProvider.class, "media");
        ContentValues gone = new ContentValues();
        // nanoTime gives a fresh name that is never on disk, so the scanner finds this video gone.
        gone.put(MediaStore.MediaColumns.DATA, "/sdcard/DCIM/Video/gone_" + System.nanoTime() + ".mp4");
        gone.put(MediaStore.MediaColumns.TITLE, "gone");
        gone.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        gone.put(MediaStore.MediaColumns.DURATION, 1000);
        store.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, gone);

        for (String folder : FOLDERS) {
            remember(folder);
        }
        // the parents of the watched folders are there, as on the device (Robolectric's FileObserver
        // fails on a missing folder); the picture is in this app's own download folder
        new File("/sdcard/com.pelvevik.market").mkdirs();
        File dir = remember("/sdcard/Android/data/com.pelvevik.market/download");
        dir.mkdirs();
        File picture = remember(dir + "/shot_" + System.nanoTime() + ".png");
        // A 3x2 image, so the row's WIDTH and HEIGHT are checked as 3 and 2.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", picture);
        // A text file, which must get no row.
        File text = remember(dir + "/notes_" + System.nanoTime() + ".txt");
        Files.write(text.toPath(), "not media".getBytes());
        // pictures beside the subfolders of DCIM: the folder lists them before or after a subfolder
        new File("/sdcard/DCIM/Camera").mkdirs();
        List<String> dcim = new ArrayList<String>();
        for (int i = 0; i < 3; i++) {
            File shot = remember("/sdcard/DCIM/dcim" + i + "_" + System.nanoTime() + ".png");
            ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "png", shot);
            // The rows hold canonical paths, so the expected ones are canonical too.
            dcim.add(shot.getCanonicalPath());
        }

        // The scan runs in the background after construction, so the test waits.
        new MediaScanner(RuntimeEnvironment.getApplication());

        // one pass per scanned folder (all but lgAutoRun)
        assertTrue(TestEnv.waitFor(() -> {
            synchronized (store) {
                // Seven folders minus lgAutoRun gives 6 video queries.
                return store.videoQueries >= 6;
            }
        }, WAIT));
        synchronized (store) {
            // Four rows: three DCIM pictures and the download picture. The gone video is deleted
            // and the text file is skipped.
            assertEquals(4, store.rows.size());
            List<String> scanned = new ArrayList<String>();
            for (int i = 0; i < 3; i++) {
                scanned.add(store.rows.get(i).getAsString(MediaStore.MediaColumns.DATA));
            }
            // The names start dcim0, dcim1 and dcim2, so the sorted rows match dcim's creation
            // order.
            scanned.sort(null);
            assertEquals(dcim, scanned);
            // The DCIM pictures come first, so the download picture is the fourth row.
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, store.tables.get(3));
            ContentValues image = store.rows.get(3);
            assertEquals(picture.getCanonicalPath(), image.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("image/png", image.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            assertEquals(picture.getName(), image.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals("" + picture.length(), image.getAsString(MediaStore.MediaColumns.SIZE));
            assertEquals("3", image.getAsString(MediaStore.MediaColumns.WIDTH));
            assertEquals("2", image.getAsString(MediaStore.MediaColumns.HEIGHT));
            assertEquals(1, store.deleted.size());
            // The delete is by _id, 41 for the row inserted at the start.
            assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + " _id=? 41", store.deleted.get(0));
        }

        // a scanner made again, as on the next start, adds no second row for a file already there
        new MediaScanner(RuntimeEnvironment.getApplication());
        assertTrue(TestEnv.waitFor(() -> {
            synchronized (store) {
                // A second pass adds 6 more video queries, for 12 in all.
                return store.videoQueries >= 12 && store.cursors.stream().allMatch(Cursor::isClosed);
            }
        }, WAIT));
        synchronized (store) {
            // Still 4 rows: the existing files get no second row.
            assertEquals(4, store.rows.size());
        }
    }
}
