package com.pelvevik.autorunmarket.config;

import com.app.slient.install.ShellCommand;

/**
 * The input-method type code ("0" to "3") of the desk status bar. The device keeps it as the system
 * property persist.lgsys.input_type, written with setprop and read back with getprop.
 */
public class StatusBarTool {
    private static final String LOG_TAG = StatusBarTool.class.getSimpleName();
    private static final String INPUT_TYPE_PROPERTY = "persist.lgsys.input_type";

    public static void setInputType(String type) {
        // type goes into the command line as given, so it must be a single code without spaces.
        // The result is only logged.
        ShellCommand.CommandResult result = ShellCommand.execCommand("setprop " + INPUT_TYPE_PROPERTY + " " + type, true);
        AppLog.log(LOG_TAG, "setInputType type=" + type + " result=" + result.result);
    }

    /**
     * Empty when the device has no value yet.
     */
    public static String getInputType() {
        return ShellCommand.execCommand("getprop " + INPUT_TYPE_PROPERTY, true).output;
    }
}
