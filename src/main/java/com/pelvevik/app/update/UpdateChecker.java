package com.pelvevik.app.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.text.TextUtils;

import com.pelvevik.autorunmarket.BuildConfig;
import com.pelvevik.autorunmarket.bean.TaskSnapshot;
import com.pelvevik.autorunmarket.config.AppLog;

import java.io.File;

/**
 * Where game updates are downloaded, and the check of an update already downloaded.
 */
public class UpdateChecker {
    private static final String TAG = UpdateChecker.class.getSimpleName();

    /**
     * Relative to the external storage root, where the download manager puts its files.
     */
    public static String getDownloadDir() {
        return "Android/data/" + BuildConfig.APPLICATION_ID + "/update";
    }

    public static String getUpdateDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getDownloadDir();
    }

    /**
     * The APK's name from the game's package name (snapshot url), or its task id without one.
     */
    public static String buildFileName(TaskSnapshot snapshot) {
        String name = TextUtils.isEmpty(snapshot.url) ? String.valueOf(snapshot.taskId) : snapshot.url;
        return name + "_update.apk";
    }

    /**
     * True when the file exists and parses as an APK.
     */
    public static boolean isApkValid(Context context, String apkPath) {
        try {
            if (TextUtils.isEmpty(apkPath) || !new File(apkPath).isFile()) {
                return false;
            }
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
            return info != null;
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.log(TAG, "isApkValid fail path=" + apkPath);
        }
        return false;
    }
}
