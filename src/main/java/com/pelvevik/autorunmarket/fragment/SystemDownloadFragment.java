/*
 * Lists the regular files directly inside /sdcard/Download in a pull-to-refresh list. Tapping a
 * file opens it, and long-pressing one deletes it after the user confirms. A background thread
 * started by loadFiles scans the directory into loadedFiles, then posts a result through a
 * WeakHandler. For .apk files it reads the archive's icon; for other files it reads only name,
 * path, size and modification time. handleMessage copies that buffer into fileItems, the list the
 * adapter shows, and switches between the list, the failure view and the empty view. onAttach must
 * have run before a scan starts, because the worker reads the activity's package manager.
 */
package com.pelvevik.autorunmarket.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.pelvevik.autorunmarket.adapter.SystemDownloadAdapter;
import com.pelvevik.autorunmarket.bean.InstalledApp;
import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.autorunmarket.tool.ActionHelper;
import com.pelvevik.autorunmarket.tool.AppUtils;
import com.pelvevik.autorunmarket.tool.DialogUtils;
import com.pelvevik.autorunmarket.view.CommonLoadAnimView;
import com.pelvevik.autorunmarket.view.PullToRefreshListView;
import com.pelvevik.market.R;

import handler.OnItemLongClickListener;
import app.handler.MessageTarget;
import app.handler.WeakHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SystemDownloadFragment extends Fragment implements MessageTarget {
    private final String tag = SystemDownloadFragment.class.getSimpleName();

    /**
     * These are the two codes handleMessage switches on. messageError is sent when the scan threw,
     * and messageSuccess when it finished, even if it found no files.
     */
    private final int messageError = 1;
    private final int messageSuccess = 2;

    public Activity activity;
    public View rootView;

    private CommonLoadAnimView loadAnimView;
    private PullToRefreshListView listView;
    private SystemDownloadAdapter adapter;

    /**
     * fileItems is the list handed to SystemDownloadAdapter and read by the click listeners. Only
     * handleMessage changes it, by copying in loadedFiles, which is the worker thread's buffer.
     */
    private List<InstalledApp> fileItems = new ArrayList<>();
    private List<InstalledApp> loadedFiles = new ArrayList<>();


    /**
     * WeakHandler(this) delivers each posted message to this fragment's handleMessage.
     */
    private Handler handler = new WeakHandler(this);

    private boolean paused = true;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_system_download_layout, container, false);

        paused = true;

        initViews();

        // The first scan starts as soon as the view exists. initViews must run before it so that
        // showLoading finds loadAnimView and the adapter is already bound to fileItems when the
        // result arrives.
        loadFiles();
        return rootView;
    }

    /**
     * Each call starts a new thread; retry, pull to refresh and delete can all trigger one. The
     * scans take turns on loadedFiles under the fragment's lock, which handleMessage also holds
     * while it copies the list.
     */
    private void loadFiles() {
        AppLog.log(tag, "getSystemDownloadFile");
        showLoading();
        Thread thread = new Thread() {
            public void run() {
                synchronized (SystemDownloadFragment.this) {
                    try {
                        // Clearing drops the previous scan's entries. A null buffer is replaced
                        // with a new empty list.
                        if (loadedFiles != null) {
                            loadedFiles.clear();
                        } else {
                            loadedFiles = new ArrayList<>();
                        }
                        // The directory path is fixed. listFiles returns null when the directory
                        // is missing or unreadable; the null check then skips the loop, and the
                        // scan reports success with no files.
                        File downloadDir = new File("/sdcard/Download");
                        File[] fs = downloadDir.listFiles();
                        if (fs != null && fs.length > 0) {
                            InstalledApp info;
                            PackageManager pm = activity.getPackageManager();
                            for (File file : fs) {
                                // Subdirectories are skipped. The .apk test is case-sensitive, so
                                // a file named X.APK goes through loadFileInfo and gets no icon.
                                if (file.isFile()) {
                                    if (file.getName().endsWith(".apk")) {
                                        info = loadApkFile(file, pm);
                                    } else {
                                        info = loadFileInfo(file);
                                    }
                                    if (info != null) {
                                        loadedFiles.add(info);
                                    }
                                }
                            }
                        }
                        // Success is posted even when nothing was added, so handleMessage shows
                        // the empty view rather than the failure view.
                        handler.sendEmptyMessage(messageSuccess);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception during the scan posts messageError. Entries added before
                        // it stay in loadedFiles, but handleMessage does not copy them on this
                        // path.
                        handler.sendEmptyMessage(messageError);
                    }
                }
            }
        };
        thread.start();
    }

    private void initViews() {
        try {
            loadAnimView = rootView.findViewById(R.id.common_loadview);
            // The load view's retry button starts a fresh scan.
            loadAnimView.inflateWithRetry(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadFiles();
                }
            });

            listView = rootView.findViewById(R.id.listView);
            adapter = new SystemDownloadAdapter(activity, fileItems);
            adapter.setDeleteListener(new OnItemLongClickListener() {
                @Override
                public void onItemLongClick(final View view, int position) {
                    // The long-press position is used directly as an index into fileItems.
                    final InstalledApp info = fileItems.get(position);
                    if (info != null) {
                        DialogUtils.showConfirmDialog(activity, "确定要删除这个文件吗?", new DialogUtils.ConfirmCancelListener() {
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
                                    // The rescan runs only when the file still existed. The result
                                    // of delete is not checked, so a file that could not be
                                    // removed shows up again after the rescan.
                                    if (file.exists()) {
                                        file.delete();
                                        loadFiles();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            });
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Tap positions are one higher than fileItems indices, so position 1 opens
                    // fileItems.get(0).
                    InstalledApp info = fileItems.get(position - 1);
                    ActionHelper.openFile(activity, info);
                }
            });
            // Only pull-to-refresh is enabled. Each refresh runs a full rescan, and handleMessage
            // ends the refresh state through finishRefresh with true or false.
            listView.setLoadMoreEnabled(false);
            listView.setRefreshEnabled(true);
            listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadFiles();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an entry that carries the archive's icon. getPackageArchiveInfo returns null for a
     * file it cannot parse, so the next line throws. The catch then falls back to loadFileInfo,
     * and the file is still listed without an icon.
     */
    private InstalledApp loadApkFile(File file, PackageManager pm) {
        InstalledApp info = null;
        if (file != null) {
            try {
                info = new InstalledApp();
                String absolutePath = file.getAbsolutePath();
                PackageInfo packageArchiveInfo = pm.getPackageArchiveInfo(absolutePath, PackageManager.GET_ACTIVITIES);
                ApplicationInfo appInfo = packageArchiveInfo.applicationInfo;
                // loadIcon reads resources through publicSourceDir, so for an archive that is not
                // installed, publicSourceDir has to point at the archive file itself.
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
     * Fills only name, path, size and modification time and leaves icon unset. It returns null
     * only when file is null.
     */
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
        // This is a no-op when initViews could not find the load view.
        if (loadAnimView != null) {
            loadAnimView.showLoading();
        }
    }

    private void hideLoading() {
        if (loadAnimView != null) {
            loadAnimView.hideLoading();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // Messages that arrive once the activity is destroyed are dropped before any view is
            // touched.
            boolean activityDestroyed = AppUtils.isActivityDestroyed(activity);
            if (activityDestroyed) {
                return;
            }
            hideLoading();
            switch (msg.what) {
                case messageError: {
                    // On failure the list is hidden, the refresh ends as failed, and the load view
                    // shows its failure state with the retry button set in initViews.
                    listView.setVisibility(View.INVISIBLE);
                    listView.finishRefresh(false);
                    loadAnimView.showLoadFail();
                    break;
                }
                case messageSuccess: {
                    listView.setVisibility(View.VISIBLE);
                    listView.finishRefresh(true);
                    loadAnimView.hideLoadFail();
                    // fileItems is cleared outside the lock. Only the read of loadedFiles needs
                    // the lock, because the worker thread writes that list, while fileItems is
                    // changed only here on the handler's thread.
                    fileItems.clear();
                    synchronized (this) {
                        if (loadedFiles != null) {
                            fileItems.addAll(loadedFiles);
                        }
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // hideLoadFail is called first and then replaced by the empty view when no
                    // files were found.
                    if (fileItems.size() <= 0) {
                        loadAnimView.showDataEmpty();
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }
}
