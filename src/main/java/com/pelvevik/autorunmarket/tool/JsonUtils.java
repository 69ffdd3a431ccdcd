package com.pelvevik.autorunmarket.tool;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON getters taking the key first. A missing key gives null, "" or the default, as
 * JSONObject's opt methods do.
 */
public class JsonUtils {

    public static String getString(String key, JSONObject obj) {
        // A missing key gives "". obj must not be null in any of these methods.
        return obj.optString(key);
    }

    public static String optString(String key, JSONObject obj, String defValue) {
        return obj.optString(key, defValue);
    }

    public static int optInt(String key, JSONObject obj, int defValue) {
        return obj.optInt(key, defValue);
    }

    public static long getLong(String key, JSONObject obj) {
        // A missing or non-numeric key gives 0.
        return obj.optLong(key);
    }

    public static JSONObject getJSONObject(String key, JSONObject obj) {
        // Null when the key is missing or holds something other than an object or array
        // respectively.
        return obj.optJSONObject(key);
    }

    public static JSONArray getJsonArray(String key, JSONObject obj) {
        return obj.optJSONArray(key);
    }
}
