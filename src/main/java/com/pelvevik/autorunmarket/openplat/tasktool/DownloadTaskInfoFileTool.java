/*
 * Persists one TaskInfo per task id as a JSON string through SerializableCache, one cache entry
 * per id named by getSaveFileName. saveTaskInfo serializes with toJsonString, which stamps the
 * current time, and loadTaskInfo reads the string back and rebuilds the task with parseTaskInfo.
 * NewTaskFileTool reuses toJsonString and parseTaskInfo, so the k1 to k5 keys form a format shared
 * by both stores.
 */
package com.pelvevik.autorunmarket.openplat.tasktool;

import android.content.Context;
import android.text.TextUtils;

import com.app.slient.install.TaskInfo;
import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.autorunmarket.tool.SerializableCache;

import org.json.JSONObject;

public class DownloadTaskInfoFileTool {
	
	private static final String TAG = "SaveOpenPlatDownloadTaskInfoToFileTool";
	/**
	 * Key k1 holds the task's title, which NewTaskFileTool also uses as its preference key.
	 */
	private static final String KEY_TASK_ID = "k1";
	private static final String KEY_PACKAGE_NAME = "k2";
	private static final String KEY_TASK_TYPE = "k3";
	private static final String KEY_TASK_INFO = "k4";
	private static final String KEY_TIMESTAMP = "k5";
	
	private static String getSaveFileName(long taskId) {
		return "open_plat_download_task_info_local_save_file_" + taskId;
	}
	
	public static TaskInfo loadTaskInfo(Context context, long taskId){
		String cachePath = getSaveFileName(taskId);
		// The cast expects the cached object to be the String written by saveTaskInfo; an absent
		// or empty entry gives null.
		String result = (String) SerializableCache.readObject(context, cachePath);
		if (!TextUtils.isEmpty(result)) {
			return parseTaskInfo(result);
		}
		return null;
	}
	
	protected static TaskInfo parseTaskInfo(String result){
		TaskInfo task = null;
		if (result != null) {
			JSONObject rootJSON;
			try {
				rootJSON = new JSONObject(result);
				// The server type is stored as its port number and mapped back with fromPort, so
				// the two must stay in step.
				TaskInfo.ServerType serverType = TaskInfo.ServerType.fromPort(rootJSON.getInt(KEY_TASK_TYPE));
				task = new TaskInfo(serverType);
				task.title = rootJSON.getString(KEY_TASK_ID);
				task.packageName = rootJSON.getString(KEY_PACKAGE_NAME);
				task.extra = rootJSON.getJSONObject(KEY_TASK_INFO);
				task.timestamp = rootJSON.getLong(KEY_TIMESTAMP);
			} catch (Exception e) {
				AppLog.log(TAG, "praseToJsonString exception");
				e.printStackTrace();
				return null;
			}
		}
		return task;
	}
	
	protected static String toJsonString(TaskInfo task){
		try {
			JSONObject rootJSON = new JSONObject();
			rootJSON.put(KEY_TASK_ID, task.title);
			rootJSON.put(KEY_PACKAGE_NAME, task.packageName);
			rootJSON.put(KEY_TASK_TYPE, task.serverType.getPort());
			rootJSON.put(KEY_TASK_INFO, task.extra);
			// The stored timestamp is the save time, not the task's own, so every re-save restarts
			// the two-day age check in NewTaskFileTool.getAllData.
			rootJSON.put(KEY_TIMESTAMP, System.currentTimeMillis());
			return rootJSON.toString();
		} catch (Exception e) {
			AppLog.log(TAG, "praseToJsonString exception");
			e.printStackTrace();
			return null;
		}
	}
	
	public static boolean deleteTaskInfo(Context context, long taskId) {
		String cachePath = getSaveFileName(taskId);
		return SerializableCache.delete(context, cachePath);
	}
	
	/**
	 * Each task id gets its own cache entry, so saving again under the same id replaces the
	 * earlier data.
	 */
	public static boolean saveTaskInfo(Context context, long taskId, TaskInfo task) {
		if (task != null) {
			AppLog.log(TAG, "saveOpenDownloadTaskInfo");
			String data = toJsonString(task);
			AppLog.log(TAG, "data=" + data);
			return SerializableCache.saveObject(context, data, getSaveFileName(taskId));
		} else {
			AppLog.log(TAG, "saveOpenDownloadTaskInfo task is null");
		}
		return false;
	}
	
}
