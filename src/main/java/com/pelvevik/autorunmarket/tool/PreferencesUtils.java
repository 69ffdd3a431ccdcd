package com.pelvevik.autorunmarket.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

/**
 * SharedPreferences access. The String methods take the name of the preference file; the boolean
 * and int ones use the app's default preferences.
 */
public class PreferencesUtils {

    private static SharedPreferences getPreferences(Context context, String prefName) {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    public static Object getPreference(Context context, String prefName, String key, String defValue) {
        // getAll returns the stored value of any type, where getString would throw on a
        // non-string. defValue is used only when the key is absent.
        Object value = getPreferences(context, prefName).getAll().get(key);
        return value != null ? value : defValue;
    }

    public static boolean putPreference(Context context, String prefName, String key, String value) {
        // commit writes synchronously and returns whether the write succeeded.
        return getPreferences(context, prefName).edit().putString(key, value).commit();
    }

    public static boolean hasPreference(Context context, String prefName, String key) {
        return getPreferences(context, prefName).contains(key);
    }

    public static boolean removePreference(Context context, String prefName, String key) {
        return getPreferences(context, prefName).edit().remove(key).commit();
    }

    public static Map<String, ?> getAllPreferences(Context context, String prefName) {
        return getPreferences(context, prefName).getAll();
    }

    public static void clearPreferences(Context context, String prefName) {
        // The commit result is ignored.
        getPreferences(context, prefName).edit().clear().commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        // The default preferences are a separate file from the named ones above.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }

    public static int getIntPreference(Context context, String key, int defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defValue);
    }

    public static boolean putIntPreference(Context context, String key, int value) {
        return PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).commit();
    }
}
