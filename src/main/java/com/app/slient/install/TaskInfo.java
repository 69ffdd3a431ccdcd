package com.app.slient.install;

import org.json.JSONObject;

/**
 * An open-platform task as the openplat task stores keep it.
 */
public class TaskInfo {

    /**
     * The server a task came from, stored by its port number.
     */
    public enum ServerType {
        DESK(1),
        OPEN_PLATFORM(2);

        private final int port;

        ServerType(int port) {
            this.port = port;
        }

        public int getPort() {
            return port;
        }

        /** null for an unknown port */
        public static ServerType fromPort(int port) {
            for (ServerType type : values()) {
                if (type.port == port) {
                    return type;
                }
            }
            return null;
        }
    }

    public String title;
    public String packageName;
    public JSONObject extra;
    public long timestamp;
    public ServerType serverType;

    public TaskInfo(ServerType serverType) {
        this.serverType = serverType;
    }
}
