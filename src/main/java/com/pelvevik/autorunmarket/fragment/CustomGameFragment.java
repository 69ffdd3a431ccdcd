/*
 * Shows a list of games read from /system/local_game.txt, with a download action on each entry.
 * onCreateView, a retry click, a refresh or refreshData calls requestPage, which hands the read to
 * a thread pool in fetchPage. The worker parses the JSON array into MarketApp objects, stores them
 * as one page in pageList and posts a message code to handler. handleMessage receives that code,
 * flattens pageList into gameList, which the adapter displays, and switches between the list,
 * loading, empty and failure views. fetchPage sets maxPage to 1, so once a page is stored,
 * load-more requests end at the check in requestPage.
 */
package com.pelvevik.autorunmarket.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.handler.MessageTarget;
import app.handler.WeakHandler;
import handler.ItemClickListener;
import handler.MessageCallback;

import com.download.manager.DownloadTask;
import com.pelvevik.autorunmarket.adapter.AppListAdapter;
import com.pelvevik.autorunmarket.bean.MarketApp;
import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.autorunmarket.config.RequestHelper;
import com.pelvevik.autorunmarket.tool.AppUtils;
import com.pelvevik.autorunmarket.view.CommonLoadAnimView;
import com.pelvevik.autorunmarket.view.PullToRefreshListView;
import com.pelvevik.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomGameFragment extends Fragment implements MessageCallback, MessageTarget {
    private static final String TAG = CustomGameFragment.class.getSimpleName();

    /**
     * Page positions in pageList are offset by this value, both when checking against maxPage and
     * when inserting.
     */
    private static final int FIRST_PAGE = 0;
    private static final String LOCAL_GAME_PATH = "/system/local_game.txt";

    public Activity activity;
    public View rootView;

    private PullToRefreshListView listView = null;
    private AppListAdapter adapter = null;
    private CommonLoadAnimView loadAnimView;

    private final int loadType = 1;

    private DisplayImageOptions imageOptions = null;

    private Handler handler = null;
    /**
     * The adapter holds this same list instance, so rebuildGameList clears and refills it in place
     * instead of replacing it.
     */
    private List<MarketApp> gameList = null;
    /**
     * One list of apps per loaded page, in page order; gameList is their concatenation.
     */
    private List<List<MarketApp>> pageList = null;
    /**
     * Counts stored pages and is the next page to request; it stays at FIRST_PAGE while nothing
     * has loaded.
     */
    private int pageIndex = FIRST_PAGE;
    /**
     * Zero means the page count is unknown and every request goes ahead; fetchPage sets it to 1.
     */
    private int maxPage = 0;

    private View noDataLayout = null;
    private TextView noDataText = null;

    private String extraText = "";
    private String tipText = null;
    private String placeholder = "";

    /**
     * Lets updateAllDownloadState skip a new background pass while one is running.
     */
    private boolean isRefreshing = false;
    /**
     * The first resume follows onCreateView, which has just started a full load, so the
     * download-state refresh is skipped that time.
     */
    private boolean isFirstResume = true;

    public CustomGameFragment() {
        // Messages sent to this handler arrive in handleMessage through the MessageTarget
        // interface.
        handler = new WeakHandler(this);
        gameList = new ArrayList<MarketApp>();
        pageList = new ArrayList<List<MarketApp>>();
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

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // Messages that arrive after the activity is gone are dropped, so no view or toast is
            // touched.
            if (AppUtils.isActivityDestroyed(activity)) {
                return;
            }

            hideLoading();

            switch (msg.what) {
            // A read or parse failure. With nothing loaded yet it escalates to 1002, the full
            // failure view; otherwise, with a list already shown, it only shows the 1003 toast.
            case 1001: {
                listView.finishRefresh(false);

                if (msg.obj != null && msg.obj instanceof String) {
                    Toast.makeText(activity.getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                }

                if (pageIndex == FIRST_PAGE) {
                    handler.sendEmptyMessage(1002);
                } else {
                    handler.sendEmptyMessage(1003);
                }
                break;
            }
            case 1002: {
                hideLoading();
                if (!AppUtils.isNetworkAvailable(activity.getApplicationContext())) {
                    Toast.makeText(activity.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
                }

                // The failure view carries the retry button set up in initViews, which requests
                // pageIndex again.
                loadAnimView.showLoadFail();

                listView.setVisibility(View.INVISIBLE);
                listView.setEnabled(false);
                break;
            }
            case 1003: {
                hideLoading();
                Toast.makeText(activity.getApplicationContext(), R.string.load_data_fail, Toast.LENGTH_SHORT).show();
                break;
            }
            // The first page is ready. For example, a file with 3 valid entries leaves one page,
            // gameList with 3 apps and maxPage 1, so load-more is turned off and 1006 closes the
            // refresh state; a file with no valid entries shows the empty view.
            case 1005 : {
                listView.setVisibility(View.VISIBLE);
                listView.setEnabled(true);
                listView.finishRefresh(false);

                hideLoading();
                rebuildGameList();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                if (gameList.size() <= 0) {
                    loadAnimView.showDataEmpty();
                } else if (1 == maxPage) {
                    listView.setLoadMoreEnabled(false);
                    handler.sendEmptyMessage(1006);
                } else {
                    listView.setLoadMoreEnabled(true);
                }
                listView.setVisibility(View.VISIBLE);
                break;
            }
            case 1006: {
                listView.finishRefresh(true);
                break;
            }
            // A later page. When the adapter exists, control falls through into case 1, so the
            // adapter is notified after the merge.
            case 1004 : {
                listView.finishRefresh(false);

                rebuildGameList();
                if (adapter == null) {
                    break;
                }
            }
            // Posted by updateAllDownloadState after download tasks are rebound.
            case 1: {
                if (adapter == null) {
                    break;
                }
                adapter.notifyDataSetChanged();
                break;
            }
            default:
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the fragment monitor, the same one fetchPage and updateAllDownloadState lock, so
     * gameList is never rebuilt while a worker inserts a page or binds tasks.
     */
    private synchronized void rebuildGameList() {
        try {
            gameList.clear();
            if (pageList == null || pageList.size() <= 0) {
                return;
            }

            AppLog.info(TAG, "pageList.size=" + pageList.size());
            for (int i = 0, count = pageList.size(); i < count; ++i) {
                List<MarketApp> pageApps = pageList.get(i);
                gameList.addAll(pageApps);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void requestPage(int requestPageIndex, final boolean firstPage) {
        // With maxPage 1, a request for page 1 stops here: no file read, just 1006 after 500 ms to
        // end the load-more state. Page 0 always goes through.
        if (maxPage != 0 && requestPageIndex + FIRST_PAGE >= maxPage) {
            handler.sendEmptyMessageDelayed(1006, 500);
            return;
        }

        AppLog.info(TAG, "获取第" + requestPageIndex + "页的数据");

        if (firstPage) {
            AppLog.info(TAG, "刷新首页");
            // Clearing here, before the worker runs, means the new first page is inserted at index
            // 0 of an empty list.
            pageList.clear();
        }

        fetchPage(requestPageIndex);
    }

    // Reads the local game list in the background and reports the result to the handler.
    private void fetchPage(final int fetchPosition) {
        RequestHelper.runInThreadPool(new Runnable() {
            @Override
            public void run() {
                try {
                    String data = readLocalGameFile();
                    if (AppConfig.isFeatureOff()) {
                        AppLog.info(TAG, "get data=" + data);
                    }

                    if (data == null) {
                        handler.sendEmptyMessage(1001);
                        return;
                    }

                    // The file holds a bare array; wrapping it under "recom" gives it the shape
                    // parseGameList reads.
                    JSONObject obj = new JSONObject();
                    obj.put("recom", new JSONArray(data));

                    // The local file is treated as exactly one page.
                    maxPage = 1;
                    List<MarketApp> buildGameList = parseGameList(activity.getApplicationContext(), obj);

                    // An empty or failed parse adds no page and leaves pageIndex unchanged, and
                    // 1005 then shows the empty view.
                    // pageList is cleared and merged on the UI thread.
                    synchronized (CustomGameFragment.this) {
                        if (buildGameList != null && buildGameList.size() > 0) {
                            pageList.add(fetchPosition + FIRST_PAGE, buildGameList);
                            ++pageIndex;
                        }
                    }

                    // The first page goes to 1005, which also resets the list visibility; any
                    // other page goes to 1004, which only merges and notifies.
                    if (fetchPosition == FIRST_PAGE) {
                        handler.sendEmptyMessage(1005);
                    } else {
                        handler.sendEmptyMessage(1004);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    handler.sendEmptyMessage(1001);
                }
            }
        });
    }

    /**
     * Checks existence and file type but not readability, so it can return true while
     * readLocalGameFile still returns null.
     */
    public static boolean hasLocalGameFile() {
        boolean hasFile = false;
        try {
            File file = new File(LOCAL_GAME_PATH);
            if (!file.exists() || !file.isFile()) {
                return hasFile;
            }

            hasFile = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasFile;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_gametool_layout, container, false);

        initBehavior();
        initViews();

        showLoading();

        // Each new view starts a fresh first-page load, which clears pageList.
        requestPage(FIRST_PAGE, true);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // On later resumes, download states may have changed while the fragment was hidden, so
        // tasks are rebound.
        if (isFirstResume == false) {
            updateAllDownloadState(false);
        }
        isFirstResume = false;
    }

    private void initBehavior() {
    }

    private void initImageOptions() {
        final int defaultResID = R.drawable.app_default_icon_corner;

        imageOptions = new DisplayImageOptions.Builder()
        .showStubImage(defaultResID)
        .showImageForEmptyUri(defaultResID)
        .showImageOnFail(defaultResID)
        .cacheInMemory(false)
        .cacheOnDisk(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
    }

    private void initViews() {
        try {
            noDataLayout = rootView.findViewById(R.id.mianZeLay);
            noDataText = rootView.findViewById(R.id.mianZeText);

            loadAnimView = rootView.findViewById(R.id.common_loadview);
            // Retry requests pageIndex, which is still FIRST_PAGE when nothing has loaded, so it
            // repeats the first-page read without clearing pageList.
            loadAnimView.inflateWithRetry(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLoading();
                    requestPage(pageIndex, false);
                }
            });

            listView = rootView.findViewById(R.id.listView);
            adapter = new AppListAdapter(activity, gameList, listView);
            adapter.setListener(new ItemClickListener() {
                @Override
                public void onItemClick(View view, int pos) {
                    // pos indexes the flattened gameList that the adapter shows. An app with no
                    // task starts a new download; an existing task goes to the adapter's click
                    // handling.
                    MarketApp app = gameList.get(pos);
                    if (app == null) {
                        return;
                    }

                    if (app.downloadTask == null) {
                        GameFragment.startDownload(activity, app, view);
                    } else {
                        AppListAdapter.handleDownloadClick(activity, app.downloadTask);
                    }
                }
            });

            listView.setAdapter(adapter);
            // The refresh listener below stays attached, but pull-to-refresh cannot fire while
            // this is off.
            listView.setRefreshEnabled(false); // disable pull-to-refresh
            listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    showLoading();
                    // Resetting pageIndex here makes the next page count start again from zero
                    // after pageList is cleared.
                    pageIndex = FIRST_PAGE;
                    requestPage(pageIndex, true);
                }

            }); // load first page
            // Stays off until the 1005 handler decides from maxPage whether more pages exist.
            listView.setLoadMoreEnabled(false); // load more config
            listView.setOnLoadMoreListener(new PullToRefreshListView.OnLoadMoreListener() {

                @Override
                public void onLoadMore() {
                    requestPage(pageIndex, false);
                }

            });
            // The notice area appears only when tipText has text.
            if (TextUtils.isEmpty(tipText)) {
                noDataLayout.setVisibility(View.GONE);
                noDataText.setText("");
            } else {
                noDataLayout.setVisibility(View.VISIBLE);
                noDataText.setText(tipText);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a null object or a JSON error such as a missing "recom" key, and otherwise
     * a list that may be empty. Each kept app is given the existing download task found by its
     * package key, so rows show their current download state.
     */
    public static List<MarketApp> parseGameList(Context context, JSONObject obj) {
        if (obj == null) {
            return null;
        }

        try {
            List<MarketApp> buildGameList = new ArrayList<MarketApp>();
            JSONArray jobjs = obj.getJSONArray("recom");
            AppLog.info(TAG, "praseStringToList:" + jobjs.toString());
            for (int i = 0, len = jobjs.length(); i < len; ++i) {
                // An entry that is not an object gives null, which fromDetailJson turns into a
                // skipped app.
                JSONObject jobj = jobjs.optJSONObject(i);
                MarketApp app = MarketApp.fromDetailJson(TAG, jobj);
                if (app == null) {
                    continue;
                }

                DownloadTask task = MarketApp.findDownloadTask(context, app.getPackageKey());
                app.downloadTask = task;
                buildGameList.add(app);
            }

            return buildGameList;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the whole file decoded as UTF-8, or null if the file is missing, unreadable or fails
     * to read; the stream is closed in the finally block on every path.
     */
    private static String readLocalGameFile() {
        FileInputStream fp = null;
        try {
            File file = new File(LOCAL_GAME_PATH);
            if (!file.exists() || !file.isFile() || !file.canRead()) {
                return null;
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            fp = new FileInputStream(file);
            byte[] buf = new byte[1024];
            int len;
            while ((len = fp.read(buf, 0, buf.length)) != -1) {
                // The bytes are decoded once at the end, so a multi-byte character split across
                // two chunks stays whole.
                out.write(buf, 0, len);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();

            AppLog.error(TAG, e);
        } finally {
            if (fp != null) {
                try {
                    fp.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    @Override
    public void updateAllDownloadState(boolean isFromMain) {
        AppLog.info(TAG, "updateAllDownloadState isFromMain=" + isFromMain);

        // While a background pass is still running, further calls return without queuing another.
        if (isRefreshing) {
            return;
        }

        RequestHelper.runInThreadPool(new Runnable() {
            @Override
            public void run() {
               // Set on the worker, so the flag covers the whole pass, including the early return
               // for an empty list.
               isRefreshing = true;

               try {
                   if (gameList == null || gameList.size() <= 0) {
                       return;
                   }

                   // gameList is cleared and refilled on the UI thread in rebuildGameList.
                   synchronized (CustomGameFragment.this) {
                       MarketApp.bindDownloadTasks(TAG, activity.getApplicationContext(), gameList);
                   }
                   // The handler is created in the constructor, so the message path is the one
                   // normally taken; message 1 then notifies the adapter in handleMessage.
                   if (handler != null) {
                       handler.sendEmptyMessage(1);
                   } else if (activity != null) {
                       activity.runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                               if (adapter != null) {
                                   adapter.notifyDataSetChanged();
                               }
                           }
                       });
                   }
               } catch (Exception e) {
                   e.printStackTrace();
               } finally {
                   isRefreshing = false;
               }
            }
        });
    }

    @Override
    public void onDownloadComplete(long taskId) {
    }

    /**
     * Only the row for this download is redrawn, not the whole list.
     */
    @Override
    public void onDownloadProgress(long downloadId) {
        try {
            if (adapter != null) {
                adapter.updateDownloadView(downloadId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the first page with the spinner shown; requestPage clears pageList before the read.
     */
    public void refreshData() {
        AppLog.info(TAG, "refreshGameDataByServer");
        try {
            showLoading();

            requestPage(FIRST_PAGE, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
