package com.app.slient.install;

import android.content.Context;

import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.autorunmarket.tool.PreferencesUtils;

import java.util.Map;

/**
 * 记录静默安装的应用: package name → task type code.
 */
public class InstallGameStore {

    private static final String TAG = "InstallGameStore";
    private static final String PREF_NAME = "install_game_store";

    /**
     * The number of recorded installs of one task type; type 0 counts all.
     */
    public static int getInstallGameNum(Context context, int type) {
        int num = 0;
        try {
            Map<String, ?> all = PreferencesUtils.getAllPreferences(context, PREF_NAME);
            if (all != null) {
                for (Object value : all.values()) {
                    if (type == 0 || String.valueOf(type).equals(value)) {
                        num++;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppLog.log(TAG, "getInstallGameNum type=" + type + " ,num=" + num);
        return num;
    }

    public static boolean saveInstallGame(Context context, String packageName, int type) {
        AppLog.log(TAG, "saveInstallGame pack=" + packageName + " ,type=" + type);
        return PreferencesUtils.putPreference(context, PREF_NAME, packageName, String.valueOf(type));
    }

    public static boolean removeInstallGame(Context context, String packageName) {
        AppLog.log(TAG, "removeInstallGame pack=" + packageName);
        return PreferencesUtils.removePreference(context, PREF_NAME, packageName);
    }
}
