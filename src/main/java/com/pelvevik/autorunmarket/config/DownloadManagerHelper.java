package com.pelvevik.autorunmarket.config;

import android.app.Activity;
import android.content.Context;

import com.app.slient.install.AppManager;
import com.app.slient.install.InstallGameStore;
import com.download.manager.DownloadManager2;
import com.download.manager.DownloadTask;
import com.pelvevik.autorunmarket.bean.MarketApp;

/**
 * Adds a market app as a game download from outside the market lists, within the install limit.
 */
public class DownloadManagerHelper {
    private static final String TAG = DownloadManagerHelper.class.getSimpleName();

    private static final DownloadManagerHelper INSTANCE = new DownloadManagerHelper();

    public interface DownloadCallback {
        /** The install limit (AppManager.MAX_INSTALL_NUM) is reached; nothing was added. */
        void onLimitReached();

        void onFailed();

        void onAdded(DownloadTask task);

        /** The app already has a download task, which is handed back. */
        void onExists(DownloadTask task);
    }

    public static DownloadManagerHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Adds the app's download keyed "pack_"+id; the file gets a generated name with fileName's
     * extension. autoInstall asks for the install as soon as the download is done.
     */
    public void addGameTaskFromList(Activity activity, MarketApp app, String fileName, DownloadCallback callback,
            boolean autoInstall) {
        try {
            Context context = activity.getApplicationContext();
            DownloadManager2 dm = AppConfig.getDownloadManager();
            String key = app.getPackageKey();
            // This is checked before the limit, so an app that already has a task gets onExists
            // even at the limit.
            DownloadTask task = MarketApp.findDownloadTask(context, key);
            if (task != null) {
                AppLog.log(TAG, "task exists key=" + key);
                callback.onExists(task);
                return;
            }
            // Adding stops once the count reaches MAX_INSTALL_NUM, not only when it goes above it.
            int installNum = InstallGameStore.getInstallGameNum(context, 0);
            if (installNum >= AppManager.MAX_INSTALL_NUM) {
                AppLog.log(TAG, "installNum=" + installNum + " , max_install_num=" + AppManager.MAX_INSTALL_NUM);
                callback.onLimitReached();
                return;
            }
            task = dm.addTaskWithProxy(app.name, key, app.iconUrl, app.downloadUrl, app.size,
                    DownloadTask.TaskType.GAME_TYPE, fileName, null, null);
            if (task == null) {
                AppLog.log(TAG, "add task fail key=" + key);
                callback.onFailed();
                return;
            }
            task.autoInstallRequested = autoInstall;
            task.scheduleUpdateNow();
            callback.onAdded(task);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailed();
        }
    }
}
