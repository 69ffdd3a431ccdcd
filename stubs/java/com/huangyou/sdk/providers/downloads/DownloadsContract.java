/*
 * Stand-in for DownloadsContract of the download provider SDK com.huangyou.sdk.providers.downloads
 * (not served by any registry). The URIs are set at run time from the app's package
 * (DownloadManager2.initContentProvider) and read back by DownloadProvider.refreshUris().
 */
package com.huangyou.sdk.providers.downloads;

import android.net.Uri;

public class DownloadsContract {

    public static String AUTHORITY = null;

    public static Uri CONTENT_URI = null;

    public static Uri ALL_DOWNLOADS_CONTENT_URI = null;

    /** Columns of a download row, as the query cursor gives them. */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_URI = "uri";
    public static final String COLUMN_HINT = "hint";
    public static final String COLUMN_PROXY = "proxy";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_REASON = "reason";
    public static final String COLUMN_BYTES_SO_FAR = "bytes_so_far";
    public static final String COLUMN_TOTAL_SIZE = "total_size";

    public static final int STATUS_PENDING = 1;
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_PAUSED = 4;
    public static final int STATUS_SUCCESSFUL = 8;
    public static final int STATUS_FAILED = 16;

    public static final int ERROR_UNKNOWN = 1000;
    public static final int ERROR_FILE_ERROR = 1001;
    public static final int ERROR_UNHANDLED_HTTP_CODE = 1002;
    public static final int ERROR_HTTP_DATA_ERROR = 1004;
    public static final int ERROR_INSUFFICIENT_SPACE = 1006;
    public static final int ERROR_DEVICE_NOT_FOUND = 1007;
    public static final int ERROR_CANNOT_RESUME = 1008;
    public static final int ERROR_FILE_ALREADY_EXISTS = 1009;
}
