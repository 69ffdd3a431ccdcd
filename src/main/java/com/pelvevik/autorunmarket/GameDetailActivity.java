/*
 * Shows one game's detail page: it reads the game id and name from the launching Intent, fetches
 * the detail JSON on a worker thread, parses it into gameInfo and posts a message to a main-thread
 * Handler that fills the views. The download button's text follows the state of the download task
 * found under the game's key. That text is refreshed from download-manager callbacks, which arrive
 * only while the activity is registered between onResume and onPause. Clicking the button starts,
 * pauses, resumes, restarts, installs or opens according to that state. A scroll listener fades
 * the title bar in as the game name scrolls past.
 */
package com.pelvevik.autorunmarket;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.download.manager.DownloadManager2;
import com.download.manager.DownloadTask;
import com.pelvevik.autorunmarket.adapter.AppListAdapter;
import com.pelvevik.autorunmarket.adapter.DownloadAdapter;
import com.pelvevik.autorunmarket.bean.MarketApp;
import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.autorunmarket.config.GameLauncher;
import com.pelvevik.autorunmarket.config.GameNoticeLoader;
import com.pelvevik.autorunmarket.fragment.GameFragment;
import com.pelvevik.autorunmarket.tool.AppUtils;
import com.pelvevik.autorunmarket.tool.JsonUtils;
import com.pelvevik.autorunmarket.tool.SerializableCache;
import com.pelvevik.autorunmarket.view.CommonLoadAnimView;
import com.pelvevik.autorunmarket.view.MyScrollView;
import com.pelvevik.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameDetailActivity extends BaseActivity implements OnClickListener,
        DownloadManager2.ProgressListener {
    private static final String TAG = GameDetailActivity.class.getSimpleName();
    /**
     * Message codes handled in initHandler; the success and update codes share one branch that
     * redraws the page from gameInfo.
     */
    private static final int MSG_LOAD_FAILED = 2;
    private static final int MSG_LOAD_SUCCESS = 3;
    private static final int MSG_UPDATE_VIEW = 1;
    private static final int MSG_RETRY = 4;
    /**
     * Stays null until a detail response parses; it is written on the worker thread in parseDetail
     * and read on the main thread after the handler message arrives.
     */
    private MarketApp gameInfo;
    private RelativeLayout titleLayout;
    private ImageView backButton;
    private TextView headTitle;
    private ImageView searchButton;
    private View topSplit;
    private CommonLoadAnimView loadView;
    private MyScrollView scrollView;
    private ImageView gameIcon;
    private TextView gameNameView;
    private RatingBar ratingBar;
    private TextView playNumView;
    private TextView gameSizeView;
    private HorizontalScrollView imageScrollView;
    private LinearLayout imageListLayout;
    private TextView gameDescription;
    private TextView downloadButton;
    private Handler handler;
    private DisplayImageOptions displayOptions;
    /**
     * From the "id" extra; it goes into the request's id array, the cache key and the
     * download-manager lookup key.
     */
    private String gameId;
    private String gameTitle;
    /**
     * Prefixed to gameId to name the saved raw response, so id "123" is cached under
     * "game_detail_123".
     */
    private final String cacheKeyPrefix = "game_detail_";

    /**
     * Copies the extras into fields and builds the image options shared by the icon and the
     * screenshots.
     */
    private void parseIntent() {

        try {
            Intent intent = this.getIntent();
            this.gameId = intent.getStringExtra("id");
            // gameTitle is only overwritten when the "name" extra is present.
            if (intent.hasExtra("name")) {
                this.gameTitle = intent.getStringExtra("name");
            }
            AppLog.log(GameDetailActivity.TAG, "detail: name="
                    + intent.getStringExtra("name") + ", id="
                    + intent.getStringExtra("id"));
            // The stub, empty-URI and failure states all show the same corner icon; RGB_565 uses
            // two bytes per pixel instead of four for ARGB_8888.
            this.displayOptions = new DisplayImageOptions.Builder()
                    .showStubImage(R.drawable.app_default_icon_corner)
                    .showImageForEmptyUri(R.drawable.app_default_icon_corner)
                    .showImageOnFail(R.drawable.app_default_icon_corner)
                    .cacheInMemory(true).cacheOnDisc(true)
                    .bitmapConfig(Config.RGB_565).build();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initHandler() {

        // A Handler built without a Looper binds to the constructing thread, here the main thread
        // from onCreate, so the loader thread can hand results back to the UI through it.
        this.handler = new Handler() {
            public void handleMessage(Message msg) {
                try {
                    // Messages that arrive after the activity is destroyed are dropped so that no
                    // detached views are touched.
                    if (AppUtils.isActivityDestroyed(GameDetailActivity.this)) {
                        return;
                    }
                    switch (msg.what) {
                        case MSG_LOAD_FAILED:
                            GameDetailActivity.this.hideLoading();
                            // The error view appears only when no detail was ever loaded; the
                            // no-network toast is an extra hint on top of it.
                            if (GameDetailActivity.this.gameInfo == null) {
                                GameDetailActivity.this.showLoadFail();
                                if (!AppUtils
                                        .isNetworkAvailable(GameDetailActivity.this)) {
                                    Toast.makeText(GameDetailActivity.this,
                                            R.string.no_network, Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                            break;
                        case MSG_LOAD_SUCCESS:
                        case MSG_UPDATE_VIEW:
                            GameDetailActivity.this.hideLoading();
                            GameDetailActivity.this.loadView.hideLoadFail();
                            GameDetailActivity.this.updateView();
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private void initViews() {

        try {
            this.titleLayout = this.findViewById(R.id.titleLay);
            this.backButton = this.findViewById(R.id.back);
            this.headTitle = this.findViewById(R.id.head_title);
            this.searchButton = this.findViewById(R.id.search);
            this.topSplit = this.findViewById(R.id.top_split);
            this.loadView = this.findViewById(R.id.common_loadview);
            this.scrollView = this.findViewById(R.id.scrollView);
            this.gameIcon = this.findViewById(R.id.gameIco);
            this.gameNameView = this.findViewById(R.id.gameName);
            this.ratingBar = this.findViewById(R.id.game_ratingbar);
            this.playNumView = this.findViewById(R.id.gamedetail_playNum);
            this.gameSizeView = this.findViewById(R.id.gamedetail_size);
            this.imageScrollView = this.findViewById(R.id.horiziontalScrollView);
            this.imageListLayout = this.findViewById(R.id.imageList);
            this.gameDescription = this.findViewById(R.id.gamedetail_text);
            this.downloadButton = this.findViewById(R.id.download);
            this.titleLayout.setOnClickListener(this);
            this.backButton.setOnClickListener(this);
            this.searchButton.setOnClickListener(this);
            this.downloadButton.setOnClickListener(this);
            // The retry action in the load view runs the whole fetch again.
            this.loadView.inflateWithRetry(new OnClickListener() {
                public void onClick(View v) {
                    GameDetailActivity.this.loadDetail();
                }
            });
            this.scrollView
                    .setScrollListener(new MyScrollView.ScrollListener() {
                        public void onScroll() {

                            try {
                                // The threshold is the bottom edge of the name view minus 20 px;
                                // past it the header shows the game name and the split line.
                                int scrollY = GameDetailActivity.this.scrollView
                                        .getScrollY();
                                int threshold = GameDetailActivity.this.gameNameView
                                        .getTop()
                                        + GameDetailActivity.this.gameNameView
                                                .getHeight() - 20;
                                if (scrollY > threshold) {
                                    GameDetailActivity.this.topSplit
                                            .setVisibility(View.VISIBLE);
                                    GameDetailActivity.this.headTitle
                                            .setText(GameDetailActivity.this.gameInfo.name);
                                } else {
                                    GameDetailActivity.this.topSplit
                                            .setVisibility(View.INVISIBLE);
                                    GameDetailActivity.this.headTitle
                                            .setText("");
                                }
                                // title bar fades in as the game name scrolls out of view
                                int alpha = (int) (1.0D / threshold * 255.0D * scrollY);
                                // With threshold 200, scrollY 100 gives 1/200*255*100 = 127.5,
                                // cast to 127; scrollY 250 gives 318, which is clamped to 255.
                                if (alpha >= 255) {
                                    alpha = 255;
                                }
                                // A zero or negative alpha leaves the bar fully transparent.
                                if (alpha > 0) {
                                    GameDetailActivity.this.titleLayout
                                            .setBackgroundColor(Color.argb(alpha,
                                                    255, 255, 255));
                                    return;
                                }
                                GameDetailActivity.this.titleLayout
                                        .setBackgroundColor(Color.argb(0, 255,
                                                255, 255));
                                return;

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showLoadFail() {

        if (this.loadView != null) {
            this.loadView.showLoadFail();
        }
    }

    /**
     * Expects an object with "code" "200" and a "data" array of exactly one detail object; any
     * other shape leaves gameInfo as it was.
     */
    private void parseDetail(String response) {

        try {
            JSONObject json = new JSONObject(response);
            String code = json.getString("code");
            if ("200".equals(code)) {
                JSONArray data = JsonUtils.getJsonArray("data",
                        json);
                if ((data != null) && (data.length() == 1)) {
                    JSONObject detail = (JSONObject) data
                            .opt(0);
                    this.gameInfo = MarketApp.fromDetailJson(TAG,
                            detail);
                    JSONArray images = JsonUtils.getJsonArray("imgs",
                            detail);
                    // The screenshot URLs from "imgs" are kept in gameInfo.tags in their original
                    // order; fillImageList and ImageDetailActivity read them from there.
                    this.gameInfo.tags = new ArrayList();
                    for (int k = 0; k < images.length(); k++) {
                        String imageUrl = images.get(k).toString();
                        this.gameInfo.tags.add(imageUrl);
                    }
                }
            }
        } catch (Exception e) {
            // Any parse error clears gameInfo, so the loader's null check reports a failure.
            this.gameInfo = null;
            e.printStackTrace();
        }
    }

    /**
     * Maps the task state to a button label; when there is no task, the plain download label is
     * shown.
     */
    private void updateDownloadButton() {

        try {
            DownloadTask task = this.gameInfo.downloadTask;
            if (task == null) {
                this.downloadButton.setText(R.string.download);
            } else {
                // Unknown state values return without changing the text; known codes are 1
                // pending, 2 running, 4 paused, 8 finished and 16 failed, going by the labels each
                // one sets.
                switch (task.state) {
                    default:
                        return;
                    case 1:
                        this.downloadButton.setText(R.string.download_pending);
                        break;
                    case 2:
                        this.downloadButton
                                .setText(getString(R.string.download_pause)
                                        + " (" + task.progressText + ")");
                        break;
                    case 4:
                        this.downloadButton
                                .setText(getString(R.string.download_again)
                                        + " (" + task.progressText + ")");
                        break;
                    case 16:
                        this.downloadButton.setText(R.string.download_fail);
                        DownloadAdapter.bindErrorText(task, null);
                        break;
                    // In state 8 the label depends on install status; onClick reads this label
                    // back to decide between installing and opening.
                    case 8:
                        if (task.isInstalled()) {
                            if (task.isSupported()) {
                                this.downloadButton
                                        .setText(R.string.button_open);
                            } else {
                                this.downloadButton.setText(
                                        R.string.button_installing);
                            }
                        } else if (task.isInstallFailed()) {
                            this.downloadButton.setText(
                                    R.string.button_install);
                        } else {
                            this.downloadButton.setText(
                                    R.string.button_installing);
                        }
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fillImageList() {

        try {
            // without screenshots, four placeholder images are shown
            int imageCount = 4;
            if ((this.gameInfo.tags != null) && (this.gameInfo.tags.size() > 0)) {
                imageCount = this.gameInfo.tags.size();
            }
            // imageCount is always at least 1 here, so old views are always cleared before new
            // ones are added, and repeated updateView calls do not duplicate screenshots.
            if (imageCount > 0) {
                this.imageListLayout.removeAllViews();
            }
            for (int j = 0; j < imageCount; j++) {
                ImageView imageView = new ImageView(this);
                // Each slot starts in a fixed 100×178 dp frame; the first slot has only a right
                // margin and the rest have 10 px on both sides.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        AppUtils.dpToPx(this, 100), AppUtils.dpToPx(this, 178));
                if (j == 0) {
                    layoutParams.setMargins(0, 0, 10, 0);
                } else {
                    layoutParams.setMargins(10, 0, 10, 0);
                }
                imageView.setLayoutParams(layoutParams);
                imageView.setScaleType(ScaleType.FIT_XY);
                // Placeholder slots pass an empty URI, which shows the empty-URI drawable set in
                // displayOptions.
                String imageUrl = "";
                if (this.gameInfo.tags != null && j < this.gameInfo.tags.size()) {
                    imageUrl = this.gameInfo.tags.get(j);
                }
                ImageLoader.getInstance().displayImage(imageUrl, imageView,
                        this.displayOptions, new ImageLoadingListener() {
                            public void onLoadingCancelled(String uri, View view) {
                            }

                            public void onLoadingComplete(String uri,
                                    View view, Bitmap loadedImage) {

                                // After a load succeeds, the fixed frame is dropped and the view
                                // wraps the bitmap's own size.
                                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView
                                        .getLayoutParams();
                                layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                                layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                imageView.setLayoutParams(layoutParams);
                            }

                            public void onLoadingFailed(String uri, View view,
                                    FailReason failReason) {
                            }

                            public void onLoadingStarted(String uri, View view) {
                            }
                        });
                // The loop index is captured so that each tap opens the image viewer at that
                // position in the full URL list.
                final int index = j;
                imageView.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        ImageDetailActivity.launch(GameDetailActivity.this,
                                GameDetailActivity.this.gameInfo.tags, index);
                    }
                });
                this.imageListLayout.addView(imageView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the id and name extras that parseIntent reads back.
     */
    public static void start(Context context, String id, String name) {

        try {
            Intent intent = new Intent(context, GameDetailActivity.class);
            intent.putExtra("id", id);
            intent.putExtra("name", name);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks the task up by the key built from gameId, lets checkTaskRecord replace it, stores the
     * result on gameInfo and redraws the button; gameInfo must already be set.
     */
    private void refreshDownloadState() {

        try {
            if (TextUtils.isEmpty(this.gameId)) {
                this.gameInfo.downloadTask = null;
            } else {
                DownloadTask task = AppConfig.getDownloadManager().getTaskByPack(
                        MarketApp.buildKeyFromId(this.gameId));
                AppLog.log(TAG, "updateDownLoadView");
                if (task != null) {
                    task = AppConfig.getDownloadManager().checkTaskRecord(
                            getApplicationContext(), task);
                }
                this.gameInfo.downloadTask = task;
            }
            updateDownloadButton();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills every detail view from gameInfo; it runs on the main thread from the handler.
     */
    private void updateView() {

        try {
            AppLog.log(TAG, "updateView");
            this.scrollView.setVisibility(View.VISIBLE);
            refreshDownloadState();
            // INVISIBLE rather than GONE keeps the button's space in the layout when there is no
            // download URL.
            if (!TextUtils.isEmpty(this.gameInfo.downloadUrl)) {
                this.downloadButton.setVisibility(View.VISIBLE);
            } else {
                this.downloadButton.setVisibility(View.INVISIBLE);
            }
            ImageLoader.getInstance().displayImage(this.gameInfo.iconUrl,
                    this.gameIcon, this.displayOptions);
            this.gameNameView.setText(this.gameInfo.name);
            // The download count is shown with a fixed text suffix.
            this.playNumView.setText(this.gameInfo.downloadCount + "人在玩");
            if (!TextUtils.isEmpty(this.gameInfo.score)) {
                // The score is parsed as a float and truncated, so "4.7" sets progress 4.
                int i = (int) Float.parseFloat(this.gameInfo.score);
                this.ratingBar.setProgress(i);
            } else {
                this.ratingBar.setProgress(0);
            }
            AppListAdapter.setFileSizeText(getApplicationContext(),
                    this.gameInfo.size, this.gameSizeView);
            this.gameDescription.setText(this.gameInfo.description);
            fillImageList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a network connection it posts a failure straight away; otherwise it shows loading
     * and does the request off the main thread.
     */
    private void loadDetail() {

        if (AppUtils.isNetworkAvailable(this)) {
            showLoading();
            new Thread(new Runnable() {
                public void run() {

                    try {
                        String cacheKey = cacheKeyPrefix
                                + GameDetailActivity.this.gameId;
                        HashMap<String, String> params = new HashMap();
                        params.put("act", "game");
                        params.put("plat", AppConfig.platform);
                        params.put("t", AppUtils.getTimestamp(true));
                        // Platform, timestamp and spid accompany the act and id parameters; the id
                        // goes in as a one-element JSON array such as ["123"].
                        params.put("spid", AppConfig
                                .getSpid(getApplicationContext()));
                        JSONArray jsonArray = new JSONArray();
                        jsonArray.put(GameDetailActivity.this.gameId);
                        AppLog.log(TAG, "search id=" + jsonArray.toString());
                        params.put("id", jsonArray.toString());
                        // the request carries a signature of its parameters in "c"
                        String query = AppUtils.buildQuery(params, null);
                        String url = AppConfig.apiBaseUrl + query + "&c="
                                + AppUtils.sign(params, "YOUR_SIGN_SECRET", "#");
                        // The full signed URL is logged only when AppConfig.isFeatureOff() returns
                        // true.
                        if (AppConfig.isFeatureOff()) {
                            AppLog.log(TAG, "game detail url=" + url);
                        }
                        String response = AppUtils.decodeResponse(AppUtils
                                .httpGet(url));
                        AppLog.log(TAG, "game detail data=" + response);
                        // The raw response is saved before parsing, so it is cached even when it
                        // does not parse into a detail.
                        if (response != null) {
                            SerializableCache.saveObject(GameDetailActivity.this, response,
                                    cacheKey);
                            GameDetailActivity.this.parseDetail(response);
                            // Only a parsed detail returns early; a null response, a failed parse
                            // or an exception falls through to the failure message below.
                            if (GameDetailActivity.this.gameInfo != null) {
                            	AppLog.log(TAG, "gameInfo != null");
                                GameDetailActivity.this.handler
                                        .sendEmptyMessage(MSG_UPDATE_VIEW);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    GameDetailActivity.this.handler
                            .sendEmptyMessage(MSG_LOAD_FAILED);
                }
            }).start();
        } else {
            this.handler.sendEmptyMessage(MSG_LOAD_FAILED);
        }
    }

    public void showLoading() {

        if (this.loadView != null) {
            this.loadView.showLoading();
        }
    }

    public void hideLoading() {

        if (this.loadView != null) {
            this.loadView.hideLoading();
        }
    }

    /**
     * A progress event only redraws the label from the task already held; onDeleteUpdate instead
     * queries the manager again, because the task may no longer exist.
     */
    @Override
    public void onProgress(long downId) {
        AppLog.log(TAG, "updateProgressView downid=" + downId);
        updateDownloadButton();
    }

    @Override
    public void onDeleteUpdate() {
        refreshDownloadState();
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.search:
                    GameSearchActivity.start(this);
                    break;
                case R.id.download:
                    // The task is fetched fresh from the manager instead of using
                    // gameInfo.downloadTask, so a click acts on the current state.
                    DownloadTask task = AppConfig.getDownloadManager().getTaskByPack(
                            MarketApp.buildKeyFromId(this.gameId));
                    // When there is no task, GameFragment starts a new download for gameInfo and
                    // gets the button to update.
                    if (task == null) {
                        GameFragment.startDownload(this, this.gameInfo,
                                this.downloadButton);
                    } else {
                        switch (task.state) {
                            // cancelTasks pauses pending and running tasks; case 4 resumes them.
                            case 1:
                            case 2:
                                AppConfig.getDownloadManager()
                                        .cancelTasks(task.downloadId);
                                break;
                            case 4:
                                AppConfig.getDownloadManager()
                                        .resumeDownload(task,
                                                task.downloadId);
                                break;
                            // A failed task is restarted under its existing download id.
                            case 16:
                                AppConfig.getDownloadManager()
                                        .restartDownload(task.downloadId,
                                                task);
                                break;
                            case 8:
                                // State 8 branches on the visible label: "install" opens the
                                // install file, "open" launches the game, and the installing label
                                // does nothing.
                                String label = downloadButton
                                        .getText().toString();
                                if (label.equals(getString(R.string.button_install))) {
                                    task.openInstallFile(GameDetailActivity.this);
                                    break;
                                }
                                if (label.equals(getString(R.string.button_open))) {

                                    GameLauncher.launchGameChecked(
                                            GameDetailActivity.this, task,
                                            new GameLauncher.LaunchCallback() {
                                                // Called when the launch check finds no update; it
                                                // then requests the game's public notice using the
                                                // task's pack name and package name.
                                                @Override
                                                public void onNoUpdate() {

                                                    AppLog.log(
                                                            TAG,
                                                            "检测更新后发现不需要更新，去请求公告");
                                                    GameNoticeLoader
                                                            .requestGamePublicNotice(
                                                                    GameDetailActivity.this,
                                                                    task.getPackName(),
                                                                    task.packageName);
                                                }
                                            });
                                }
                                break;
                        }
                    }
                    break;
                case R.id.back:
                    finish();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: the handler must exist before anything posts to it, parseIntent sets gameId
     * before the request uses it, and initViews sets loadView before showLoading.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_game_detail);
            initHandler();
            parseIntent();
            initViews();
            loadDetail();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The progress listener is held only while the activity is in the foreground; unregistering
     * takes no argument.
     */
    protected void onPause() {
        super.onPause();
        if (AppConfig.getDownloadManager() != null) {
            AppConfig.getDownloadManager().unregisterProgressListener();
        }
    }

    protected void onResume() {
        super.onResume();
        if (AppConfig.getDownloadManager() != null) {
            AppConfig.getDownloadManager().registerProgressListener(this);
        }
    }
}
