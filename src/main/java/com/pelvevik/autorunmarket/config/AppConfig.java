package com.pelvevik.autorunmarket.config;

import android.content.Context;
import android.text.TextUtils;

import com.download.manager.DownloadManager2;
import com.pelvevik.autorunmarket.BuildConfig;
import com.pelvevik.autorunmarket.bean.AppSettings;
import com.pelvevik.market.R;

import java.io.File;

/**
 * App-wide settings and the one download manager. Every server URL is built in initApp from one
 * server setting: the system property "market.server" when set, else the string resource
 * server_url.
 */
public class AppConfig {
    private static final String TAG = "AppConfig";

    private static final String SERVER_PROPERTY = "market.server";

    /** Value of the "plat" request parameter. */
    public static final String platform = "android";
    /** Value of the "pid" request parameter of the upload records. */
    public static final String PID = BuildConfig.APPLICATION_ID;

    /** The server setting itself, without a trailing "/". */
    public static String serverBase;
    // The query string is appended to these as given, so each ends where the query begins.
    public static String apiBaseUrl;
    public static String searchUrl;
    public static String hotSearchUrl;
    public static String gameNoticeUrl;
    public static String deviceInfoUrl;
    public static String UPLOAD_RECORD_URL;
    public static String REMOVE_UPLOAD_RECORD_URL;

    /** Directory for the app's own files such as crash logs, ending in a separator. */
    public static String appDataDir;

    /** Device id (tid), filled by DeviceIdReader. */
    public static String userId;
    /** Device token (sid), filled by DeviceIdReader. */
    public static String deviceToken;
    public static String showWeb;
    public static AppSettings appSettings;

    public static void initApp(Context context) {
        // The system property wins. An empty value counts as unset.
        String server = System.getProperty(SERVER_PROPERTY);
        if (TextUtils.isEmpty(server)) {
            server = context.getString(R.string.server_url);
        }
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        serverBase = server;
        apiBaseUrl = server + "/api?";
        searchUrl = server + "/search?";
        // This and deviceInfoUrl end in a parameter name, so the caller appends its value
        // directly.
        hotSearchUrl = server + "/hotsearch?plat=";
        gameNoticeUrl = server + "/notice?";
        deviceInfoUrl = server + "/device/info?tid=";
        UPLOAD_RECORD_URL = server + "/upload/records?";
        REMOVE_UPLOAD_RECORD_URL = server + "/upload/records/remove?";

        // The external files dir is null when shared storage is unavailable; the internal files
        // dir is used then.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        // Ends in a separator so callers can append a file name directly.
        appDataDir = dir.getAbsolutePath() + File.separator;
        AppLog.log(TAG, "initApp server=" + server + " appDataDir=" + appDataDir);
    }

    /**
     * Channel id, sent as the "spid" request parameter.
     */
    public static String getSpid(Context context) {
        // The context is unused; the channel id is the build flavor.
        return BuildConfig.FLAVOR;
    }

    public static DownloadManager2 getDownloadManager() {
        return DownloadManager2.getInstance();
    }

    /**
     * Creates the download manager unless one exists; its constructor registers it as the
     * instance getDownloadManager returns.
     */
    public static synchronized void obtainDownloadManager(Context context) {
        // Synchronized so two first callers cannot both create a manager.
        if (DownloadManager2.getInstance() == null) {
            new DownloadManager2(context.getApplicationContext());
        }
    }

    public static void createDownloadManager(String tag, Context context) {
        AppLog.log(tag, "createDownloadManager");
        obtainDownloadManager(context);
    }

    public static boolean isFeatureOff() {
        return false;
    }

    public static boolean isTestMode() {
        return false;
    }

    public static boolean isDebug() {
        return false;
    }

    /**
     * true would put downloads in the shared /Download folder instead of the app's own folder.
     */
    public static boolean isEnabled() {
        return false;
    }
}
