package com.pelvevik.autorunmarket.fragment;

import android.app.Activity;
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

import com.pelvevik.autorunmarket.GamePlatformActivity;
import com.pelvevik.autorunmarket.adapter.AppListAdapter;
import com.pelvevik.autorunmarket.adapter.PlatformListAdapter;
import com.pelvevik.autorunmarket.bean.MarketApp;
import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.autorunmarket.config.RequestHelper;
import com.pelvevik.autorunmarket.tool.AppUtils;
import com.pelvevik.autorunmarket.tool.JsonUtils;
import com.pelvevik.autorunmarket.view.CommonLoadAnimView;
import com.pelvevik.market.R;

import handler.ItemClickListener;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the builds of one game (the name comes from GamePlatformActivity's intent), each with its
 * platform remark and a download button.
 */
public class GamePlatformFragment extends Fragment implements MessageTarget {
    private static final String TAG = GamePlatformFragment.class.getSimpleName();

    private static final int MSG_LOAD_SUCCESS = 1;
    private static final int MSG_LOAD_FAILED = 2;
    private static final int MSG_UPDATE_DOWNLOAD_STATE = 3;

    public Activity activity;
    public View rootView;

    /**
     * Worker threads never touch views; each load or refresh ends in exactly one message here,
     * handled in handleMessage.
     */
    private Handler handler = new WeakHandler(this);

    private CommonLoadAnimView loadAnimView;
    private ListView listView;
    private PlatformListAdapter adapter;
    /** Shown by the adapter; changed on the main thread only. */
    private List<MarketApp> platformList = new ArrayList<MarketApp>();
    /**
     * Filled only by the load thread, which swaps in a whole new list, and read only by
     * MSG_LOAD_SUCCESS. The adapter keeps its own platformList instance throughout.
     */
    private List<MarketApp> loadedList = new ArrayList<MarketApp>();

    private String gameName = "";

    /**
     * Stops the first onResume from repeating the task lookup that loadPlatforms already does.
     */
    private boolean isFirstResume = true;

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
     * Every outcome sends exactly one message. A good reply gives success. A non-200 code gives a
     * failure carrying the server's msg. A null body or an exception gives a failure with no text.
     */
    private void loadPlatforms() {
        showLoading();
        RequestHelper.runInThreadPool(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("plat", AppConfig.platform);
                    params.put("act", "platform");
                    params.put("t", AppUtils.getTimestamp(true));
                    params.put("spid", AppConfig.getSpid(activity));
                    // The query builder does not encode, so the name is encoded here.
                    params.put("name", URLEncoder.encode(gameName, "UTF-8"));
                    // The signature is computed over the same map that formed the query, including
                    // the encoded name. A parameter must therefore be put into params before this
                    // line to be both sent and signed.
                    String url = AppConfig.apiBaseUrl + AppUtils.buildQuery(params, null) + "&c="
                            + AppUtils.sign(params, "YOUR_SIGN_KEY", "#");
                    // The full request URL is logged only when isFeatureOff() returns true.
                    if (AppConfig.isFeatureOff()) {
                        AppLog.log(TAG, "get platform url=" + url);
                    }
                    String content = AppUtils.decodeResponse(AppUtils.httpGet(url));
                    AppLog.log(TAG, "get platform data=" + content);
                    if (content != null) {
                        JSONObject object = new JSONObject(content);
                        // The code is compared as a string, so a reply whose code is anything
                        // other than "200" counts as a failure.
                        if ("200".equals(JsonUtils.getString("code", object))) {
                            List<MarketApp> list = new ArrayList<MarketApp>();
                            JSONArray array = JsonUtils.getJsonArray("data", object);
                            // A missing data array gives an empty list, which still counts as
                            // success and shows the empty view.
                            for (int i = 0; array != null && i < array.length(); i++) {
                                JSONObject item = array.optJSONObject(i);
                                MarketApp app = MarketApp.fromDetailJson(TAG, item);
                                // Items that fromDetailJson rejects are skipped, not reported.
                                if (app != null) {
                                    app.remark = JsonUtils.getString("remark", item);
                                    // Looking up the task here, off the main thread, means rows
                                    // show their download state on first display.
                                    app.downloadTask = MarketApp.findDownloadTask(activity, app.getPackageKey());
                                    list.add(app);
                                }
                            }
                            // Assigned only after the list is complete, so handleMessage never
                            // copies a half-built list.
                            loadedList = list;
                            handler.sendEmptyMessage(MSG_LOAD_SUCCESS);
                            return;
                        }
                        Message message = handler.obtainMessage(MSG_LOAD_FAILED);
                        message.obj = JsonUtils.getString("msg", object);
                        handler.sendMessage(message);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached after a null body or an exception. obj stays null, so only the
                // no-network toast can appear.
                handler.sendEmptyMessage(MSG_LOAD_FAILED);
            }
        });
    }

    /**
     * Rebinds every row to its download task, e.g. after an install done in another screen.
     */
    private void refreshDownloadState() {
        // A copy, so the background binding never iterates the list that handleMessage may clear.
        final List<MarketApp> apps = new ArrayList<MarketApp>(platformList);
        RequestHelper.runInThreadPool(new Runnable() {
            @Override
            public void run() {
                MarketApp.bindDownloadTasks(TAG, activity.getApplicationContext(), apps);
                handler.sendEmptyMessage(MSG_UPDATE_DOWNLOAD_STATE);
            }
        });
    }

    private void initViews() {
        try {
            loadAnimView = rootView.findViewById(R.id.common_loadview);
            loadAnimView.inflateWithRetry(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadPlatforms();
                }
            });
            listView = rootView.findViewById(R.id.listView);
            adapter = new PlatformListAdapter(activity, platformList, listView);
            adapter.setListener(new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // The position indexes platformList, which is the adapter's own list.
                    MarketApp app = platformList.get(position);
                    // A build with no task starts a new download. Otherwise the click acts on the
                    // task's current state.
                    if (app.downloadTask == null) {
                        GameFragment.startDownload(activity, app, view);
                    } else {
                        AppListAdapter.handleDownloadClick(activity, app.downloadTask);
                    }
                }
            });
            listView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by GamePlatformActivity for every progress report of the download manager.
     */
    public void updateDownloadProgress(long downloadId) {
        // Null until initViews has run; progress reports arriving before then are dropped.
        if (adapter != null) {
            adapter.updateDownloadView(downloadId);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // A message can arrive after the activity is gone. Touching views then is skipped.
            if (AppUtils.isActivityDestroyed(activity)) {
                return;
            }
            switch (msg.what) {
                case MSG_LOAD_SUCCESS:
                    hideLoading();
                    // Cleared and refilled in place because the adapter was built around this list
                    // instance.
                    platformList.clear();
                    platformList.addAll(loadedList);
                    adapter.notifyDataSetChanged();
                    // The empty view appears only after a successful load with no items. A failure
                    // shows the fail view instead.
                    if (platformList.isEmpty()) {
                        loadAnimView.showDataEmpty();
                    }
                    break;
                case MSG_LOAD_FAILED:
                    hideLoading();
                    // When the network is down, its toast replaces any server message.
                    if (!AppUtils.isNetworkAvailable(activity.getApplicationContext())) {
                        Toast.makeText(activity.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
                    } else if (msg.obj instanceof String) {
                        Toast.makeText(activity.getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                    }
                    loadAnimView.showLoadFail();
                    break;
                case MSG_UPDATE_DOWNLOAD_STATE:
                    adapter.notifyDataSetChanged();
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
        // Without the extra this is null. Encoding it then throws, and the load ends in the
        // failure view.
        gameName = activity.getIntent().getStringExtra(GamePlatformActivity.EXTRA_GAME_NAME);
        AppLog.log(TAG, "gameName=" + gameName);
        initViews();
        loadPlatforms();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume follows onCreateView, which loads the tasks with the list.
        if (!isFirstResume) {
            refreshDownloadState();
        }
        isFirstResume = false;
    }
}
