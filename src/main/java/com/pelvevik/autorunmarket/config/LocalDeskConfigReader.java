/*
 * Loads per-device app settings from a local JSON file into AppConfig.appSettings. loadLocalConfig
 * reads the text with readConfigFile and passes it to parseConfig, which builds an AppSettings
 * with feature switches, plugin switches and two counts. The "more" switches and the "market"
 * count are used only when a separate marker file exists in the app's data directory;
 * isLocalConfigPresent checks for it again on each use.
 */
package com.pelvevik.autorunmarket.config;

import android.content.Context;

import com.pelvevik.autorunmarket.bean.AppSettings;
import com.pelvevik.autorunmarket.tool.JsonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONObject;

public class LocalDeskConfigReader {
    /**
     * A relative path, so it is resolved against the process working directory.
     */
    private static final String CONFIG_PATH = "system/local_desk_config.txt";
    private static final String LOG_TAG = "LocalDeskConfigReadTool";

    private static boolean isLocalConfigPresent() {
        File f = new File("/data/data/com.pelvevik.market/local_desk_config.txt");
        // Only a regular file counts; a directory with that name does not.
        return f.exists() && f.isFile();
    }

    /**
     * Synchronized so concurrent loads cannot interleave; a missing or unparsable file sets
     * AppConfig.appSettings to null.
     */
    public static synchronized void loadLocalConfig(Context context) {
        String content = null;
        AppSettings appSettings = null;
        try {
            // readConfigFile returns null instead of throwing, and null content leaves appSettings
            // null.
            content = readConfigFile();
            if (content != null) {
                appSettings = parseConfig(content);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Replaces any earlier settings, even with null.
        AppConfig.appSettings = appSettings;
    }

    public static AppSettings parseConfig(String content) {
        JSONObject json;
        AppSettings appInfo = null;
        try {
            json = new JSONObject(content);
            appInfo = new AppSettings();
            // Feature switches are read only when the marker exists and the JSON has "more";
            // otherwise enabled is false and featureSwitches is left untouched.
            if (isLocalConfigPresent() && json.has("more")) {
                appInfo.enabled = true;
                JSONObject jsonSwitch = json.getJSONObject("more");
                // optInt yields 0 for a missing or non-numeric key, so each listed switch gets an
                // entry, set to 0 when absent.
                appInfo.featureSwitches.put("game_protect", Integer.valueOf(jsonSwitch.optInt("game_protect")));
                appInfo.featureSwitches.put("auto_run", Integer.valueOf(jsonSwitch.optInt("auto_run")));
                appInfo.featureSwitches.put("locate", Integer.valueOf(jsonSwitch.optInt("locate")));
                appInfo.featureSwitches.put("backup", Integer.valueOf(jsonSwitch.optInt("backup")));
                appInfo.featureSwitches.put("camera", Integer.valueOf(jsonSwitch.optInt("camera")));
                appInfo.featureSwitches.put("set_camera", Integer.valueOf(jsonSwitch.optInt("set_camera")));
                appInfo.featureSwitches.put("contact", Integer.valueOf(jsonSwitch.optInt("contact")));
                appInfo.featureSwitches.put("plugin", Integer.valueOf(jsonSwitch.optInt("plugin")));
                appInfo.featureSwitches.put("ftp_down", Integer.valueOf(jsonSwitch.optInt("ftp_down")));
                appInfo.featureSwitches.put("set_root", Integer.valueOf(jsonSwitch.optInt("set_root")));
                appInfo.featureSwitches.put("device_assist", Integer.valueOf(jsonSwitch.optInt("device_assist")));
                appInfo.featureSwitches.put("net_proxy", Integer.valueOf(jsonSwitch.optInt("net_proxy")));
            } else {
                appInfo.enabled = false;
            }
            // Plugin switches do not depend on the marker file.
            if (json.has("setting")) {
                JSONObject jsonPlugin = json.getJSONObject("setting");
                appInfo.pluginSwitches.put("setting", Integer.valueOf(jsonPlugin.optInt("setting")));
                appInfo.pluginSwitches.put("auto_input", Integer.valueOf(jsonPlugin.optInt("auto_input")));
                appInfo.pluginSwitches.put("status_bar", Integer.valueOf(jsonPlugin.optInt("status_bar")));
                appInfo.pluginSwitches.put("watch_device", Integer.valueOf(jsonPlugin.optInt("watch_device")));
                appInfo.pluginSwitches.put("set_input", Integer.valueOf(jsonPlugin.optInt("set_input")));
                appInfo.pluginSwitches.put("set_resolution", Integer.valueOf(jsonPlugin.optInt("set_resolution")));
            }
            appInfo.retryCount = JsonUtils.optInt("upload", json, 0);
            // failCount is taken from "market" only when the marker exists; otherwise it is 0.
            if (isLocalConfigPresent()) {
                appInfo.failCount = JsonUtils.optInt("market", json, 0);
            } else {
                appInfo.failCount = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any JSON error, such as content that is not an object, yields null rather than
            // partly filled settings.
            appInfo = null;
        }
        return appInfo;
    }

    private static String readConfigFile() {
        FileInputStream inputStream = null;
        byte[] buff = new byte[1024];
        StringBuilder builder;
        try {
            File file = new File(CONFIG_PATH);
            if (!file.exists() || !file.isFile() || !file.canRead()) {
                return null;
            }
            int len;
            builder = new StringBuilder();
            inputStream = new FileInputStream(file);
            // Reads in chunks of up to 1024 bytes and appends each decoded chunk until the stream
            // reports end of file.
            while (true) {
                len = inputStream.read(buff, 0, 1024);
                if (len == -1) {
                    break;
                }
                builder.append(new String(buff, 0, len));
            }
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logError(LOG_TAG, e);
            return null;
        } finally {
            // Closes the stream on both the success and the failure path; the early return never
            // opened one.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
