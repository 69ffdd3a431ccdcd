package com.app.slient.install;

import android.content.Context;

import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.autorunmarket.tool.PreferencesUtils;

/**
 * 记录安装完成的应用
 */

public class InstalledFinishRecordTool {
    private static final String TAG="InstalledFinishRecordTool";
    private static final String PREF_NAME="save_install_finished_file";
    private static final String KEY_HAS_INIT="has_init";

    /**
     * Wipes every installed record and also the init flag, so hasInit returns false afterwards.
     */
    public static void clearRecords(Context context){
        PreferencesUtils.clearPreferences(context,PREF_NAME);
    }

    public static  boolean hasInit(Context context){
        return PreferencesUtils.hasPreference(context, PREF_NAME,KEY_HAS_INIT);
    }
    public static boolean hasInstalled(Context context, String appPackageName) {
       boolean has=PreferencesUtils.hasPreference(context, PREF_NAME, appPackageName);
        AppLog.log(TAG, appPackageName+" hasInstall finish AppInfo " + has);
        return has;
    }

    /**
     * Returns false for a null name or when removal throws; exceptions never reach the caller.
     */
    public static boolean removeInstalled(Context context, String appPackageName) {
        AppLog.log(TAG, "removeInstall finish AppInfo " +appPackageName);
        try {
            if (appPackageName != null) {
                AppLog.log(TAG, "removeInstall finish AppInfo "+"1111");
                return PreferencesUtils.removePreference(context, PREF_NAME, appPackageName);
            } else {
                AppLog.log(TAG, "removeInstall finish AppInfo "+"is null");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean saveHasInit(Context context) {
        AppLog.log(TAG, "saveHasInit");
        return PreferencesUtils.putPreference(context, PREF_NAME, KEY_HAS_INIT, "1");
    }

    /**
     * Stores "1" as the value; only the key's presence is checked by hasInstalled, never the
     * value.
     */
    public static boolean saveInstalled(Context context, String appPackageName) {
        AppLog.log(TAG, "saveInstall finish AppInfo " + appPackageName);
        try {
            if (appPackageName != null) {
                return PreferencesUtils.putPreference(context, PREF_NAME, appPackageName, "1");
            } else {
                AppLog.log(TAG, "saveInstall finish AppInfo "+"is null");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
