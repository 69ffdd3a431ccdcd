/*
 * Keeps a persistent set of finished-download paths, each stored as a key in one named
 * shared-preferences store. markFinished adds a path, isFinished tests for it, removeFinished
 * drops it, getAllRecords lists every stored key and clear empties the store. Only whether a key
 * exists matters; the stored value is never read back. FtpFileInfo.verifyRecord calls
 * removeFinished when a recorded path no longer has a local copy.
 */
package com.pelvevik.autorunmarket.ftp;

import android.content.Context;

import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.autorunmarket.tool.PreferencesUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FtpDownloadRecordTool {
    private static final String TAG = "FtpDownloadRecordTool";

    /**
     * Every record lives in this single preferences file, keyed by the path passed in.
     */
    private static final String PREF_NAME = "save_ftp_record_file";

    /**
     * Clear all settings for download record.
     */
    public static void clear(Context context) {
        PreferencesUtils.clearPreferences(context, PREF_NAME);
    }

    /**
     * Get file that has finished download.
     */
    public static List<String> getAllRecords(Context context) {
        try {
            AppLog.log(TAG, "getAllData");
            Map<String, ?> map = PreferencesUtils.getAllPreferences(context, PREF_NAME);
            List<String> list = new ArrayList<String>();
            // Only the keys are collected, in the map's iteration order, so callers should not
            // rely on any ordering.
            for (Map.Entry<String, ?> set : map.entrySet()) {
                String key = set.getKey();
                String value = (String) set.getValue();
                list.add(key);
            }

            AppLog.log(TAG, "getAllData list.size=" + list.size());
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when reading the store throws, so callers get null here rather than an
        // empty list and must check for it.
        return null;
    }

    /**
     * If the given file path has finished download before.
     */
    public static boolean isFinished(Context context, String path) {
        // A presence check only: any stored value counts as finished.
        boolean ret = PreferencesUtils.hasPreference(context, PREF_NAME, path);
        AppLog.log(TAG, path + " has finish " + ret);
        return ret;
    }

    /**
     * Remove the given path from the record.
     */
    public static boolean removeFinished(Context context, String path) {
        AppLog.log(TAG, "removeIfinish "+path);
        try {
            // A null path is refused without touching the store, and a thrown exception also
            // yields false.
            if (path != null) {
                AppLog.log(TAG, "remove finish 1111");
                return PreferencesUtils.removePreference(context, PREF_NAME, path);
            } else {
                AppLog.log(TAG, "remove finish is null");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Save given file to record.
     */
    public static boolean markFinished(Context context, String path) {
        AppLog.log(TAG, "save finish: " + path);
        try {
            if (path != null) {
                // The value "1" is only a marker; marking the same path again overwrites the same
                // key, so duplicates never pile up.
                return PreferencesUtils.putPreference(context, PREF_NAME, path, "1");
            } else {
                AppLog.log(TAG, "save finish is null");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
