package com.download.manager;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.app.slient.install.InstallManagerAndTaskService;
import com.app.slient.install.TaskInfo;
import com.pelvevik.autorunmarket.bean.MarketApp;
import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.autorunmarket.tool.AppUtils;

import java.io.File;
import java.util.Locale;

/**
 * One download task: a row of game_download plus the live progress of its provider download.
 * While the task is pending or running, its update runnable polls the provider on the update
 * thread of DownloadManager2, reports the download id to the progress handler and the result
 * handler, and writes every state change back through updateStatus. A finished APK whose install
 * was asked for is handed to the install service.
 */
public class DownloadTask {

    private static final String TAG = DownloadTask.class.getSimpleName();

    /** 轮询下载进度的间隔 */
    private static final long UPDATE_INTERVAL = 500;

    private static final int MSG_UPDATE = 1;

    /**
     * Task kinds. The code is what is stored in taskType and in the download_type column.
     */
    public enum TaskType {
        ALL_TYPE(-1),
        GAME_TYPE(1),
        UPLOAD_TYPE(2),
        UPLOAD_TYPE_ONLY_DOWNLOAD(3),
        VIDEO_TYPE(4),
        VIDEO_TYPE_SHARE(5),
        OPEN_PLATFORM(6),
        USER_TYPE(7),
        APP_UPGRADE(8);

        private final int code;

        TaskType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public long downloadId;
    public long taskId;
    public long downloadedSize;
    public String packId;
    public String packageName;
    public String gameName;
    public String taskName;
    public String fileTag;
    public String filePath;
    /** 总大小(字节) */
    public String totalSize;
    public String progressText;
    public int state;
    public int taskType;
    public boolean autoInstallRequested;
    public TaskInfo openTaskInfo;
    /** 安装失败原因 */
    public String installFailCode = "";

    private Context context;
    private volatile Handler resultHandler;
    private volatile Runnable updateRunnable;
    private volatile boolean installRequested = false;
    private volatile boolean installing = false;
    private volatile boolean installed = false;
    private volatile boolean installFailed = false;
    private volatile boolean taskAborted = false;

    public DownloadTask(Context context) {
        this.context = context;
    }

    public static boolean isCompletedState(int state) {
        return state == DownloadManager.STATUS_SUCCESSFUL;
    }

    public static boolean isActiveState(int state) {
        return state == DownloadManager.STATUS_PENDING || state == DownloadManager.STATUS_RUNNING;
    }

    public static void deleteFile(String path) {
        try {
            if (!TextUtils.isEmpty(path)) {
                File file = new File(path);
                if (file.exists()) {
                    AppLog.log(TAG, "deleteFile path=" + path + " ,result=" + file.delete());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Polls the provider at once, then every UPDATE_INTERVAL ms while the task is pending or
     * running. A new call replaces the pending poll.
     */
    public synchronized void scheduleUpdateNow() {
        Handler handler = DownloadManager2.getUpdateHandler();
        if (handler == null) {
            AppLog.log(TAG, "scheduleUpdateNow no update handler downid=" + downloadId);
            return;
        }
        if (updateRunnable != null) {
            handler.removeMessages(MSG_UPDATE, updateRunnable);
        }
        updateRunnable = new UpdateRunnable();
        handler.sendMessage(handler.obtainMessage(MSG_UPDATE, updateRunnable));
    }

    public synchronized void stopUpdate() {
        Handler handler = DownloadManager2.getUpdateHandler();
        if (handler != null && updateRunnable != null) {
            handler.removeMessages(MSG_UPDATE, updateRunnable);
        }
        updateRunnable = null;
    }

    public boolean isUpdateScheduled() {
        return updateRunnable != null;
    }

    public void setResultHandler(Handler handler) {
        this.resultHandler = handler;
    }

    private class UpdateRunnable implements Runnable {
        @Override
        public void run() {
            if (updateRunnable != this) {
                return;
            }
            int status = queryProgress();
            synchronized (DownloadTask.this) {
                if (updateRunnable != this) {
                    return;
                }
                Handler handler = DownloadManager2.getUpdateHandler();
                if (isActiveState(status) && handler != null) {
                    handler.sendMessageDelayed(handler.obtainMessage(MSG_UPDATE, this), UPDATE_INTERVAL);
                } else {
                    updateRunnable = null;
                }
            }
        }
    }

    /**
     * Reads the provider row into the task and returns its status, 0 when the row is gone.
     */
    private int queryProgress() {
        int status = 0;
        DownloadManager2 manager = DownloadManager2.getInstance();
        if (manager == null) {
            return status;
        }
        try {
            long[] progress = manager.queryTaskProgress(downloadId);
            status = (int) progress[2];
            if (status != 0) {
                downloadedSize = progress[0];
                if (progress[1] > 0) {
                    totalSize = String.valueOf(progress[1]);
                }
                progressText = DownloadManager2.formatPercent(progress[0], progress[1]);
                if (status != state) {
                    AppLog.log(TAG, "downid=" + downloadId + " state " + state + " -> " + status);
                    state = status;
                    final DownloadManager2 owner = manager;
                    final int changed = status;
                    // The status listeners redraw their screens, so the change is told on the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            owner.updateStatus(downloadId, changed);
                        }
                    });
                    if (status == DownloadManager.STATUS_FAILED) {
                        manager.showFailToast(manager.getErrorReason(downloadId), downloadId);
                    }
                }
                if (isCompletedState(status) && isApk() && (autoInstallRequested || installRequested)
                        && !installed && !installFailed) {
                    handToInstaller();
                }
            }
        } catch (Exception e) {
            AppLog.logException(TAG, e);
        }
        sendProgress();
        return status;
    }

    private void sendProgress() {
        Handler progressHandler = DownloadManager2.getProgressHandler();
        if (progressHandler != null) {
            progressHandler.obtainMessage(MSG_UPDATE, Long.valueOf(downloadId)).sendToTarget();
        }
        Handler handler = resultHandler;
        if (handler != null) {
            handler.obtainMessage(MSG_UPDATE, Long.valueOf(downloadId)).sendToTarget();
        }
    }

    private synchronized void handToInstaller() {
        if (installing || installed) {
            return;
        }
        Context ctx = getContext();
        if (ctx == null) {
            AppLog.log(TAG, "handToInstaller no context downid=" + downloadId);
            return;
        }
        installing = true;
        InstallManagerAndTaskService.installTask(ctx, this);
    }

    /**
     * Asks for a silent install. A finished APK goes to the install service now, an unfinished
     * one when the update sees it finish.
     */
    public void startSilentInstall(boolean skipIfInstalled) {
        if (skipIfInstalled && isInstalled()) {
            AppLog.log(TAG, "startSilentInstall already installed pack=" + packageName);
            return;
        }
        installRequested = true;
        if (isCompletedState(state) && isApk()) {
            handToInstaller();
        }
    }

    /**
     * Called by the install service when its install of this task ends.
     */
    public void onInstallFinished(boolean success, boolean aborted, String failCode) {
        installing = false;
        installed = success;
        installFailed = !success;
        taskAborted = aborted;
        installFailCode = success ? "" : failCode;
        if (success) {
            installRequested = false;
            autoInstallRequested = false;
        }
        sendProgress();
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
        installing = false;
        installFailed = false;
        taskAborted = false;
        installFailCode = "";
    }

    /**
     * True once the install service installed it, or when its package is on the device.
     */
    public boolean isInstalled() {
        if (installed) {
            return true;
        }
        Context ctx = getContext();
        return ctx != null && isApk() && !TextUtils.isEmpty(packageName)
                && AppUtils.isAppInstalled(ctx, packageName);
    }

    public boolean isInstalling() {
        return installing;
    }

    /**
     * Busy while an install asked for is queued or running.
     */
    public boolean isBusy() {
        return installing || ((installRequested || autoInstallRequested) && !installed && !installFailed);
    }

    /**
     * An app can be opened once no install of it is going on.
     */
    public boolean isSupported() {
        return !installing;
    }

    public boolean isInstallFailed() {
        return installFailed;
    }

    /** 安装因存储空间不足而中止 */
    public boolean isTaskAborted() {
        return taskAborted;
    }

    public boolean isDownloadFailed() {
        return state == DownloadManager.STATUS_FAILED;
    }

    public boolean isDownloadSucc() {
        return state == DownloadManager.STATUS_SUCCESSFUL;
    }

    public boolean isFileExists() {
        return !TextUtils.isEmpty(filePath) && new File(filePath).exists();
    }

    public boolean isApk() {
        return filePath != null && filePath.toLowerCase(Locale.US).endsWith(".apk");
    }

    /**
     * 0..100, truncated like DownloadManager2.formatPercent.
     */
    public int getProgressPercent() {
        long total = 0;
        try {
            if (!TextUtils.isEmpty(totalSize)) {
                total = Long.parseLong(totalSize);
            }
        } catch (NumberFormatException e) {
            total = 0;
        }
        if (downloadedSize <= 0 || total <= 0) {
            return 0;
        }
        if (downloadedSize >= total) {
            return 100;
        }
        return (int) (downloadedSize * 100 / total);
    }

    /**
     * The game id: packId without the "pack_" prefix of MarketApp.buildKey.
     */
    public String getPackName() {
        if (packId != null && packId.startsWith(MarketApp.PACK_PREFIX)) {
            return packId.substring(MarketApp.PACK_PREFIX.length());
        }
        return packId;
    }

    /**
     * Opens the system installer for the downloaded APK.
     */
    public void openInstallFile(Context context) {
        AppLog.log(TAG, "openInstallFile path=" + filePath);
        if (isFileExists()) {
            AppUtils.installApk(context, filePath);
        }
    }

    public void deleteFileByAppUpdate() {
        deleteFile(filePath);
    }

    private Context getContext() {
        return context != null ? context : DownloadManager2.getContext();
    }
}
