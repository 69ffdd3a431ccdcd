package com.app.slient.install;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.download.manager.DownloadTask;
import com.pelvevik.autorunmarket.config.AppLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;
import event.InstallEvent;

/**
 * Installs the finished APK tasks handed to it, one at a time, silently as root
 * ("pm install -r"), records them and posts an InstallEvent. Screens bind it in the same process.
 */
public class InstallManagerAndTaskService extends Service {

    private static final String TAG = InstallManagerAndTaskService.class.getSimpleName();

    private static final String EXTRA_FROM_BOOT = "from_boot";
    private static final String EXTRA_START_SETTINGS = "start_settings";

    /** 安装队列 */
    private static final ThreadPoolExecutor installExecutor = new ThreadPoolExecutor(1, 1, 0L,
            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

    /** Tasks waiting in the queue, not yet installing. */
    private static final List<DownloadTask> queuedTasks = new ArrayList<DownloadTask>();

    private static volatile InstallManagerAndTaskService runningService;

    private final LocalBinder binder = new LocalBinder();

    private volatile StateListener stateListener;

    public interface StateListener {
        void onStateChanged();
    }

    public class LocalBinder extends Binder {
        public InstallManagerAndTaskService getService() {
            return InstallManagerAndTaskService.this;
        }
    }

    public static void startService2(Context context, boolean startSettings) {
        startServiceSelf(context, false, startSettings);
    }

    public static void startServiceSelf(Context context, boolean fromBoot, boolean startSettings) {
        AppLog.log(TAG, "startServiceSelf fromBoot=" + fromBoot + " ,startSettings=" + startSettings);
        Intent intent = new Intent(context, InstallManagerAndTaskService.class);
        intent.putExtra(EXTRA_FROM_BOOT, fromBoot);
        intent.putExtra(EXTRA_START_SETTINGS, startSettings);
        context.startService(intent);
    }

    public static void stopSelfService(Context context) {
        AppLog.log(TAG, "stopSelfService");
        context.stopService(new Intent(context, InstallManagerAndTaskService.class));
    }

    /**
     * Drops the installs still waiting in the queue; the one running goes on.
     */
    public static void stopAllTasks() {
        AppLog.log(TAG, "stopAllTasks");
        synchronized (queuedTasks) {
            installExecutor.getQueue().clear();
            for (DownloadTask task : queuedTasks) {
                task.setInstalled(false);
            }
            queuedTasks.clear();
        }
        notifyStateChanged();
    }

    /**
     * Queues the silent install of a finished APK task.
     */
    public static void installTask(Context context, final DownloadTask task) {
        AppLog.log(TAG, "installTask downid=" + task.downloadId + " ,path=" + task.filePath);
        final Context appContext = context.getApplicationContext();
        synchronized (queuedTasks) {
            queuedTasks.add(task);
            installExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (queuedTasks) {
                        if (!queuedTasks.remove(task)) {
                            return;
                        }
                    }
                    install(appContext, task);
                }
            });
        }
        notifyStateChanged();
    }

    private static void install(Context context, DownloadTask task) {
        ShellCommand.CommandResult ret = ShellCommand.execCommand("pm install -r \"" + task.filePath + "\"", true);
        boolean success = ret.result == 0 && ret.output.contains("Success");
        AppLog.log(TAG, "install path=" + task.filePath + " ,success=" + success + " ,output=" + ret.output + ret.error);
        String packageName = task.packageName;
        if (TextUtils.isEmpty(packageName)) {
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(task.filePath, 0);
            if (info != null) {
                packageName = info.packageName;
            }
        }
        if (success) {
            if (!TextUtils.isEmpty(packageName)) {
                InstallGameStore.saveInstallGame(context, packageName, task.taskType);
                InstalledFinishRecordTool.saveInstalled(context, packageName);
            }
            task.onInstallFinished(true, false, "");
        } else {
            String reason = getFailReason(ret);
            task.onInstallFinished(false, reason.contains("INSUFFICIENT_STORAGE"), reason);
        }
        EventBus.getDefault().post(new InstallEvent(packageName, success));
        notifyStateChanged();
    }

    /**
     * The code pm gives in "Failure [CODE]", else its answer, else the exit code.
     */
    private static String getFailReason(ShellCommand.CommandResult ret) {
        String answer = ret.output + "\n" + ret.error;
        int start = answer.indexOf("Failure [");
        if (start >= 0) {
            int end = answer.indexOf(']', start);
            if (end > 0) {
                return answer.substring(start + "Failure [".length(), end);
            }
        }
        answer = answer.trim();
        return answer.length() > 0 ? answer : String.valueOf(ret.result);
    }

    private static void notifyStateChanged() {
        InstallManagerAndTaskService service = runningService;
        if (service != null && service.stateListener != null) {
            service.stateListener.onStateChanged();
        }
    }

    public void setStateListener(StateListener listener) {
        this.stateListener = listener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            AppLog.log(TAG, "onStartCommand fromBoot=" + intent.getBooleanExtra(EXTRA_FROM_BOOT, false)
                    + " ,startSettings=" + intent.getBooleanExtra(EXTRA_START_SETTINGS, false));
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        runningService = null;
        super.onDestroy();
    }
}
