/*
 * Stand-in for DownloadProviderClient of the download provider SDK
 * com.huangyou.sdk.providers.downloads (not served by any registry). Like
 * android.app.DownloadManager it talks to DownloadProvider through the ContentResolver:
 * enqueue inserts a row, query reads rows, cancel pauses, resumeDownload / restartDownload start
 * again, remove deletes rows and their files.
 */
package com.huangyou.sdk.providers.downloads;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

public class DownloadProviderClient {

    private final ContentResolver resolver;
    private final String packageName;

    public DownloadProviderClient(ContentResolver resolver, String packageName) {
        this.resolver = resolver;
        this.packageName = packageName;
    }

    public static class DownloadQuery {
        private long id = -1;

        public DownloadQuery setFilterById(long id) {
            this.id = id;
            return this;
        }
    }

    public static class DownloadRequest {
        private final Uri uri;
        private Uri destinationUri;
        private String proxyInfo;

        public DownloadRequest(Uri uri) {
            this.uri = uri;
        }

        public DownloadRequest setDestinationUri(Uri uri) {
            this.destinationUri = uri;
            return this;
        }

        /** "relayProxy|host|port": the download goes through that HTTP proxy. */
        public DownloadRequest setProxyInfo(String proxyInfo) {
            this.proxyInfo = proxyInfo;
            return this;
        }

        /** This stand-in shows no notification either way. */
        public DownloadRequest setShowNotification(boolean show) {
            return this;
        }
    }

    public long enqueue(DownloadRequest request) {
        ContentValues values = new ContentValues();
        values.put(DownloadsContract.COLUMN_URI, request.uri.toString());
        values.put(DownloadsContract.COLUMN_HINT,
                request.destinationUri == null ? null : request.destinationUri.toString());
        values.put(DownloadsContract.COLUMN_PROXY, request.proxyInfo);
        Uri row = resolver.insert(DownloadsContract.CONTENT_URI, values);
        return row == null ? -1 : ContentUris.parseId(row);
    }

    public Cursor query(DownloadQuery query) {
        String selection = null;
        String[] args = null;
        if (query.id >= 0) {
            selection = DownloadsContract.COLUMN_ID + "=?";
            args = new String[] { String.valueOf(query.id) };
        }
        return resolver.query(DownloadsContract.CONTENT_URI, null, selection, args, null);
    }

    /** Pauses the pending or running downloads among ids. */
    public int cancel(long... ids) {
        ContentValues values = new ContentValues();
        values.put(DownloadsContract.COLUMN_STATUS, DownloadsContract.STATUS_PAUSED);
        values.put(DownloadsContract.COLUMN_REASON, 0);
        return update(values, ids, DownloadsContract.STATUS_PENDING, DownloadsContract.STATUS_RUNNING);
    }

    /** Goes on with the paused downloads among ids from the bytes already there. */
    public int resumeDownload(long... ids) {
        ContentValues values = new ContentValues();
        values.put(DownloadsContract.COLUMN_STATUS, DownloadsContract.STATUS_PENDING);
        values.put(DownloadsContract.COLUMN_REASON, 0);
        return update(values, ids, DownloadsContract.STATUS_PAUSED);
    }

    /** Deletes what was downloaded and downloads again from the start. */
    public int restartDownload(long id) {
        Cursor cursor = query(new DownloadQuery().setFilterById(id));
        try {
            if (cursor == null || !cursor.moveToFirst()) {
                return 0;
            }
            deleteDestination(cursor.getString(cursor.getColumnIndexOrThrow(DownloadsContract.COLUMN_HINT)));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        ContentValues values = new ContentValues();
        values.put(DownloadsContract.COLUMN_STATUS, DownloadsContract.STATUS_PENDING);
        values.put(DownloadsContract.COLUMN_REASON, 0);
        values.put(DownloadsContract.COLUMN_BYTES_SO_FAR, 0);
        values.put(DownloadsContract.COLUMN_TOTAL_SIZE, -1);
        return update(values, new long[] { id });
    }

    /** Removes the rows and their files; a running download stops. */
    public int remove(long... ids) {
        if (ids == null || ids.length == 0) {
            return 0;
        }
        return resolver.delete(DownloadsContract.CONTENT_URI, idSelection(ids), idArgs(ids));
    }

    public static String getReasonText(int reason) {
        switch (reason) {
        case 0:
            return "";
        case DownloadsContract.ERROR_UNKNOWN:
            return "未知错误";
        case DownloadsContract.ERROR_FILE_ERROR:
            return "文件错误";
        case DownloadsContract.ERROR_UNHANDLED_HTTP_CODE:
            return "无法处理的HTTP响应";
        case DownloadsContract.ERROR_HTTP_DATA_ERROR:
            return "网络数据错误";
        case DownloadsContract.ERROR_INSUFFICIENT_SPACE:
            return "存储空间不足";
        case DownloadsContract.ERROR_DEVICE_NOT_FOUND:
            return "存储设备未找到";
        case DownloadsContract.ERROR_CANNOT_RESUME:
            return "无法继续下载";
        case DownloadsContract.ERROR_FILE_ALREADY_EXISTS:
            return "文件已存在";
        default:
            return "HTTP " + reason;
        }
    }

    static void deleteDestination(String hint) {
        if (hint != null) {
            String path = Uri.parse(hint).getPath();
            if (path != null) {
                new File(path).delete();
            }
        }
    }

    private int update(ContentValues values, long[] ids, int... fromStatus) {
        if (ids == null || ids.length == 0) {
            return 0;
        }
        StringBuilder selection = new StringBuilder(idSelection(ids));
        if (fromStatus.length > 0) {
            selection.append(" AND ").append(DownloadsContract.COLUMN_STATUS).append(" IN (");
            for (int i = 0; i < fromStatus.length; i++) {
                selection.append(i == 0 ? "" : ",").append(fromStatus[i]);
            }
            selection.append(")");
        }
        return resolver.update(DownloadsContract.CONTENT_URI, values, selection.toString(), idArgs(ids));
    }

    private static String idSelection(long[] ids) {
        StringBuilder selection = new StringBuilder(DownloadsContract.COLUMN_ID).append(" IN (");
        for (int i = 0; i < ids.length; i++) {
            selection.append(i == 0 ? "?" : ",?");
        }
        return selection.append(")").toString();
    }

    private static String[] idArgs(long[] ids) {
        String[] args = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            args[i] = String.valueOf(ids[i]);
        }
        return args;
    }
}
