package com.pelvevik.autorunmarket.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import app.handler.MessageTarget;
import app.handler.WeakHandler;

import com.app.slient.install.AppManager;
import com.download.manager.DownloadManager2;
import com.download.manager.DownloadTask;
import com.pelvevik.autorunmarket.GamePlatformActivity;
import com.pelvevik.autorunmarket.adapter.GameListAdapter;
import com.pelvevik.autorunmarket.bean.AppSummary;
import com.pelvevik.autorunmarket.bean.MarketApp;
import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.autorunmarket.config.RequestHelper;
import com.pelvevik.autorunmarket.tool.AppUtils;
import com.pelvevik.autorunmarket.tool.JsonUtils;
import com.pelvevik.autorunmarket.view.CommonLoadAnimView;
import com.pelvevik.autorunmarket.view.PullToRefreshListView;
import com.pelvevik.market.R;

import handler.MessageCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "nameList" tab: a paged list of game names. A row opens the platform list of that game,
 * where the builds are downloaded. The static helpers start and remove game downloads for every
 * market screen.
 */
public class GameFragment extends Fragment implements MessageCallback, MessageTarget {
    private static final String TAG = GameFragment.class.getSimpleName();

    public static final String KEY_TID = "tid";
    public static final String KEY_DES = "des";
    public static final String KEY_STYPE = "stype";

    /**
     * Pages are numbered from 0. Page p is cached in pageList slot p + FIRST_PAGE_INDEX.
     */
    private static final int FIRST_PAGE_INDEX = 0;

    private static final int MSG_REQUEST_PAGE_FAIL = 1001;
    private static final int MSG_INIT_DATA_FAIL = 1002;
    private static final int MSG_REQUEST_PAGE_FAIL_REMIND = 1003;
    private static final int MSG_REQUEST_PAGE_SUCCESS = 1004;
    private static final int MSG_INIT_DATA_SUCCESS = 1005;
    private static final int MSG_NO_MORE_DATA = 1006;

    public Activity activity;
    public View rootView;

    private Handler handler = new WeakHandler(this);

    private CommonLoadAnimView loadAnimView;
    private PullToRefreshListView listView;
    private GameListAdapter adapter;
    private List<AppSummary> dataList = new ArrayList<AppSummary>();
    /**
     * One entry per loaded page, in page order. dataList is these pages flattened.
     */
    private List<List<AppSummary>> pageList = new ArrayList<List<AppSummary>>();

    /**
     * Also the index of the next page to request. It counts only pages that had rows.
     */
    private int loadedPageCount = 0;
    /**
     * Total page count from the server. 0 means unknown, so no upper limit is applied.
     */
    private int totalPages = 0;

    private String categoryId = "";
    private String description = null;
    private String searchType = "";

    private View noticeLayout;
    private TextView noticeText;

    /**
     * Starts a game download keyed "pack_"+id and binds the new task to the app, so the row that
     * was tapped follows its progress, and queues its silent install for when the download is
     * done. v is the tapped button.
     */
    public static void startDownload(Activity activity, MarketApp app, View v) {
        try {
            if (activity == null || app == null) {
                AppLog.log(TAG, "startDownload has param is null");
                return;
            }
            Context context = activity.getApplicationContext();
            if (!AppUtils.isNetworkAvailable(context)) {
                Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT).show();
                return;
            }
            DownloadManager2 dm = AppConfig.getDownloadManager();
            String key = app.getPackageKey();
            // The task is fetched by key only when the add succeeded.
            boolean added = dm.addGameTask(app.name, key, app.iconUrl, app.downloadUrl, app.size,
                    DownloadTask.TaskType.GAME_TYPE);
            AppLog.log(TAG, "startDownload key=" + key + ", added=" + added);
            DownloadTask task = added ? dm.getTaskByPack(key) : null;
            // Bound before the null check, so a failed add also clears any earlier binding.
            app.downloadTask = task;
            if (task == null) {
                Toast.makeText(context, R.string.download_fail, Toast.LENGTH_SHORT).show();
                return;
            }
            task.scheduleUpdateNow();
            DownLoadFragment.addToInstallQueue(TAG, context, task);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the game's download (task, row and file) and uninstalls the game if it is installed.
     */
    public static void uninstallGame(Context context, DownloadTask task) {
        try {
            if (context == null || task == null) {
                AppLog.log(TAG, "uninstallGame has param is null");
                return;
            }
            AppLog.log(TAG, "uninstallGame gamename=" + task.gameName);
            // Uninstalls only an installed game with a known package name. The call is async, so
            // the task is removed without waiting for it.
            if (!TextUtils.isEmpty(task.packageName) && AppUtils.isAppInstalled(context, task.packageName)) {
                AppManager.getInstance().uninstallSilentAsync(context, task.packageName);
            }
            DownLoadFragment.deleteTask(task);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showLoadingView() {
        if (loadAnimView != null) {
            loadAnimView.showLoading();
        }
    }

    private void hideLoadingView() {
        if (loadAnimView != null) {
            loadAnimView.hideLoading();
        }
    }

    /**
     * Refills dataList in place from the cached pages, since the adapter holds that list.
     */
    private void flattenPages() {
        dataList.clear();
        for (int i = 0; i < pageList.size(); i++) {
            dataList.addAll(pageList.get(i));
        }
    }

    private void requestPage(int page, boolean clearOldData) {
        // For example, with totalPages 3, pages 0 to 2 load, and a request for page 3 only reports
        // no more data after 500 ms.
        if (totalPages != 0 && ((page + FIRST_PAGE_INDEX) >= totalPages)) {
            handler.sendEmptyMessageDelayed(MSG_NO_MORE_DATA, 500);
            return;
        }
        AppLog.log(TAG, "获取第" + page + "页的数据");
        // Only the page cache is emptied here. dataList keeps the old rows on screen until the
        // reply is flattened into it.
        if (clearOldData) {
            pageList.clear();
        }
        fetchPage(page);
    }

    /**
     * The same request as the tool tab's; the page lists the game names under "recom".
     */
    private void fetchPage(final int page) {
        RequestHelper.runInThreadPool(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("plat", AppConfig.platform);
                    params.put("act", searchType);
                    params.put("t", AppUtils.getTimestamp(true));
                    params.put("spid", AppConfig.getSpid(activity));
                    params.put("tid", categoryId);
                    params.put("p", String.valueOf(page));
                    String url = AppConfig.apiBaseUrl + AppUtils.buildQuery(params, null) + "&c="
                            + AppUtils.sign(params, "SIGN_KEY_PLACEHOLDER", "#");
                    if (AppConfig.isFeatureOff()) {
                        AppLog.log(TAG, "get data url=" + url);
                    }
                    String content = AppUtils.decodeResponse(AppUtils.httpGet(url));
                    if (AppConfig.isFeatureOff()) {
                        AppLog.log(TAG, "get data=" + content);
                    }
                    if (content != null) {
                        JSONObject object = new JSONObject(content);
                        if ("200".equals(JsonUtils.getString("code", object))) {
                            JSONObject data = JsonUtils.getJSONObject("data", object);
                            // "page" is the total page count. A negative value leaves the old
                            // total in place.
                            int p = JsonUtils.optInt("page", data, 0);
                            if (p >= 0) {
                                totalPages = p;
                            }
                            List<AppSummary> list = parseGameList(data);
                            // An empty page is neither cached nor counted, so the next load asks
                            // for the same page again. The success message is still sent.
                            if (list != null && list.size() > 0) {
                                // Pages must arrive in order: inserting at this slot needs exactly
                                // that many earlier pages in pageList.
                                pageList.add(page + FIRST_PAGE_INDEX, list);
                                loadedPageCount++;
                            }
                            // Page 0 takes the first-load path, which also decides whether
                            // load-more stays on.
                            handler.sendEmptyMessage(page == FIRST_PAGE_INDEX ? MSG_INIT_DATA_SUCCESS
                                    : MSG_REQUEST_PAGE_SUCCESS);
                            return;
                        }
                        // The server refused. Its "msg", if any, is toasted before the usual
                        // failure handling.
                        Message message = handler.obtainMessage(MSG_REQUEST_PAGE_FAIL);
                        message.obj = JsonUtils.getString("msg", object);
                        handler.sendMessage(message);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached on no response or any exception. No message text is attached.
                handler.sendEmptyMessage(MSG_REQUEST_PAGE_FAIL);
            }
        });
    }

    /**
     * Returns null when the data object or its "recom" array is missing.
     */
    private static List<AppSummary> parseGameList(JSONObject data) {
        JSONArray array = JsonUtils.getJsonArray("recom", data);
        if (array == null) {
            return null;
        }
        List<AppSummary> list = new ArrayList<AppSummary>();
        for (int i = 0; i < array.length(); i++) {
            AppSummary summary = AppSummary.fromJson(TAG, array.optJSONObject(i));
            // Rows that fail to parse are skipped.
            if (summary != null) {
                list.add(summary);
            }
        }
        return list;
    }

    private void readArguments() {
        try {
            Bundle args = getArguments();
            // Missing arguments throw and are caught, leaving the defaults. An absent tid makes
            // categoryId null.
            categoryId = args.getString(KEY_TID);
            AppLog.log(TAG, "tid=" + categoryId);
            if (args.containsKey(KEY_DES)) {
                description = args.getString(KEY_DES);
            }
            if (args.containsKey(KEY_STYPE)) {
                searchType = args.getString(KEY_STYPE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        try {
            noticeLayout = rootView.findViewById(R.id.mianZeLay);
            noticeText = rootView.findViewById(R.id.mianZeText);

            loadAnimView = rootView.findViewById(R.id.common_loadview);
            loadAnimView.inflateWithRetry(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLoadingView();
                    // Retry asks for the next unloaded page and keeps the cached ones.
                    requestPage(loadedPageCount, false);
                }
            });

            listView = rootView.findViewById(R.id.listView);
            adapter = new GameListAdapter(activity, dataList);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Positions count the list's header row.
                    int index = position - listView.getHeaderViewsCount();
                    if (index >= 0 && index < dataList.size()) {
                        GamePlatformActivity.start(activity, dataList.get(index).title);
                    }
                }
            });
            listView.setLoadMoreEnabled(true);
            listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    showLoadingView();
                    // A refresh resets the count and clears the cache before asking for the first
                    // page.
                    loadedPageCount = 0;
                    requestPage(loadedPageCount, true);
                }
            });
            listView.setOnLoadMoreListener(new PullToRefreshListView.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    // loadedPageCount is the next page index.
                    requestPage(loadedPageCount, false);
                }
            });
            if (TextUtils.isEmpty(description)) {
                noticeLayout.setVisibility(View.GONE);
                noticeText.setText("");
            } else {
                noticeLayout.setVisibility(View.VISIBLE);
                noticeText.setText(description);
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
        rootView = inflater.inflate(R.layout.fragment_gametool_layout, container, false);
        readArguments();
        initViews();
        showLoadingView();
        requestPage(FIRST_PAGE_INDEX, true);
        return rootView;
    }

    /**
     * The rows show names only, so a page change just redraws them.
     */
    @Override
    public void updateAllDownloadState(boolean isFromMain) {
        AppLog.log(TAG, "updateAllDownloadState isFromMain=" + isFromMain);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDownloadComplete(long downloadId) {
        // 名称列表没有下载状态，空实现
    }

    @Override
    public void onDownloadProgress(long downloadId) {
        // 名称列表没有下载状态，空实现
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // Messages arriving after the activity is destroyed are dropped.
            if (AppUtils.isActivityDestroyed(activity)) {
                return;
            }
            // Every message, success or failure, ends the loading animation.
            hideLoadingView();
            switch (msg.what) {
                case MSG_INIT_DATA_SUCCESS:
                    listView.setVisibility(View.VISIBLE);
                    listView.setRefreshEnabled(true);
                    listView.stopLoadMore(false);
                    flattenPages();
                    adapter.notifyDataSetChanged();
                    if (dataList.size() <= 0) {
                        loadAnimView.showDataEmpty();
                    } else if (totalPages == 1) {
                        listView.setLoadMoreEnabled(false);
                        handler.sendEmptyMessage(MSG_NO_MORE_DATA);
                    } else {
                        listView.setLoadMoreEnabled(true);
                    }
                    break;
                case MSG_REQUEST_PAGE_SUCCESS:
                    listView.stopLoadMore(false);
                    flattenPages();
                    adapter.notifyDataSetChanged();
                    break;
                case MSG_NO_MORE_DATA:
                    listView.stopLoadMore(true);
                    break;
                case MSG_REQUEST_PAGE_FAIL:
                    listView.stopLoadMore(false);
                    if (msg.obj instanceof String) {
                        Toast.makeText(activity.getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                    }
                    // With nothing loaded, the failure takes the whole screen with a retry;
                    // otherwise it is only a toast.
                    handler.sendEmptyMessage(loadedPageCount == 0 ? MSG_INIT_DATA_FAIL : MSG_REQUEST_PAGE_FAIL_REMIND);
                    break;
                case MSG_INIT_DATA_FAIL:
                    if (!AppUtils.isNetworkAvailable(activity.getApplicationContext())) {
                        Toast.makeText(activity.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
                    }
                    loadAnimView.showLoadFail();
                    // INVISIBLE, not GONE, keeps the list's space in the layout.
                    listView.setVisibility(View.INVISIBLE);
                    listView.setRefreshEnabled(false);
                    break;
                case MSG_REQUEST_PAGE_FAIL_REMIND:
                    Toast.makeText(activity.getApplicationContext(), R.string.load_data_fail, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 刷新游戏列表数据
     */
    public void refreshGameDataByServer() {
        AppLog.log(TAG, "refreshGameDataByServer");
        showLoadingView();
        loadedPageCount = 0;
        // Same as a pull-down refresh.
        requestPage(FIRST_PAGE_INDEX, true);
    }
}
