/*
 * Shows one list that combines the shared download manager's upload tasks with the files in
 * /sdcard/Download. Tapping an entry acts on its task or opens its file, and long-pressing deletes
 * it after the user confirms. loadData runs one background pass at a time, guarded by the loading
 * flag. The pass fills loadedUploadItems from two task types and loadedDownloadItems from the
 * directory, then posts messageSuccess through a WeakHandler. handleMessage copies both buffers
 * into uploadItems and downloadItems, which AppListAdapter2 holds, and notifies the adapter.
 * Download callbacks either reload everything or update a single task's progress, and each resume
 * or re-show starts a reload.
 */
package com.pelvevik.autorunmarket.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.download.manager.DownloadManager2;
import com.download.manager.DownloadTask;
import com.pelvevik.autorunmarket.adapter.AppListAdapter;
import com.pelvevik.autorunmarket.adapter.AppListAdapter2;
import com.pelvevik.autorunmarket.bean.InstalledApp;
import com.pelvevik.autorunmarket.bean.UploadTask;
import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.autorunmarket.tool.ActionHelper;
import com.pelvevik.autorunmarket.tool.AppUtils;
import com.pelvevik.autorunmarket.tool.DialogUtils;
import com.pelvevik.autorunmarket.view.CommonLoadAnimView;
import com.pelvevik.market.R;

import de.greenrobot.event.EventBus;

import event.DeleteEvent;
import handler.ItemClickListener;
import handler.MessageCallback;
import handler.OnItemLongClickListener;
import app.handler.MessageTarget;
import app.handler.WeakHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadFileListFragment extends Fragment implements MessageCallback, MessageTarget {
    public Activity activity;
    private final String tag = UploadFileListFragment.class.getSimpleName();
    public View rootView;
    private final int messageError = 1;
    private final int messageSuccess = 2;
    private CommonLoadAnimView loadAnimView;
    private ListView listView;
    private AppListAdapter2 uploadAdapter;
    /**
     * uploadItems and downloadItems are passed by reference to AppListAdapter2 and must only be
     * modified on the main thread. The loaded* lists are filled by the worker thread and copied
     * over in handleMessage, both under the fragment's lock.
     */
    private List<UploadTask> uploadItems = new ArrayList<>();
    private List<UploadTask> loadedUploadItems = new ArrayList<>();
    private List<InstalledApp> downloadItems = new ArrayList<>();
    private List<InstalledApp> loadedDownloadItems = new ArrayList<>();
    /**
     * The worker thread writes this flag in its finally block, and loadData reads it on the
     * calling thread, which is why it is volatile. It covers the loading pass only, not the
     * delivery of the message that follows.
     */
    private volatile boolean loading = false;
    private Handler handler = new WeakHandler(this);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_upload_file_layout, container, false);
        initViews();

        return rootView;
    }

    /**
     * Runs on the worker thread inside loadData's lock. It rebuilds loadedDownloadItems from the
     * regular files in /sdcard/Download, reading an archive icon only for names ending in .apk. A
     * missing or unreadable directory gives an empty list, and an exception part-way through keeps
     * the entries added so far.
     */
    private void loadDownloadFiles() {
        AppLog.log(tag, "getSystemDownloadFile");
        try {
            if (loadedDownloadItems != null) {
                loadedDownloadItems.clear();
            } else {
                loadedDownloadItems = new ArrayList<>();
            }
            File downloadDir = new File("/sdcard/Download");
            File[] fs = downloadDir.listFiles();
            if (fs != null && fs.length > 0) {
                InstalledApp info;
                PackageManager pm = activity.getPackageManager();
                for (File file : fs) {
                    if (file.isFile()) {
                        if (file.getName().endsWith(".apk")) {
                            info = loadApkFile(file, pm);
                        } else {
                            info = loadFileInfo(file);
                        }
                        if (info != null) {
                            loadedDownloadItems.add(info);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the icon of an archive that is not installed. loadIcon resolves resources through
     * publicSourceDir, so that field is pointed at the archive. When getPackageArchiveInfo cannot
     * parse the file it returns null, and the catch turns the resulting exception into a null
     * return.
     */
    public static Drawable getApkIcon(PackageManager pm, String apkPath) {
        try {
            PackageInfo packageArchiveInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
            ApplicationInfo appInfo = packageArchiveInfo.applicationInfo;
            appInfo.publicSourceDir = apkPath;
            return appInfo.loadIcon(pm);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Appends one UploadTask per task of the given type to loadedUploadItems without clearing it.
     * loadData therefore clears the list once and calls this method once for each type, and the
     * order of those calls sets the order of the rows.
     */
    private void loadTasks(DownloadTask.TaskType taskType) {
        try {
            DownloadManager2 downloadManager = AppConfig.getDownloadManager();
            List<DownloadTask> tasks = downloadManager.getAllTaskInfos(taskType, false);
            if (tasks != null && tasks.size() > 0) {
                DownloadTask task;
                UploadTask uploadTask;
                PackageManager pm = activity.getPackageManager();
                for (int i = 0; i < tasks.size(); i++) {
                    task = tasks.get(i);
                    uploadTask = new UploadTask(task);
                    // Only completed APK tasks get an icon. It comes from the installed package
                    // when one exists under task.packageName, and otherwise from the downloaded
                    // archive at task.filePath. Both helpers return null on failure.
                    if (task != null && task.isApk() && DownloadTask.isCompletedState(task.state)) {
                        uploadTask.icon = AppUtils.isAppInstalled(activity, task.packageName) ? getPackageIcon(pm, task.packageName) : getApkIcon(pm, task.filePath);
                    }
                    uploadTask.selected = AppListAdapter2.isTaskFileExists(task);
                    AppLog.log(tag, "downid=" + task.downloadId + " , state=" + task.state + " , filePath=" + task.filePath + " ,downurl=" + task.fileTag);
                    loadedUploadItems.add(uploadTask);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        try {
            loadAnimView = rootView.findViewById(R.id.common_loadview);
            loadAnimView.inflateWithRetry(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry reloads both lists and shows the spinner.
                    loadData(true);
                }
            });
            listView = rootView.findViewById(R.id.listView);
            uploadAdapter = new AppListAdapter2(activity, uploadItems, downloadItems, listView, true, false);
            uploadAdapter.setItemClickListener(new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    try {
                        // Task rows index uploadItems with the raw position. File rows need
                        // getExtraIndex to turn the row position into an index in downloadItems.
                        if (uploadAdapter.isAppPosition(position)) {
                            UploadTask uploadTask = uploadItems.get(position);
                            DownloadTask task = uploadTask.downloadTask;
                            if (task != null) {
                                AppListAdapter.handleDownloadClick(activity, task);
                            }
                        } else {
                            InstalledApp info = downloadItems.get(uploadAdapter.getExtraIndex(position));
                            ActionHelper.openFile(activity, info);//打开文件
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            uploadAdapter.setDeleteClickListener(new OnItemLongClickListener() {
                @Override
                public void onItemLongClick(View view, int position) {
                    try {
                        DialogUtils.ConfirmCancelListener cancelListener;
                        if (uploadAdapter.isAppPosition(position)) {
                            final UploadTask uploadTask = uploadItems.get(position);
                            // A null entry ends the long press without showing a dialog.
                            if (uploadTask == null) {
                                return;
                            }
                            cancelListener = new DialogUtils.ConfirmCancelListener() {
                                @Override
                                public void onCancel(View view, AlertDialog dialog) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                }

                                @Override
                                public void onConfirm(View view, AlertDialog dialog) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    try {
                                        AppLog.log(tag, "delete upload file:" + uploadTask.filePath);
                                        DownloadTask task = uploadTask.downloadTask;
                                        if (task != null) {
                                            // The task is cancelled and its progress updates
                                            // stopped before its history and file are removed.
                                            // After that, a DeleteEvent tells the listeners through
                                            // EventBus.
                                            AppConfig.getDownloadManager().cancelTasks(task.downloadId);
                                            task.stopUpdate();
                                            AppConfig.getDownloadManager().removeDownloadHistory(task.downloadId);
                                            DownloadTask.deleteFile(task.filePath);
                                            EventBus.getDefault().post(new DeleteEvent(task.packageName));
                                        }
                                        // The reload runs even when the entry had no DownloadTask.
                                        // If a pass is already running, loadData drops this
                                        // request, so the deleted row can stay visible until the
                                        // next reload.
                                        loadData(true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            // The confirmation text includes the task's file path.
                            DialogUtils.showConfirmDialog(activity, "删除上传文件[" + uploadTask.filePath + "]?", cancelListener);
                        } else {
                            final InstalledApp info = downloadItems.get(uploadAdapter.getExtraIndex(position));
                            if (info == null) {
                                return;
                            }
                            cancelListener = new DialogUtils.ConfirmCancelListener() {
                                @Override
                                public void onCancel(View view, AlertDialog dialog) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                }

                                @Override
                                public void onConfirm(View view, AlertDialog dialog) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    try {
                                        File file = new File(info.path);
                                        // The file is deleted only if it exists, but the reload
                                        // runs either way.
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                        loadData(true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            DialogUtils.showConfirmDialog(activity, "确定要删除这个文件吗?", cancelListener);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            listView.setAdapter(uploadAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private InstalledApp loadApkFile(File file, PackageManager pm) {
        InstalledApp info = null;
        if (file != null) {
            try {
                info = new InstalledApp();
                String absolutePath = file.getAbsolutePath();
                PackageInfo packageArchiveInfo = pm.getPackageArchiveInfo(absolutePath, PackageManager.GET_ACTIVITIES);
                ApplicationInfo appInfo = packageArchiveInfo.applicationInfo;
                appInfo.publicSourceDir = absolutePath;

                info.name = file.getName();
                info.path = file.getAbsolutePath();
                info.size = file.length();
                info.modifiedTime = file.lastModified();
                info.icon = appInfo.loadIcon(pm);
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.log(tag, "loadApkFile exception");
                info = loadFileInfo(file);
            }
        }
        return info;
    }

    /**
     * Starts at most one loading pass at a time. A call made while loading is true only logs and
     * returns, so a reload requested mid-pass is dropped, not queued. isShowLoading only controls
     * the spinner, and every caller here passes true.
     */
    private void loadData(final boolean isShowLoading) {
        if (loading) {
            AppLog.log(tag, "another loading");
            return;
        }
        if (isShowLoading) {
            showLoading();
        }
        // set before the thread starts so that a second call is rejected
        loading = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The lock stops handleMessage from copying the buffers while they are half
                // rebuilt.
                synchronized (UploadFileListFragment.this) {
                    try {
                        if (loadedUploadItems != null) {
                            loadedUploadItems.clear();
                        } else {
                            loadedUploadItems = new ArrayList<>();
                        }
                        // Both task types go into the same list: UPLOAD_TYPE tasks first, then
                        // UPLOAD_TYPE_ONLY_DOWNLOAD tasks. The directory files go into a separate
                        // buffer.
                        loadTasks(DownloadTask.TaskType.UPLOAD_TYPE);
                        loadTasks(DownloadTask.TaskType.UPLOAD_TYPE_ONLY_DOWNLOAD);
                        loadDownloadFiles();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // loading is cleared inside the lock and before the message is posted. A
                        // new pass can therefore start before handleMessage has copied this one's
                        // results; the lock still keeps that copy and the next rebuild from
                        // overlapping.
                        loading = false;
                    }
                }
                // messageSuccess is sent after every pass, including one whose steps threw,
                // because each step catches its own exceptions.
                handler.sendEmptyMessage(messageSuccess);
            }
        });
        thread.start();
    }

    private InstalledApp loadFileInfo(File file) {
        InstalledApp info = null;
        if (file != null) {
            try {
                info = new InstalledApp();
                info.name = file.getName();
                info.path = file.getAbsolutePath();
                info.size = file.length();
                info.modifiedTime = file.lastModified();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return info;
    }

    private void showLoading() {
        if (loadAnimView != null) {
            loadAnimView.showLoading();
        }
    }

    private void hideLoading() {
        if (loadAnimView != null) {
            loadAnimView.hideLoading();
        }
    }

    /**
     * Any overall state change triggers a full reload with the spinner, not an in-place update.
     */
    @Override
    public void updateAllDownloadState(boolean fromMain) {
        AppLog.log(tag, "updateAllDownloadState isFromMain=" + fromMain);
        refreshList();
    }

    @Override
    public void onDownloadComplete(long downId) {
        AppLog.log(tag, "有文件下载完成, downid=" + downId);
        // A finished download also reloads both lists, so the finished task's icon and file state
        // are read again.
        refreshList();
    }

    /**
     * Progress ticks only touch the adapter's row for that id. They leave the lists alone and
     * never start a reload.
     */
    @Override
    public void onDownloadProgress(long downId) {
        updateProgress(downId);
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // Results that arrive once the activity is destroyed are dropped before any view is
            // touched.
            boolean activityDestroyed = AppUtils.isActivityDestroyed(activity);
            if (activityDestroyed) {
                return;
            }
            hideLoading();
            switch (msg.what) {
                case messageError: {
                    if (uploadAdapter != null) {
                        // This path only redraws the adapter with the lists it already holds.
                        uploadAdapter.notifyDataSetChanged();
                    }
                    break;
                }
                case messageSuccess: {
                    try {
                        // Both lists are cleared and refilled under the lock. They are the same
                        // objects the adapter was built with, so notifyDataSetChanged is enough
                        // for it to show the new contents.
                        synchronized (this) {
                            if (uploadItems != null) {
                                uploadItems.clear();
                                uploadItems.addAll(loadedUploadItems);
                            }
                            if (downloadItems != null) {
                                downloadItems.clear();
                                downloadItems.addAll(loadedDownloadItems);
                            }
                        }
                        if (uploadAdapter != null) {
                            uploadAdapter.notifyDataSetChanged();
                        }
                        // The empty view appears only when both the task list and the file list
                        // are empty.
                        if (uploadItems.size() <= 0 && downloadItems.size() <= 0) {
                            loadAnimView.showDataEmpty();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter is released only when the fragment itself is destroyed, not when its view
        // is.
        if (uploadAdapter != null) {
            uploadAdapter.release();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        AppLog.log(tag, "onHiddenChanged hidden=" + hidden);
        // Becoming visible again after being hidden starts a reload; hiding does nothing.
        if (!hidden) {
            refreshList();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads both lists, so coming back to this screen picks up tasks and files
        // changed meanwhile.
        loadData(true);
    }

    /**
     * Returns the icon of an installed package. It returns null when the package is not installed,
     * because getPackageInfo then throws NameNotFoundException.
     */
    public static Drawable getPackageIcon(PackageManager packageManager, String packageName) {
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            return packageInfo.applicationInfo.loadIcon(packageManager);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Public entry point for a full reload. It goes through loadData, so a call during a running
     * pass is ignored.
     */
    public void refreshList() {
        AppLog.log(tag, "need refresh upload list");
        loadData(true);
    }

    /**
     * Forwards one task's progress to the adapter. Exceptions raised by the adapter are only
     * printed.
     */
    public void updateProgress(long downid) {
        AppLog.log(tag, "UploadFileListFragment updatePRogess downid=" + downid);
        try {
            if (uploadAdapter != null) {
                uploadAdapter.updateDownloadProgress(downid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
