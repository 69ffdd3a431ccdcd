package com.app.slient.install;

import com.pelvevik.autorunmarket.config.AppLog;

import org.json.JSONObject;

/**
 * The desk control channel. Nothing in the app opens the socket; only its messages are kept
 * (SendMessageFileTool).
 */
public class WebSocketManager {

    /**
     * One channel message, kept as the JSON it was read from.
     */
    public static class Message {
        private final JSONObject json;

        private Message(JSONObject json) {
            this.json = json;
        }

        public static Message fromJson(String tag, JSONObject json) {
            if (json == null) {
                AppLog.log(tag, "Message2 fromJson json is null");
                return null;
            }
            return new Message(json);
        }

        public String toJsonString() {
            return json.toString();
        }
    }
}
