/*
 * Keeps queued TaskInfo entries in one preferences file, keyed by task title, each value being the
 * JSON from DownloadTaskInfoFileTool.toJsonString. saveDataInfo writes entries; getDataByKey and
 * getAllData read them back through parseTaskInfo. getAllData also drops entries saved more than
 * two days ago from its result but leaves them in the file. deleteHistory and removeData both
 * remove one key, and clearAllHistory empties the file.
 */
package com.pelvevik.autorunmarket.openplat.tasktool;

import android.content.Context;
import android.text.TextUtils;

import com.app.slient.install.TaskInfo;
import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.autorunmarket.tool.PreferencesUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NewTaskFileTool {
	
	private static final String TAG = "SaveOpenPlatNewTaskToFileTool";
	
	private static String getSaveFileName() {
		return "open_plat_task_in_queue_local_save_file";
	}

    public static void clearAllHistory(Context context) {
    	AppLog.log(TAG, "deleteAllHistory");
        PreferencesUtils.clearPreferences(context, getSaveFileName());
    }

    /**
     * The argument must be the task title used as the key by saveDataInfo.
     */
    public static boolean deleteHistory(Context context, String packName) {
    	AppLog.log(TAG, "deleteHistoryByKey key=" + packName);
        return PreferencesUtils.removePreference(context, getSaveFileName(), packName);
    }

    public static List<TaskInfo> getAllData(Context context) {
    	try {
    		AppLog.log(TAG, "getAllData");
    		Map<String, ?> pMap = PreferencesUtils.getAllPreferences(context, getSaveFileName());
    		List<TaskInfo> pList = new ArrayList<TaskInfo>();
    		for (Map.Entry<String, ?> i : pMap.entrySet()) {
    			// The cast expects every stored value to be a String; anything else throws, and
    			// the catch below turns the whole call into null.
    			String value = (String) i.getValue();
    			if (!TextUtils.isEmpty(value)) {
    				TaskInfo task = DownloadTaskInfoFileTool.parseTaskInfo(value);
    				// Values that fail to parse are left out of the list without being removed.
    				if(task != null){
    					long currentTime = System.currentTimeMillis();
    					// tasks saved more than two days ago are skipped
    					if(currentTime - task.timestamp > 1440 * 60 * 1000 * 2){
    						AppLog.log(TAG, "任务已超过2天，不再处理");
    		    			continue;
    					}
    					AppLog.log(TAG, "任务小于2天，需要处理");
    					pList.add(task);
    				}
    			}
    		}
    		AppLog.log(TAG, "getAllData list.size=" + pList.size());
    		return pList;
		} catch (Exception e) {
			e.printStackTrace();
			// On failure callers get null, not an empty list, so they must check for both.
			return null;
		}
    }

    public static TaskInfo getDataByKey(Context context, String packName) {
    	try {
			AppLog.log(TAG, "getDataByKey key=" + packName);
			// The empty-string default makes a missing key behave like a stored empty value, and
			// both end in null.
			String appData = (String) PreferencesUtils.getPreference(context, getSaveFileName(), packName, "");
			if (!TextUtils.isEmpty(appData)) {
				return DownloadTaskInfoFileTool.parseTaskInfo(appData);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        return null;
    }
    
    public static boolean removeData(Context context, String packageName) {
		return PreferencesUtils.removePreference(context, getSaveFileName(), packageName);
	}

    public static boolean saveDataInfo(Context context, TaskInfo task) {
        AppLog.log(TAG, "saveDataInfo");
        if (task != null) {
        	AppLog.log(TAG, "saveDataInfo taskId=" + task.title);
        	String jsonData = DownloadTaskInfoFileTool.toJsonString(task);
        	AppLog.log(TAG, "saveDataInfo jsonData=" + jsonData);
        	if (jsonData != null) {
        		// Keying by title means a second task with the same title overwrites the first.
        		return PreferencesUtils.putPreference(context, getSaveFileName(), task.title, jsonData);
            } else {
            	AppLog.log(TAG, "saveDataInfo fail, jsonData is null");
                return false;
            }
        } else {
        	AppLog.log(TAG, "saveDataInfo is null");
            return false;
        }
    }
}
