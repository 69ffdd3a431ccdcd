/*
 * Base activity for the desk screen that prepares app-wide services when it is created: it starts
 * the stats reporter, initializes AppConfig and the shared download manager, and then starts the
 * install service. Subclasses implement onDeskReady, which is called only when a device-id read
 * reports success.
 */
package com.pelvevik.autorunmarket;

import android.os.Bundle;

import com.app.slient.install.InstallManagerAndTaskService;
import com.download.manager.DownloadTask;
import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.autorunmarket.config.DeviceIdReader;
import com.lgshouyou.analysis.DeviceInfo;
import com.lgshouyou.analysis.StatReporter;

public abstract class HuangDeskInitActivity extends BaseActivity implements DeviceIdReader.DeviceIdCallback {
    
    private final String TAG = HuangDeskInitActivity.class.getSimpleName();
    
    /**
     * Guards against starting a second task-scan thread while one is running; the finally block
     * clears it even if the scan throws.
     */
    private boolean autoStartRunning = false;
    
    private void startAutoDownloadAndInstall() {
        
        if (!autoStartRunning) {
            autoStartRunning = true;
            new Thread(new Runnable() {
                
                @Override
                public void run() {
                    try {
                        AppLog.log(TAG, "autoStartDownloadAndInstall");
                        // Waits five seconds before asking the download manager for completed
                        // tasks of each of the four task types.
                        Thread.sleep(5000);
                        AppConfig.getDownloadManager().getCompletedTasks(
                                DownloadTask.TaskType.GAME_TYPE, false);
                        AppConfig.getDownloadManager().getCompletedTasks(
                                DownloadTask.TaskType.UPLOAD_TYPE, false);
                        AppConfig.getDownloadManager().getCompletedTasks(
                                DownloadTask.TaskType.OPEN_PLATFORM, false);
                        AppConfig.getDownloadManager().getCompletedTasks(
                                DownloadTask.TaskType.UPLOAD_TYPE_ONLY_DOWNLOAD, false);
                        AppLog.log(TAG, "autoStartDownloadAndInstall end");
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        autoStartRunning = false;
                    }
                }
            }).start();
        }
    }
    
    private void startInstallService() {
        try {
            InstallManagerAndTaskService.startService2(getApplicationContext(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void stopInstallService() {
        try {
            InstallManagerAndTaskService.stopSelfService(getApplicationContext());
            InstallManagerAndTaskService.stopAllTasks();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDeviceIdRead(String deviceId, boolean success) {
        if (success) {
            onDeskReady();
        }
    }
    
    public abstract void onDeskReady();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.log(TAG, "desk onCreate");
        try { // 初始化统计插件
			DeviceInfo.initContext(getApplicationContext());
            StatReporter.getInstance().onAction("run","1");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // AppConfig is initialized before the download manager is obtained, and both happen before
        // the install service starts.
        AppConfig.initApp(getApplicationContext());
        AppConfig.obtainDownloadManager(getApplicationContext());
        AppConfig.isFeatureOff();
        startInstallService();
    }

    @Override
    protected void onDestroy() {
        try {
            AppLog.log(TAG, "desk onDestroy");
            System.gc();
            AppLog.log(TAG, "desk onDestroy");
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        AppLog.log(TAG, "onPause");
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        AppLog.log(TAG, "onResume");
    }
    
}
