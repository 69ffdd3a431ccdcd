/*
 * Stores update records as string key/value pairs in one preferences file named by PREF_NAME,
 * through PreferencesUtils. saveRecord writes a record, getRecord reads one, removeRecord deletes
 * one key and clearRecords empties the whole file, so all four methods share that single store.
 */
package com.pelvevik.app.update;

import android.content.Context;
import android.text.TextUtils;

import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.autorunmarket.tool.PreferencesUtils;

/**
 * app更新记录
 */
public class UpdateRecord {
    public static final String PREF_NAME = "update_app_record";
    private static final String TAG = "UpdateRecord";

    /**
     * Removes every record at once by clearing the whole PREF_NAME file.
     */
    public static void clearRecords(Context context) {
        PreferencesUtils.clearPreferences(context, PREF_NAME);
    }

    /**
     * 移除记录
     */
    public static boolean removeRecord(Context context, String key) {
        return PreferencesUtils.removePreference(context, PREF_NAME, key);
    }

    /**
     * 获取记录
     *
     * @return 更新记录
     */
    public static String getRecord(Context context, String key) {
        // A null or empty key returns null without touching preferences.
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        // The hasPreference check lets a missing key return null, so the "" default is only a
        // fallback for a key that exists.
        if (PreferencesUtils.hasPreference(context, PREF_NAME, key)) {
            return (String) PreferencesUtils.getPreference(context, PREF_NAME, key, "");
        } else {
            return null;
        }
    }

    /**
     * 保存更新记录
     */
    public static boolean saveRecord(Context context, String key, String value) {
        try {
            // A null context, an empty key or an empty value returns false, so an empty string is
            // never stored. Any exception from the write also returns false.
            if (context == null || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                AppLog.log(TAG, "saveUpdateRecord is null");
                return false;
            }
            AppLog.log(TAG, "saveUpdateRecord");
            PreferencesUtils.putPreference(context, PREF_NAME, key, value);
            return true;
        } catch (Exception e) {
            AppLog.log(TAG, "saveUpdateRecord exception");
            e.printStackTrace();
            return false;
        }
    }
}
