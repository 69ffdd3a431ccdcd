/*
 * Records, for each app package name, the raw extra JSON of a DownloadTask's openTaskInfo in a
 * preferences file, so it can be listed, looked up, reported and removed. saveDataInfo writes only
 * when both openTaskInfo and its extra are present. getAllData and getDataByKey return the stored
 * text unparsed inside KeyValue pairs, while getReportAppData parses each value into a JSONArray.
 * deleteHistory and removeData both remove one package entry, and clearAllHistory wipes the file.
 */
package com.pelvevik.autorunmarket.openplat.tasktool;

import android.content.Context;
import android.text.TextUtils;

import com.download.manager.DownloadTask;
import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.autorunmarket.tool.PreferencesUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenPlatInstallApkFileTool {

	private static final String APP_PACK_KEY = "app_pack";
	private static final String APP_DATA_KEY = "app_data";
	private static final String TAG = "OpenPlatInstallApkFileTool";

	/**
	 * Pairs a stored package name with its stored JSON text, which is never parsed here.
	 */
	static class KeyValue {
		public String key;// app package name
		public String value;// app data

		public KeyValue(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}

	private static String getSaveFileName() {
		return "open_platform_install_apk_save_file";
	}

	public static void clearAllHistory(Context context) {
		AppLog.log(TAG, "deleteAllHistory");
		PreferencesUtils.clearPreferences(context, getSaveFileName());
	}

	public static boolean deleteHistory(Context context, String gamePack) {
		AppLog.log(TAG, "deleteHistoryByKey gamepack=" + gamePack);
		return PreferencesUtils.removePreference(context, getSaveFileName(), gamePack);
	}

	public static List<KeyValue> getAllData(Context context) {
		try {
			AppLog.log(TAG, "getAllData");
			Map<String, ?> pMap = PreferencesUtils.getAllPreferences(context, getSaveFileName());
			List<KeyValue> pList = new ArrayList<KeyValue>();
			for (Map.Entry<String, ?> i : pMap.entrySet()) {
				String packName = i.getKey();
				// Empty values are skipped; a value that is not a String throws, and the caught
				// exception makes the method return null.
				String appData = (String) i.getValue();
				if (!TextUtils.isEmpty(appData)) {
					pList.add(new KeyValue(packName, appData));
				}
			}
			AppLog.log(TAG, "getAllData list.size=" + pList.size());
			return pList;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static KeyValue getDataByKey(Context context, String gamePack) {
		try {
			AppLog.log(TAG, "getDataByKey gamepack=" + gamePack);
			// A missing package reads as the empty default and yields null, the same as a failed
			// read.
			String appData = (String) PreferencesUtils.getPreference(context, getSaveFileName(), gamePack, "");
			if (!TextUtils.isEmpty(appData)) {
				return new KeyValue(gamePack, appData);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds the report directly from the stored extra objects, in map iteration order, with no
	 * package names attached.
	 */
	public static JSONArray getReportAppData(Context context) {
		JSONArray reportAppDataArray = new JSONArray();
		JSONObject pJson = null;
		try {
			AppLog.log(TAG, "getReportAppData");
			Map<String, ?> pMap = PreferencesUtils.getAllPreferences(context, getSaveFileName());
			List<KeyValue> pList = new ArrayList<KeyValue>();
			for (Map.Entry<String, ?> i : pMap.entrySet()) {
				String appData = (String) i.getValue();
				if (!TextUtils.isEmpty(appData)) {
					// A single value that is not valid JSON aborts the report, and the method
					// returns null instead of a partial array.
					pJson = new JSONObject(appData);
					reportAppDataArray.put(pJson);
				}
			}
			AppLog.log(TAG, "getReportAppData jsonArray.size=" + reportAppDataArray.length());
			return reportAppDataArray;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static boolean removeData(Context context, String packageName) {
		return PreferencesUtils.removePreference(context, getSaveFileName(), packageName);
	}

	public static boolean saveDataInfo(Context context, DownloadTask task) {
		AppLog.log(TAG, "saveDataInfo");
		if (task != null) {
			AppLog.log(TAG, "saveDataInfo 1111 pack=" + task.packageName);
			if(task.openTaskInfo != null && task.openTaskInfo.extra != null){
				// The package name is the key, so a later task for the same package replaces the
				// earlier data.
				return PreferencesUtils.putPreference(context, getSaveFileName(), task.packageName,
						task.openTaskInfo.extra.toString());
			}else{
				AppLog.log(TAG, "saveDataInfo fail, taskJsonData is null");
			}
		} else {
			AppLog.log(TAG, "saveDataInfo is null");
		}
		return false;
	}
}
