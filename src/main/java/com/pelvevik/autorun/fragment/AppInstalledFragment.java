/*
 * Lists apps installed on the device that lack the system flag, as items the user can select for
 * upload. Each onResume starts a background thread that queries the PackageManager, builds AppInfo
 * entries and posts them to a Handler as message 102, or sends message 101 on failure. The handler
 * runs on the main thread and refills the apps list that backs UploadFileAdapter. A tap marks one
 * app, clears the previous mark and reports the app to the host activity, which must implement
 * AppInfo.OnItemSelectListener. syncSelectedFile lets the host clear the mark when a different
 * item is picked elsewhere.
 */
package com.pelvevik.autorun.fragment;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelvevik.autorun.adapter.UploadFileAdapter;
import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.autorunmarket.tool.AppUtils;
import com.pelvevik.autorunmarket.view.CommonLoadAnimView;
import com.pelvevik.market.R;

import app.model.AppInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppInstalledFragment extends Fragment {
    private final String TAG = AppInstalledFragment.class.getSimpleName();
    private Handler handler;
    private Activity activity;
    private View rootView;
    private ListView listView;
    private CommonLoadAnimView loadView;
    private List<AppInfo> apps;
    private UploadFileAdapter adapter;
    /**
     * The app currently marked in this list, or null when none is. Reloads match new entries
     * against it with isSameAs, so the mark stays on the same app after a reload.
     */
    private AppInfo selectedApp = null;
    /**
     * Set to the host activity in onAttach.
     */
    private AppInfo.OnItemSelectListener listener = null;


    private void showError() {
        if (loadView != null) {
            loadView.showLoadFail();
        }
    }

    private void showLoading() {
        if (loadView != null) {
            loadView.showLoading();
        }
    }

    private void hideLoading() {
        if (loadView != null) {
            loadView.hideLoading();
        }
    }

    /**
     * Runs on each onResume and on each retry tap. Every run builds a fresh list that replaces the
     * old contents rather than merging with them.
     */
    private void loadInstalledApps() {
        AppLog.log(TAG, "start getInstalledApp");
        showLoading();
        Thread installedThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PackageManager pm = activity.getPackageManager();
                    List<ApplicationInfo> infos = pm.getInstalledApplications(0);
                    List<AppInfo> list = new ArrayList<AppInfo>();
                    for (ApplicationInfo info : infos) {
                        // 过滤掉系统应用
                        if ((info.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
                            continue;
                        }
                        String packageName = info.packageName;
                        // The item's size is the length of the file at publicSourceDir; a missing
                        // file gives length 0.
                        String path = info.publicSourceDir;
                        File file = new File(path);
                        String name = "";
                        String version = null;
                        // name stays empty if the label lookup fails, and version stays null if
                        // either lookup fails; the item is still added.
                        try {
                            name = pm.getApplicationLabel(info).toString();
                            // Prefixing "" turns a null versionName into the text "null".
                            version = "" + pm.getPackageInfo(packageName, 32768).versionName;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        AppInfo appInfo = new AppInfo();
                        appInfo.isFile = false;
                        appInfo.name = name;
                        appInfo.packageName = packageName;
                        appInfo.size = file.length();
                        appInfo.path = path;
                        appInfo.version = version;
                        // This lookup sits outside the inner try, so a failure here stops the
                        // whole scan and sends message 101.
                        appInfo.icon = pm.getApplicationIcon(appInfo.packageName);
                        // The mark moves to the newly built object, and selectedApp is pointed at
                        // it so a later tap clears the right entry.
                        if (appInfo.isSameAs(selectedApp)) {
                            appInfo.selected = true;
                            selectedApp = appInfo;
                        } else {
                            appInfo.selected = false;
                        }
                        list.add(appInfo);
                    }
                    Message message = new Message();
                    // 102 carries the finished list to the handler; 101 means the scan failed.
                    message.what = 102;
                    message.obj = list;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(101);
                }
            }
        });
        installedThread.start();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // The cast throws ClassCastException if the host does not implement
        // AppInfo.OnItemSelectListener.
        this.listener = (AppInfo.OnItemSelectListener) activity;
        initHandler();
    }

    private void initHandler() {
        // Created in onAttach on the main thread, so handleMessage runs on the UI thread, where
        // the list and adapter may be changed.
        handler = new Handler() {
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message msg) {
                try {
                    // Results that arrive after the activity is destroyed are dropped.
                    if (AppUtils.isActivityDestroyed(activity)) {
                        return;
                    }
                    switch (msg.what) {
                        case 101:
                            loadView.showLoadFail();
                            break;
                        case 102:
                            hideLoading();
                            if (apps != null) {
                                // apps is the adapter's own list, so it is cleared and refilled in
                                // place instead of being replaced.
                                apps.clear();
                            }
                            if (msg.obj != null) {
                                List<AppInfo> installedList = (List<AppInfo>) msg.obj;
                                if (installedList != null && installedList.size() > 0) {
                                    apps.addAll(installedList);
                                }
                            }
                            adapter.notifyDataSetChanged();
                            // An empty result shows the empty state instead of a blank list.
                            if (apps.size() <= 0) {// 没有应用
                                loadView.showDataEmpty();
                            }
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_app_installed_layout, container, false);
        initListView();
        return rootView;
    }

    private void initListView() {
        try {
            listView = rootView.findViewById(R.id.listView);
            loadView = rootView.findViewById(R.id.common_loadview);
            // Tapping retry on the load view runs the scan again.
            loadView.inflateWithRetry(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadInstalledApps();
                }
            });
            loadView.setVisibility(View.INVISIBLE);
            apps = new ArrayList<AppInfo>();
            adapter = new UploadFileAdapter(activity.getApplicationContext(), apps);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only one app is marked at a time: the old mark is cleared before the tapped
                    // item is marked.
                    if (selectedApp != null) {
                        selectedApp.selected = false;
                    }
                    selectedApp = apps.get(position);
                    selectedApp.selected = true;
                    adapter.notifyDataSetInvalidated();
                    if (listener != null) {
                        listener.onItemSelected(selectedApp);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by the host after every pick. If the pick is the same object as selectedApp, it came
     * from this list and nothing changes. Otherwise the local mark is cleared and selectedApp
     * becomes null, so the next reload marks nothing.
     */
    public void syncSelectedFile(AppInfo file) {
        if (file == selectedApp) {
            return;
        }
        if (selectedApp != null && selectedApp.selected) {
            AppLog.log(TAG, "选中的文件不一样，需要更新");
            selectedApp.selected = false;
            adapter.notifyDataSetChanged();
        }
        selectedApp = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.log(TAG, "onResume");
        // Reloads on every resume, such as when returning from another screen, so apps installed
        // or removed in the meantime are reflected.
        loadInstalledApps();
    }

}
