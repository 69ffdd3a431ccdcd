/*
 * Messages are stored as the JSON from Message.toJsonString in one preferences file, keyed by a
 * saveMsgId that the caller supplies, and are rebuilt with Message.fromJson. getAllData wraps each
 * rebuilt message with its key in a SendMessageRecord, so callers can pass that key to
 * deleteHistory or removeData. getDataByKey returns a single message. clearAllHistory drops every
 * stored message.
 */
package com.pelvevik.autorunmarket.openplat.tasktool;

import android.content.Context;
import android.text.TextUtils;

import com.app.slient.install.WebSocketManager;
import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.autorunmarket.tool.PreferencesUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Persists outgoing WebSocketManager.Message objects under a caller-chosen id so they can be
 * listed and read back later.
 */
public class SendMessageFileTool {
	
	private static final String TAG = "SaveOpenPlatSendMessageToFileTool";
	
	private static String getSaveFileName() {
		return "open_plat_send_msg_local_save_file";
	}

    public static void clearAllHistory(Context context) {
    	AppLog.log(TAG, "deleteAllHistory");
        PreferencesUtils.clearPreferences(context, getSaveFileName());
    }

    public static boolean deleteHistory(Context context, String saveMsgId) {
    	AppLog.log(TAG, "deleteHistoryByKey key=" + saveMsgId);
        return PreferencesUtils.removePreference(context, getSaveFileName(), saveMsgId);
    }

    public static List<SendMessageRecord> getAllData(Context context) {
    	try {
    		AppLog.log(TAG, "getAllData");
    		Map<String, ?> pMap = PreferencesUtils.getAllPreferences(context, getSaveFileName());
    		List<SendMessageRecord> pList = new ArrayList<SendMessageRecord>();
    		// The list follows the map's iteration order; nothing here sorts by save time.
    		for (Map.Entry<String, ?> i : pMap.entrySet()) {
    			String value = (String) i.getValue();
    			if (!TextUtils.isEmpty(value)) {
    				// One malformed value throws, and the catch makes the whole call return null
    				// rather than the messages read so far.
    				JSONObject pJson = new JSONObject(value);
    				SendMessageRecord record = new SendMessageRecord();
    				record.key = i.getKey();
    				record.message = WebSocketManager.Message.fromJson(TAG, pJson);
    				pList.add(record);
    			}
    		}
    		AppLog.log(TAG, "getAllData list.size=" + pList.size());
    		return pList;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
    }

    public static WebSocketManager.Message getDataByKey(Context context, String saveMsgId) {
    	try {
			AppLog.log(TAG, "getDataByKey key=" + saveMsgId);
			String appData = (String) PreferencesUtils.getPreference(context, getSaveFileName(), saveMsgId, "");
			if (!TextUtils.isEmpty(appData)) {
				// A parse failure is logged by the catch and returns null, just like a missing id.
				return WebSocketManager.Message.fromJson(TAG, new JSONObject(appData));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        return null;
    }
    
    /**
     * The argument is matched against the saveMsgId keys written by saveDataInfo, so this acts
     * like deleteHistory without the log line.
     */
    public static boolean removeData(Context context, String packageName) {
		return PreferencesUtils.removePreference(context, getSaveFileName(), packageName);
	}

    public static boolean saveDataInfo(Context context, String saveMsgId, WebSocketManager.Message message) {
        AppLog.log(TAG, "saveDataInfo");
        if (message != null) {
        	// The id comes from the caller and is not generated or checked here, so reusing an id
        	// overwrites the earlier message.
        	AppLog.log(TAG, String.format("create unique saveMsgId=%s", saveMsgId));
        	String jsonData = message.toJsonString();
        	AppLog.log(TAG, "saveDataInfo jsonData=" + jsonData);
        	if (jsonData != null) {
        		return PreferencesUtils.putPreference(context, getSaveFileName(), saveMsgId, jsonData);
            } else {
            	AppLog.log(TAG, "saveDataInfo fail, jsonData is null");
                return false;
            }
        } else {
        	AppLog.log(TAG, "saveDataInfo is null");
            return false;
        }
    }
    
    /**
     * The key is kept beside the message so a record from getAllData can later be deleted by its
     * id.
     */
    public static class SendMessageRecord{
    	public WebSocketManager.Message message;
    	public String key;
    }
}
