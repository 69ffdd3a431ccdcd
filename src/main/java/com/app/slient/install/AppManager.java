package com.app.slient.install;

import android.content.Context;
import android.text.TextUtils;

import com.pelvevik.autorunmarket.config.AppLog;

import de.greenrobot.event.EventBus;
import event.DeleteEvent;

/**
 * Silent uninstall, and the install limit the server sets (app_max).
 */
public class AppManager {

    private static final String TAG = "AppManager";

    /** 最多可安装的应用个数 */
    public static int MAX_INSTALL_NUM = 20;

    private static final AppManager INSTANCE = new AppManager();

    public static AppManager getInstance() {
        return INSTANCE;
    }

    public static void setMaxInstallNum(int maxInstallNum) {
        AppLog.log(TAG, "setMaxInstallNum " + maxInstallNum);
        MAX_INSTALL_NUM = maxInstallNum;
    }

    /**
     * Runs "pm uninstall" as root on a worker thread; true when it was started. A successful
     * uninstall drops the install records and posts a DeleteEvent.
     */
    public boolean uninstallSilentAsync(final Context context, final String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            AppLog.log(TAG, "uninstallSilentAsync param is null");
            return false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                ShellCommand.CommandResult ret = ShellCommand.execCommand("pm uninstall " + packageName, true);
                boolean success = ret.result == 0 && ret.output.contains("Success");
                AppLog.log(TAG, "uninstall pack=" + packageName + " ,success=" + success + " ,output=" + ret.output + ret.error);
                if (success) {
                    InstallGameStore.removeInstallGame(context, packageName);
                    InstalledFinishRecordTool.removeInstalled(context, packageName);
                    EventBus.getDefault().post(new DeleteEvent(packageName));
                }
            }
        }).start();
        return true;
    }
}
