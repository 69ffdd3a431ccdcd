/*
 * Holds desk-control state in process-wide static fields, which other code sets from server data
 * and reads through static getters; for example, the device-info fetch sets the enabled flag.
 * resetDeskControlInfo returns every field to its default: control mode -1, run count 0, allowed
 * true, no message and not shown. Only the float-window command is also kept in shared
 * preferences. Its getter reloads that value from preferences whenever it is given a context.
 */
package com.pelvevik.autorunmarket.config;

import android.content.Context;
import android.text.TextUtils;

import com.pelvevik.autorunmarket.tool.PreferencesUtils;

public class DeskControlConfig {
    private static final String LOG_TAG = DeskControlConfig.class.getSimpleName();
    private static final String SHOW_FLOATWINDOW_CMD_KEY = "show_floatwindow_cmd_from_websocket";
    /**
     * -1 is the value reset uses when no mode is set; isControlModeOn treats only 1 as on.
     */
    private static int controlMode = -1;
    private static int maxRunCount;
    private static boolean allowed = true;
    private static boolean deskControlEnabled;
    private static int showFloatWindowCmd = -1;
    private static boolean canShow;
    private static String disabledMessage;

    public static boolean isAllowed() {
        return allowed;
    }

    @Deprecated
    private static boolean isControlModeOn() {
        // Needs both the enabled flag and mode 1, so right after a reset, when the mode is -1,
        // this is false.
        return isDeskControlEnabled() && controlMode == 1;
    }

    public static int getControlMode() {
        return controlMode;
    }

    public static String getDisabledMessage() {
        // A null or empty message falls back to the built-in text, so callers never receive null.
        if (TextUtils.isEmpty(disabledMessage)) {
            return "已被禁止点击";
        }
        return disabledMessage;
    }

    public static int getMaxRunCount() {
        return maxRunCount;
    }

    public static int getShowFloatWindowCmdFromWebSocket(Context context) {
        AppLog.log(LOG_TAG, "getShowFloatWindowCmdFromWebSocket");
        if (context != null) {
            // With a context, the stored value replaces the cached field, or -1 if nothing was
            // saved. With a null context, the last cached value is returned unchanged.
            showFloatWindowCmd = PreferencesUtils.getIntPreference(context, SHOW_FLOATWINDOW_CMD_KEY, -1);
        }
        return showFloatWindowCmd;
    }

    public static void resetDeskControlInfo() {
        AppLog.log(LOG_TAG, "initDeskControlInfo");
        deskControlEnabled = false;
        controlMode = -1;
        maxRunCount = 0;
        showFloatWindowCmd = -1;
        // After a reset, clicking is allowed again while desk control itself is off.
        allowed = true;
        disabledMessage = null;
        canShow = false;
    }

    public static boolean isEnabled() {
        // Returns the same allowed flag as isAllowed, not deskControlEnabled.
        return allowed;
    }

    public static boolean isDeskControlEnabled() {
        return deskControlEnabled;
    }

    public static boolean isCanShow() {
        return canShow;
    }

    public static void setAllowed(boolean allowed) {
        DeskControlConfig.allowed = allowed;
    }

    public static void setControlMode(int controlMode) {
        DeskControlConfig.controlMode = controlMode;
    }

    public static void setDeskControlEnabled(boolean deskControlEnabled) {
        DeskControlConfig.deskControlEnabled = deskControlEnabled;
    }

    public static void setDisabledMessage(String disabledMessage) {
        DeskControlConfig.disabledMessage = disabledMessage;
    }

    public static void setCanShow(boolean canShow) {
        DeskControlConfig.canShow = canShow;
    }

    public static void setMaxRunCount(int maxRunCount) {
        DeskControlConfig.maxRunCount = maxRunCount;
    }

    public static void saveShowFloatWindowCmdFromWebSocket(Context context, int cmd) {
        try {
            // The cached field is set before the write, so getters without a context see the new
            // command even if the preference write fails or throws.
            DeskControlConfig.showFloatWindowCmd = cmd;
            boolean save = PreferencesUtils.putIntPreference(context, SHOW_FLOATWINDOW_CMD_KEY, cmd);
            AppLog.log(LOG_TAG, "save showFloatWindowCmdFromWebSocket result=" + save);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
