/*
 * Stand-in for DownloadProvider of the download provider SDK com.huangyou.sdk.providers.downloads
 * (not served by any registry). A small working replacement: it keeps one row per download in its
 * own SQLite table (uri, hint = destination file uri, proxy, status, reason, bytes_so_far,
 * total_size) and downloads each URL over HTTP to its destination file on a worker thread,
 * through the relay proxy when one is given, resuming a paused download with a Range header.
 * Statuses as android.app.DownloadManager: 1 pending, 2 running, 4 paused, 8 successful,
 * 16 failed; reasons 1000 unknown, 1001 file error, 1004 HTTP data error, 1006 no space,
 * 1007 device not found, 1009 file exists, or the HTTP status code of a failed response.
 */
package com.huangyou.sdk.providers.downloads;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadProvider extends ContentProvider {

    private static final String TAG = "DownloadProvider";
    private static final String DB_NAME = "downloads.db";
    private static final String TABLE = "downloads";
    private static final int MY_DOWNLOADS = 1;
    private static final int ALL_DOWNLOADS = 2;
    private static final long PROGRESS_INTERVAL = 300;

    private static volatile UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /** The worker that currently owns each download id; a replaced or dropped worker stops. */
    private final Map<Long, Worker> workers = new ConcurrentHashMap<Long, Worker>();

    private SQLiteOpenHelper helper;

    /**
     * Reads the URIs of DownloadsContract again after the app has set them.
     */
    public static void refreshUris() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        addUri(matcher, DownloadsContract.CONTENT_URI, MY_DOWNLOADS);
        addUri(matcher, DownloadsContract.ALL_DOWNLOADS_CONTENT_URI, ALL_DOWNLOADS);
        uriMatcher = matcher;
    }

    private static void addUri(UriMatcher matcher, Uri uri, int code) {
        if (uri != null && uri.getAuthority() != null && uri.getPath() != null) {
            matcher.addURI(uri.getAuthority(), uri.getPath().substring(1), code);
        }
    }

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " ("
                        + DownloadsContract.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + DownloadsContract.COLUMN_URI + " TEXT, "
                        + DownloadsContract.COLUMN_HINT + " TEXT, "
                        + DownloadsContract.COLUMN_PROXY + " TEXT, "
                        + DownloadsContract.COLUMN_STATUS + " INTEGER NOT NULL DEFAULT 1, "
                        + DownloadsContract.COLUMN_REASON + " INTEGER NOT NULL DEFAULT 0, "
                        + DownloadsContract.COLUMN_BYTES_SO_FAR + " INTEGER NOT NULL DEFAULT 0, "
                        + DownloadsContract.COLUMN_TOTAL_SIZE + " INTEGER NOT NULL DEFAULT -1)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Downloads that were pending or running when the process ended go on where they stopped.
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DownloadsContract.COLUMN_STATUS, DownloadsContract.STATUS_PENDING);
        db.update(TABLE, values, DownloadsContract.COLUMN_STATUS + "=?",
                new String[] { String.valueOf(DownloadsContract.STATUS_RUNNING) });
        for (long id : selectIds(db, DownloadsContract.COLUMN_STATUS + "=?",
                new String[] { String.valueOf(DownloadsContract.STATUS_PENDING) })) {
            startWorker(id, true);
        }
        return true;
    }

    @Override
    public String getType(Uri uri) {
        checkUri(uri);
        return "vnd.android.cursor.dir/download";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkUri(uri);
        ContentValues row = new ContentValues();
        row.put(DownloadsContract.COLUMN_URI, values.getAsString(DownloadsContract.COLUMN_URI));
        row.put(DownloadsContract.COLUMN_HINT, values.getAsString(DownloadsContract.COLUMN_HINT));
        row.put(DownloadsContract.COLUMN_PROXY, values.getAsString(DownloadsContract.COLUMN_PROXY));
        row.put(DownloadsContract.COLUMN_STATUS, DownloadsContract.STATUS_PENDING);
        long id = helper.getWritableDatabase().insert(TABLE, null, row);
        if (id <= 0) {
            return null;
        }
        startWorker(id, false);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        checkUri(uri);
        return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    /**
     * A status of 1 (pending) in values starts the rows again: from the bytes on disk, or from
     * the start when values also reset bytes_so_far. Any other status stops their workers.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkUri(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        Integer status = values.getAsInteger(DownloadsContract.COLUMN_STATUS);
        boolean resume = !values.containsKey(DownloadsContract.COLUMN_BYTES_SO_FAR);
        int count = 0;
        for (long id : selectIds(db, selection, selectionArgs)) {
            if (status != null) {
                workers.remove(id);
            }
            count += db.update(TABLE, values, DownloadsContract.COLUMN_ID + "=?",
                    new String[] { String.valueOf(id) });
            if (status != null && status == DownloadsContract.STATUS_PENDING) {
                startWorker(id, resume);
            }
        }
        return count;
    }

    /**
     * Stops the downloads, deletes their files and their rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkUri(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        int count = 0;
        Cursor cursor = db.query(TABLE, new String[] { DownloadsContract.COLUMN_ID, DownloadsContract.COLUMN_HINT },
                selection, selectionArgs, null, null, null);
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                workers.remove(id);
                DownloadProviderClient.deleteDestination(cursor.getString(1));
                count += db.delete(TABLE, DownloadsContract.COLUMN_ID + "=?", new String[] { String.valueOf(id) });
            }
        } finally {
            cursor.close();
        }
        return count;
    }

    private void checkUri(Uri uri) {
        if (uriMatcher.match(uri) == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static List<Long> selectIds(SQLiteDatabase db, String selection, String[] selectionArgs) {
        List<Long> ids = new ArrayList<Long>();
        Cursor cursor = db.query(TABLE, new String[] { DownloadsContract.COLUMN_ID }, selection,
                selectionArgs, null, null, null);
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    private void startWorker(long id, boolean resume) {
        Worker worker = new Worker(id, resume);
        workers.put(id, worker);
        new Thread(worker, "download-" + id).start();
    }

    private class Worker implements Runnable {
        final long id;
        final boolean resume;

        Worker(long id, boolean resume) {
            this.id = id;
            this.resume = resume;
        }

        boolean isCurrent() {
            return workers.get(id) == this;
        }

        @Override
        public void run() {
            try {
                download(this);
            } catch (Exception e) {
                Log.w(TAG, "download " + id + " failed", e);
                finish(this, DownloadsContract.STATUS_FAILED, DownloadsContract.ERROR_UNKNOWN, -1, -1);
            } finally {
                workers.remove(id, this);
            }
        }
    }

    private void download(Worker worker) throws IOException {
        String url;
        String hint;
        String proxyInfo;
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor = db.query(TABLE, new String[] { DownloadsContract.COLUMN_URI,
                DownloadsContract.COLUMN_HINT, DownloadsContract.COLUMN_PROXY },
                DownloadsContract.COLUMN_ID + "=?", new String[] { String.valueOf(worker.id) },
                null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return;
            }
            url = cursor.getString(0);
            hint = cursor.getString(1);
            proxyInfo = cursor.getString(2);
        } finally {
            cursor.close();
        }
        ContentValues running = new ContentValues();
        running.put(DownloadsContract.COLUMN_STATUS, DownloadsContract.STATUS_RUNNING);
        if (!worker.isCurrent() || db.update(TABLE, running, DownloadsContract.COLUMN_ID + "=? AND "
                + DownloadsContract.COLUMN_STATUS + "=?", new String[] { String.valueOf(worker.id),
                String.valueOf(DownloadsContract.STATUS_PENDING) }) == 0) {
            return;
        }

        String path = hint == null ? null : Uri.parse(hint).getPath();
        if (path == null) {
            finish(worker, DownloadsContract.STATUS_FAILED, DownloadsContract.ERROR_FILE_ERROR, -1, -1);
            return;
        }
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            finish(worker, DownloadsContract.STATUS_FAILED, DownloadsContract.ERROR_DEVICE_NOT_FOUND, -1, -1);
            return;
        }
        if (!worker.resume && file.exists()) {
            finish(worker, DownloadsContract.STATUS_FAILED, DownloadsContract.ERROR_FILE_ALREADY_EXISTS, -1, -1);
            return;
        }
        long start = worker.resume && file.exists() ? file.length() : 0;

        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            Proxy proxy = parseProxy(proxyInfo);
            URL target;
            try {
                target = new URL(url);
            } catch (MalformedURLException e) {
                finish(worker, DownloadsContract.STATUS_FAILED, DownloadsContract.ERROR_UNKNOWN, -1, -1);
                return;
            }
            conn = (HttpURLConnection) (proxy == null ? target.openConnection() : target.openConnection(proxy));
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (start > 0) {
                conn.setRequestProperty("Range", "bytes=" + start + "-");
            }
            int code = conn.getResponseCode();
            long length = conn.getContentLengthLong();
            long total;
            if (code == HttpURLConnection.HTTP_PARTIAL && start > 0) {
                total = length >= 0 ? start + length : -1;
            } else if (code == HttpURLConnection.HTTP_OK) {
                start = 0;
                total = length;
            } else if (code == 416 && start > 0) {
                // The file on disk is already whole.
                finish(worker, DownloadsContract.STATUS_SUCCESSFUL, 0, start, start);
                return;
            } else {
                finish(worker, DownloadsContract.STATUS_FAILED,
                        code >= 400 ? code : DownloadsContract.ERROR_UNHANDLED_HTTP_CODE, -1, -1);
                return;
            }
            if (total > 0 && dir.getUsableSpace() < total - start) {
                finish(worker, DownloadsContract.STATUS_FAILED, DownloadsContract.ERROR_INSUFFICIENT_SPACE, -1, -1);
                return;
            }
            writeProgress(worker, start, total);

            in = conn.getInputStream();
            try {
                out = new FileOutputStream(file, start > 0);
            } catch (IOException e) {
                finish(worker, DownloadsContract.STATUS_FAILED, fileErrorReason(e), -1, -1);
                return;
            }
            byte[] buffer = new byte[8192];
            long bytes = start;
            long lastWrite = System.currentTimeMillis();
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (!worker.isCurrent()) {
                    return;
                }
                try {
                    out.write(buffer, 0, n);
                } catch (IOException e) {
                    finish(worker, DownloadsContract.STATUS_FAILED, fileErrorReason(e), -1, -1);
                    return;
                }
                bytes += n;
                if (System.currentTimeMillis() - lastWrite >= PROGRESS_INTERVAL) {
                    writeProgress(worker, bytes, total);
                    lastWrite = System.currentTimeMillis();
                }
            }
            out.close();
            out = null;
            if (total > 0 && bytes < total) {
                finish(worker, DownloadsContract.STATUS_FAILED, DownloadsContract.ERROR_HTTP_DATA_ERROR, bytes, total);
                return;
            }
            finish(worker, DownloadsContract.STATUS_SUCCESSFUL, 0, bytes, bytes);
        } catch (IOException e) {
            Log.w(TAG, "download " + worker.id + " network error: " + e);
            finish(worker, DownloadsContract.STATUS_FAILED, DownloadsContract.ERROR_HTTP_DATA_ERROR, -1, -1);
        } finally {
            closeQuietly(out);
            closeQuietly(in);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static int fileErrorReason(IOException e) {
        String message = String.valueOf(e.getMessage());
        if (message.contains("ENOSPC") || message.contains("No space")) {
            return DownloadsContract.ERROR_INSUFFICIENT_SPACE;
        }
        return DownloadsContract.ERROR_FILE_ERROR;
    }

    /** "relayProxy|host|port" → an HTTP proxy; anything else → none. */
    private static Proxy parseProxy(String proxyInfo) {
        if (proxyInfo == null) {
            return null;
        }
        String[] parts = proxyInfo.split("\\|");
        if (parts.length != 3 || !"relayProxy".equals(parts[0])) {
            return null;
        }
        try {
            return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(parts[1], Integer.parseInt(parts[2])));
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "bad proxy " + proxyInfo);
            return null;
        }
    }

    private void writeProgress(Worker worker, long bytes, long total) {
        if (!worker.isCurrent()) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(DownloadsContract.COLUMN_BYTES_SO_FAR, bytes);
        values.put(DownloadsContract.COLUMN_TOTAL_SIZE, total);
        helper.getWritableDatabase().update(TABLE, values, DownloadsContract.COLUMN_ID + "=?",
                new String[] { String.valueOf(worker.id) });
    }

    /**
     * Writes the end of a running download; a paused, restarted or removed one is left alone.
     * Negative sizes keep the stored ones.
     */
    private void finish(Worker worker, int status, int reason, long bytes, long total) {
        if (!worker.isCurrent()) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(DownloadsContract.COLUMN_STATUS, status);
        values.put(DownloadsContract.COLUMN_REASON, reason);
        if (bytes >= 0) {
            values.put(DownloadsContract.COLUMN_BYTES_SO_FAR, bytes);
        }
        if (total >= 0) {
            values.put(DownloadsContract.COLUMN_TOTAL_SIZE, total);
        }
        helper.getWritableDatabase().update(TABLE, values, DownloadsContract.COLUMN_ID + "=? AND "
                + DownloadsContract.COLUMN_STATUS + "=?", new String[] { String.valueOf(worker.id),
                String.valueOf(DownloadsContract.STATUS_RUNNING) });
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }
}
