/*
 * Answers broadcasts by starting the install service. onReceive does not filter by action, so
 * every delivered broadcast calls startInstallService, which passes fromBoot false and
 * startSettings true to InstallManagerAndTaskService.startServiceSelf. It then calls
 * dispatchStartup, which does nothing. A camera action is only logged. isServiceRunning is a
 * separate static check that looks for a running service by its class name.
 */
package com.pelvevik.autorunmarket.floatwindow;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.app.slient.install.InstallManagerAndTaskService;
import com.pelvevik.autorunmarket.config.AppLog;

import java.util.ArrayList;

public class AutoStartReceiver extends BroadcastReceiver {
    private static final String TAG = AutoStartReceiver.class.getSimpleName();

    public static boolean isServiceRunning(Context context, String className) {
        boolean isRunning = false;

        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for every running service, so the scan is not cut short by a
            // result limit.
            ArrayList<ActivityManager.RunningServiceInfo> serviceList = (ArrayList<ActivityManager.RunningServiceInfo>) activityManager.getRunningServices(Integer.MAX_VALUE);
            int i;

            for (i = 0; i < serviceList.size(); i++) {
                // The class name from the service component is fully qualified, so the caller must
                // pass the full name; a short name never matches.
                if (serviceList.get(i).service.getClassName().equals(className)) {
                    isRunning = true;
                    AppLog.info(TAG, className + "服务已经在运行");
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing system service, leaves isRunning false, so an error
            // reads as "not running".
            e.printStackTrace();
        }

        return isRunning;
    }

    public static void startInstallService(String TAG, Context context) {
        boolean fromBoot = false;
        boolean startSettings = true;

        InstallManagerAndTaskService.startServiceSelf(context, fromBoot, startSettings);
    }

    public static void dispatchStartup(String TAG, Context context) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.info(TAG, "autostart action = " + intent.getAction());

        // The install service is started before the action is checked, so the camera branch below
        // runs after it.
        startInstallService(TAG, context);
        dispatchStartup(TAG, context);

        if ("com.pelvevik.desk.launcher.camera_service".equals(intent.getAction())) {
            AppLog.info(TAG, "camera action");
            intent.getIntExtra("cmd", 0);
        }
    }
}
