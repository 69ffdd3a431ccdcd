package com.pelvevik.autorunmarket.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import app.handler.MessageTarget;
import app.handler.WeakHandler;

import com.download.manager.DownloadTask;
import com.pelvevik.autorunmarket.adapter.AppListAdapter;
import com.pelvevik.autorunmarket.adapter.PluginListAdapter;
import com.pelvevik.autorunmarket.bean.AppCommand;
import com.pelvevik.autorunmarket.bean.MarketApp;
import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.autorunmarket.config.RequestHelper;
import com.pelvevik.autorunmarket.tool.AppUtils;
import com.pelvevik.autorunmarket.tool.DialogUtils;
import com.pelvevik.autorunmarket.tool.JsonUtils;
import com.pelvevik.autorunmarket.view.CommonLoadAnimView;
import com.pelvevik.market.R;

import handler.ItemClickListener;
import handler.OnItemLongClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 插件列表: the plugins the server offers. A row downloads its plugin, or acts on the download
 * it already has (install, open, pause...); the delete icon removes the plugin after a confirm.
 */
public class PluginListFragment extends Fragment implements MessageTarget {
    private static final String TAG = PluginListFragment.class.getSimpleName();

    private static final int MSG_LOAD_SUCCESS = 1;
    private static final int MSG_LOAD_FAILED = 2;

    public Activity activity;
    public View rootView;

    private Handler handler = new WeakHandler(this);

    private CommonLoadAnimView loadAnimView;
    private ListView listView;
    private PluginListAdapter adapter;
    /** Shown by the adapter; changed on the main thread only. */
    private List<AppCommand> plugins = new ArrayList<AppCommand>();
    private List<AppCommand> loadedPlugins = new ArrayList<AppCommand>();

    /**
     * The market item a plugin is downloaded as; its key is "pack_" + the plugin name.
     */
    private static MarketApp toMarketApp(AppCommand command) {
        MarketApp app = new MarketApp();
        app.id = command.name;
        app.name = command.name;
        app.iconUrl = command.icon;
        app.downloadUrl = command.url;
        // Sent with -1 as size because a plugin entry carries no size.
        app.size = "-1";
        return app;
    }

    /**
     * Runs on the calling thread. getView calls it for every row it binds, and clicks call it too.
     */
    private DownloadTask findTask(AppCommand command) {
        return MarketApp.findDownloadTask(activity.getApplicationContext(), toMarketApp(command).getPackageKey());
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

    private void loadPlugins() {
        showLoading();
        RequestHelper.runInThreadPool(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("_ts", String.valueOf(System.currentTimeMillis()));
                    params.put("act", "plugin");
                    params.put("tid", AppConfig.userId);
                    // The signature is computed before _sign is put, so it covers _ts, act and tid
                    // but not itself.
                    params.put("_sign", AppUtils.sign(params, "YOUR_SIGN_SECRET", "#"));
                    String response = RequestHelper.httpGet(AppConfig.apiBaseUrl, params);
                    AppLog.log(TAG, "request plugin data:" + response);
                    if (response != null) {
                        JSONObject json = new JSONObject(response);
                        // Any code other than "200" is a failure; its msg is passed on for the
                        // toast.
                        if ("200".equals(JsonUtils.getString("code", json))) {
                            List<AppCommand> list = new ArrayList<AppCommand>();
                            JSONArray array = JsonUtils.getJsonArray("data", json);
                            for (int i = 0; array != null && i < array.length(); i++) {
                                // Entries that fromJson rejects are dropped without notice.
                                AppCommand command = AppCommand.fromJson(TAG, array.optJSONObject(i));
                                if (command != null) {
                                    list.add(command);
                                }
                            }
                            // Replaced as a whole, and only after the list is complete, before the
                            // success message is sent.
                            loadedPlugins = list;
                            handler.sendEmptyMessage(MSG_LOAD_SUCCESS);
                            return;
                        }
                        Message message = handler.obtainMessage(MSG_LOAD_FAILED);
                        message.obj = JsonUtils.getString("msg", json);
                        handler.sendMessage(message);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached after a null response or an exception, with no message text.
                handler.sendEmptyMessage(MSG_LOAD_FAILED);
            }
        });
    }

    private void onItemClick(int pos, View v) {
        try {
            AppCommand command = plugins.get(pos);
            // Looked up at click time, not cached, so a download started or removed elsewhere is
            // seen.
            DownloadTask task = findTask(command);
            if (task == null) {
                GameFragment.startDownload(activity, toMarketApp(command), v);
            } else {
                AppListAdapter.handleDownloadClick(activity, task);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onDeleteClick(int pos) {
        // Captured when the dialog opens, so the confirm acts on this plugin even if the list
        // reloads meanwhile.
        final AppCommand command = plugins.get(pos);
        DialogUtils.showConfirmDialog(activity, "删除插件[" + command.name + "]?", new DialogUtils.ConfirmCancelListener() {

            @Override
            public void onCancel(View view, AlertDialog alertDialog) {
                DialogUtils.dismissDialog(alertDialog);
            }

            @Override
            public void onConfirm(View view, AlertDialog alertDialog) {
                DialogUtils.dismissDialog(alertDialog);
                // Without a task there is nothing to uninstall, but the list is still reloaded.
                DownloadTask task = findTask(command);
                if (task != null) {
                    GameFragment.uninstallGame(activity.getApplicationContext(), task);
                }
                refreshPluginList();
            }
        });
    }

    private void initViews() {
        try {
            loadAnimView = rootView.findViewById(R.id.common_loadview);
            loadAnimView.inflateWithRetry(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadPlugins();
                }
            });
            listView = rootView.findViewById(R.id.listView);
            // PluginListAdapter binds no download state: each row shows its plugin's task, as the
            // other market lists do.
            adapter = new PluginListAdapter(activity, plugins, listView, true) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    bindState(v, findTask(plugins.get(position)));
                    return v;
                }
            };
            adapter.setRowClickListener(new ItemClickListener() {
                @Override
                public void onItemClick(View v, int pos) {
                    PluginListFragment.this.onItemClick(pos, v);
                }
            });
            // The delete icon reports through an OnItemLongClickListener.
            adapter.setDeleteListener(new OnItemLongClickListener() {
                @Override
                public void onItemLongClick(View v, int pos) {
                    onDeleteClick(pos);
                }
            });
            listView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by PluginListActivity when a download changes state: the plugin's row shows the new
     * state of its task.
     */
    public void onDownloadStatusChanged(long downloadId) {
        try {
            DownloadTask task = AppConfig.getDownloadManager().getTaskInfoById(downloadId);
            // An unknown id, or a report arriving before the views exist, is ignored.
            if (task == null || listView == null) {
                return;
            }
            for (int i = 0; i < plugins.size(); i++) {
                // Only the first plugin whose package key matches is updated.
                if (toMarketApp(plugins.get(i)).getPackageKey().equals(task.packId)) {
                    // Child indexes are relative to the first visible row. With row 5 first
                    // visible, plugin 7 is child 2. A row off screen gives a null child, which
                    // bindState skips.
                    bindState(listView.getChildAt(i - listView.getFirstVisiblePosition()), task);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindState(View v, DownloadTask task) {
        if (v != null && v.getTag() instanceof AppListAdapter.DownloadViewHolder) {
            AppListAdapter.bindDownloadState(activity.getApplicationContext(),
                    (AppListAdapter.DownloadViewHolder) v.getTag(), task);
        }
    }

    /**
     * Reloads the list, e.g. after a delete.
     */
    public void refreshPluginList() {
        AppLog.log(TAG, "refreshUploadList");
        loadPlugins();
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            if (AppUtils.isActivityDestroyed(activity)) {
                return;
            }
            // Hidden for every message, before the branch, unlike the per-case handling in the
            // platform list.
            hideLoading();
            switch (msg.what) {
                case MSG_LOAD_SUCCESS:
                    // Refilled in place because the adapter and its getView override both hold
                    // this list instance.
                    plugins.clear();
                    plugins.addAll(loadedPlugins);
                    adapter.notifyDataSetChanged();
                    if (plugins.isEmpty()) {
                        // Shown only after a successful load with no plugins.
                        loadAnimView.showDataEmpty();
                    }
                    break;
                case MSG_LOAD_FAILED:
                    if (!AppUtils.isNetworkAvailable(activity.getApplicationContext())) {
                        Toast.makeText(activity.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
                    } else if (msg.obj instanceof String) {
                        Toast.makeText(activity.getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                    }
                    loadAnimView.showLoadFail();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_download_layout, container, false);
        initViews();
        // The list reloads each time the view is created. There is no resume refresh, because rows
        // look up their task on every bind.
        loadPlugins();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            // A fresh adapter is built by initViews the next time the view is created.
            adapter.release();
        }
    }
}
