/*
 * Runs a game search screen: a text box whose keyword is sent, page by page, to a search service,
 * with a list of hot search words shown below it. Network work runs on plain background threads,
 * which report back only through the Handler built in initHandler, and that Handler updates the
 * views on the main thread. Result pages are stored one list per page in pageResults and flattened
 * into searchResults, the list the adapter shows. currentPage, totalPages and lastKeyword are
 * shared between startSearch, the worker threads and the Handler, and together they decide which
 * page is fetched next. The activity also listens for download progress while it is in the
 * foreground.
 */
package com.pelvevik.autorunmarket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.download.manager.DownloadManager2;
import com.download.manager.DownloadTask;
import com.pelvevik.autorunmarket.adapter.AltPlatformListAdapter;
import com.pelvevik.autorunmarket.adapter.AppListAdapter;
import com.pelvevik.autorunmarket.bean.MarketApp;
import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.autorunmarket.fragment.GameFragment;
import com.pelvevik.autorunmarket.tool.AppUtils;
import com.pelvevik.autorunmarket.tool.JsonUtils;
import com.pelvevik.autorunmarket.tool.SerializableCache;
import com.pelvevik.autorunmarket.view.CommonLoadAnimView;
import com.pelvevik.autorunmarket.view.PullToRefreshListView;
import com.pelvevik.autorunmarket.view.SearchHistoryLinearLayout;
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
 * Implementing ProgressListener lets the download manager push progress into the visible rows; the
 * listener is registered in onResume and removed in onPause.
 */
public class GameSearchActivity extends Activity implements DownloadManager2.ProgressListener, View.OnClickListener {
	
	private static final String TAG = GameSearchActivity.class.getSimpleName();
	/**
	 * Codes for the hot-search messages; the search messages use the plain numbers 1001 to 1006,
	 * which are handled inline in initHandler.
	 */
	private static final int MSG_HOT_LOADED = 0x01;
	private static final int MSG_EMPTY_HOT = 0x02;
	private static final int MSG_SHOW_HOT = 0x03;
	/**
	 * Key under which SerializableCache stores the last raw hot-search JSON, so the words can be
	 * shown before the network answers.
	 */
	private static final String HOT_SEARCH_CACHE_FILE = "hot_search_cache_file";
	/**
	 * Intent extras read by readIntentExtras: a keyword to search at once, and a flag that closes
	 * the screen right away.
	 */
	private static final String SEARCH_CONTENT = "search_content";
	private static final String NEED_FINISH_NOW = "need_finish_now";
	
	private View headBackView;
    private TextView headTitleView;
    private TextView headButtonView;
    private EditText searchEditText;
    private View clearView;
    private ImageView emptyImageView;
    private LinearLayout searchHistoryLayout;
    private SearchHistoryLinearLayout searchHistoryView;
    private PullToRefreshListView listView;
	private CommonLoadAnimView loadAnimView;
	private LinearLayout bottomLayout;
	private View searchFailView;

    /**
     * Words currently shown in the hot-search area; filled from the cache first and replaced once
     * a network result arrives.
     */
    private List<String> hotSearchList = new ArrayList<String>();
	private Handler handler;
	/**
	 * Keyword passed in by startWithKeyword; the first onResume searches it once and then clears
	 * it.
	 */
	private String initialKeyword; 
	
	/**
	 * Flattened copy of all loaded pages; the adapter holds this same list object, so it is
	 * refilled in place rather than replaced.
	 */
	private List<MarketApp> searchResults = new ArrayList<MarketApp>();
	/**
	 * One list per loaded page, where page n is stored at index n - 1; it also serves as the lock
	 * shared by the worker thread and the main thread.
	 */
	private List<List<MarketApp>> pageResults = new ArrayList<List<MarketApp>>();
	private AltPlatformListAdapter resultAdapter;
	/**
	 * Number of the next page to request; it starts at 1 and only moves forward after a non-empty
	 * page has been stored.
	 */
	private int currentPage = 1;
	/**
	 * Page count from the last search response; 0 means not yet known, and in that case searchPage
	 * does not stop paging.
	 */
	private int totalPages = 0;
	/**
	 * Raw, unencoded keyword of the search in progress; a different keyword resets paging in
	 * startSearch.
	 */
	private String lastKeyword = null;
	/**
	 * Set in onCreate so that the first onResume skips rebinding download tasks, since no results
	 * exist yet.
	 */
	private boolean fromIntent = false;
	
	/**
	 * Rebuilds searchResults by appending every stored page in index order. Because pages are
	 * stored by page number, the flattened order matches page order: pages 1 and 2 with 10 items
	 * each give rows 0 to 19, page 2 starting at row 10.
	 */
	private void joinPageResults() {
		try {
			if (pageResults == null || pageResults.size() <= 0) {
				return;
			}
			searchResults.clear();
			synchronized (pageResults) {
                AppLog.log(TAG, "pageList.size=" + pageResults.size());
                int resultSize = pageResults.size();
                for (int i = 0; i < resultSize; i++) {
                    List<MarketApp> results = pageResults.get(i);
                    searchResults.addAll(results);
                }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the cached hot words at once, then, if a network is available, fetches fresh ones on a
	 * worker thread and reports the outcome to the Handler.
	 */
	private void loadCachedHotSearch() {
	    String hotSearch = (String) SerializableCache.readObject(getApplicationContext(), HOT_SEARCH_CACHE_FILE);
	    if (!TextUtils.isEmpty(hotSearch)) {
	        AppLog.log(TAG, "getCacheData(): data=" + hotSearch);
	        List<String> hotList = parseHotSearchList(hotSearch);
	        if (hotList != null && hotList.size() > 0) {
	            hotSearchList.addAll(hotList);
	            // Display goes through the Handler, so it runs after onCreate has returned and the
	            // views from initViews exist.
	            handler.sendEmptyMessage(MSG_SHOW_HOT);
	        }
	    }
	    
	    if (AppUtils.isNetworkAvailable(getApplicationContext())) {
	        new Thread(new Runnable() {
                
                @Override
                public void run() {
                    try {
                        String url = AppConfig.hotSearchUrl + AppConfig.platform + "&spid="
                                + AppConfig.getSpid(getApplicationContext());
                        if (AppConfig.isFeatureOff()) {
                            AppLog.log(TAG, "hot Search url=" + url);
                        }
                        String json = AppUtils.decodeResponse(AppUtils.httpGet(url));
                        AppLog.log(TAG, "data=" + json);
                        if (!TextUtils.isEmpty(json)) {
                            // The raw JSON is cached before it is parsed, so the next launch reads
                            // the same format back through parseHotSearchList.
                            SerializableCache.saveObject(getApplicationContext(), json,
                            		HOT_SEARCH_CACHE_FILE);
                            List<String> hotList = parseHotSearchList(json);
                            if (hotList != null && hotList.size() > 0) {
                            	Message msg = new Message();
                            	msg.what = MSG_HOT_LOADED;
                            	msg.obj = hotList;
                                handler.sendMessage(msg);
                                // Returning here skips the empty-result message at the end of run.
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Reached on an HTTP error, an empty response, or JSON that yields no words;
                    // MSG_EMPTY_HOT hides the area only if no cached words are already shown.
                    handler.sendEmptyMessage(MSG_EMPTY_HOT);
                }
            }).start();
	    }
	}
	
	/**
	 * Stops paging once the requested page is past the known total. For example, with totalPages =
	 * 3 a request for page 4 gives 4 - 1 = 3 >= 3, so message 1006 is posted after 500 ms instead
	 * of making a request.
	 */
	private void searchPage(final int page, final String keyword) {
		try {
			AppLog.log(TAG, "getSearchListByPage page=" + page);
			if (totalPages != 0 && page - 1 >= totalPages) {
				// no more pages
				handler.sendEmptyMessageDelayed(1006, 500);
				return;
			}
			requestSearchPage(page, keyword);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts a search or loads the next page, depending on whether the text box still holds the
	 * last keyword; both the search button and load-more lead here.
	 */
	private void startSearch() {
		try {
            String keyword = searchEditText.getText().toString().trim();
            if (TextUtils.isEmpty(keyword)) {
            	Toast.makeText(getApplicationContext(), "请先输入查找内容", Toast.LENGTH_SHORT).show();
                return;
            }
            // A new keyword sets the page counter back to 1, forgets the page total and drops the
            // stored pages. The same keyword keeps currentPage, so the call asks for the next
            // page.
            if (TextUtils.isEmpty(lastKeyword) || !keyword.equals(lastKeyword)) {
            	currentPage = 1;
            	totalPages = 0;
            	synchronized (pageResults) {
            	    pageResults.clear();
            	}
            }
            lastKeyword = keyword;
            // 关键字的搜索进行编码
            String kw = URLEncoder.encode(keyword, "UTF-8");
            // The encoded form goes only into the request; lastKeyword keeps the raw text, so
            // keyword comparisons are made on what the user typed.
            searchPage(currentPage, kw);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
	}

    /**
     * Reads the launch extras; the close flag calls finish(), but onCreate still runs the
     * remaining setup steps after this returns.
     */
    private void readIntentExtras() {
        try {
            fromIntent = true;
            Intent intent = getIntent();
            if (intent.hasExtra(SEARCH_CONTENT)) {
                initialKeyword = intent
                        .getStringExtra(SEARCH_CONTENT);
            }
            if (intent.hasExtra(NEED_FINISH_NOW)
                    && intent.getBooleanExtra(
                            NEED_FINISH_NOW, false)) {
                AppLog.log(TAG, "需要关闭activity，通过调整屏幕方向修改");
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All view changes for search and hot words happen here, on the main thread; worker threads
     * only post message codes.
     */
    private void initHandler() {
		handler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
			    try {
			        // Messages that arrive after the activity is gone are dropped, so late network
			        // results never touch destroyed views.
			        if (AppUtils.isActivityDestroyed(GameSearchActivity.this)) {
			            return;
			        }
			        switch (msg.what) {
			        // A network word list replaces the cached one entirely instead of adding to
			        // it.
			        case MSG_HOT_LOADED:
			            List<String> hotList = (List<String>)msg.obj;
			            if (hotList == null || hotList.size() <= 0) {
			                handler.sendEmptyMessage(MSG_EMPTY_HOT);
			                return;
			            }
			            hotSearchList.clear();
		                hotSearchList.addAll(hotList);
		                searchHistoryView.setHistory(hotSearchList, historyClickListener);
		                searchHistoryLayout.setVisibility(View.VISIBLE);
			            break;
			        case MSG_EMPTY_HOT:
			            if (hotSearchList == null || hotSearchList.size() <= 0) {
			                searchHistoryLayout.setVisibility(View.INVISIBLE);
			            }
			            break;
			        case MSG_SHOW_HOT:
			            if (hotSearchList == null || hotSearchList.size() <= 0) {
			                handler.sendEmptyMessage(MSG_EMPTY_HOT);
			                return;
			            }
			            searchHistoryView.setHistory(hotSearchList, historyClickListener);
		                searchHistoryLayout.setVisibility(View.VISIBLE);
		                break;
			        // Because currentPage only advances on success, currentPage == 1 means no page
			        // of this keyword has loaded yet, so the full failure view (1002) is shown;
			        // otherwise only a further page failed (1003).
			        case 1001: {
			            // search request failed
			            listView.stopLoadMore(false);
			            if (currentPage == 1) {
			                handler.sendEmptyMessage(1002);

			            } else {
			                handler.sendEmptyMessage(1003);
			            }
			            break;
			        }
			        case 1002:
			            // first page failed or empty
			        	hideLoading();
			            listView.setVisibility(View.INVISIBLE);
			            emptyImageView.setVisibility(View.VISIBLE);
			            bottomLayout.setVisibility(View.VISIBLE);
			            searchFailView.setVisibility(View.VISIBLE);
			            if (AppUtils.isNetworkAvailable(getApplicationContext())) {
			            } else {
			            	Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
			            }
			            break;
			        case 1003:
			            // loading a further page failed
			            if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
			                Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
			                
			            }
			            break;
			        case 1006:
			            // already on the last page
			            listView.stopLoadMore(true);
			            Toast.makeText(getApplicationContext(), "已经是最后一页了！",
			                    Toast.LENGTH_SHORT).show();
			            break;
			        // There is no break here on purpose: after the first-page view changes, the
			        // code continues into 1004 to fill and refresh the list.
			        case 1005:
			            // first page loaded
			        	hideLoading();
			        	searchFailView.setVisibility(View.INVISIBLE);
			        	listView.setVisibility(View.VISIBLE);
			        case 1004:
			            // further page loaded
			            joinPageResults();
			            if (resultAdapter != null) {
			                resultAdapter.notifyDataSetChanged();
			            }
			            // After the last page is stored, currentPage is one past it. For example,
			            // page 3 of 3 makes currentPage 4, and 4 - 1 == 3 turns load-more off with
			            // stopLoadMore(true).
			            if ((currentPage - 1) == totalPages) {
			                listView.stopLoadMore(true);
			            } else {
			                listView.stopLoadMore(false);
			            }
			            break;
			        }
			    } catch (Exception e) {
			        e.printStackTrace();
			    }
			}
			
		};
	}

    /**
     * Opens the search screen with the close flag set to false.
     */
    public static void start(Activity context) {
        startWithFinishFlag(context, false);
    }

    /**
     * The keyword is not searched here; the new activity's first onResume puts it in the text box
     * and searches it.
     */
    public static void startWithKeyword(Activity context, String key) {
        if (context == null) {
            return;
        }
        try {
            Intent intent = new Intent(context, GameSearchActivity.class);
            intent.putExtra(SEARCH_CONTENT, key);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startWithFinishFlag(Activity context, boolean needFinish) {
        if (context == null) {
            return;
        }
        try {
            Intent intent = new Intent(context, GameSearchActivity.class);
            intent.putExtra(NEED_FINISH_NOW, needFinish);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	private void initTitleBar() {
	    try {
            headBackView = findViewById(R.id.head_back);
            headTitleView = findViewById(R.id.head_title);
            headButtonView = findViewById(R.id.head_button);
            searchEditText = findViewById(R.id.editText);
            clearView = findViewById(R.id.clearView);
            headBackView.setOnClickListener(this);
            clearView.setOnClickListener(this);
            headButtonView.setVisibility(View.VISIBLE);
            headButtonView.setOnClickListener(this);
            // The keyboard's search key hides the soft keyboard and runs the same startSearch as
            // the head button.
            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId,
                        KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        InputMethodManager ims = (InputMethodManager) searchEditText.getContext()
                                .getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        if (ims.isActive()) {
                            ims.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                        }
                        startSearch();
                        return true;
                    }
                    return false;
                }
            });
            // Shows the clear button only while the box holds text; clearing the box from onClick
            // triggers this watcher too.
            searchEditText.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        if (TextUtils.isEmpty(s.toString())) {
                            clearView.setVisibility(View.GONE);
                        } else {
                            clearView.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                        int count, int after) {
                    AppLog.log(TAG, "beforeTextChanged: " + s);
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                        int before, int count) {
                    AppLog.log(TAG, "content: " + s.toString());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	private void initViews() {
	    try {
            initTitleBar();
            emptyImageView = findViewById(R.id.search_empty);
            searchHistoryLayout = findViewById(R.id.all_search_lay);
            searchHistoryView = findViewById(R.id.allsearch);
            
            listView = findViewById(R.id.listview);
            loadAnimView = findViewById(R.id.common_loadview);
            loadAnimView.inflateView();
            bottomLayout = findViewById(R.id.bottomLay);
            searchFailView = findViewById(R.id.searchFail);
            
            // The adapter is given searchResults itself, so joinPageResults followed by
            // notifyDataSetChanged is enough to refresh the rows.
            resultAdapter = new AltPlatformListAdapter(this, searchResults, listView);
            resultAdapter.setListener(new ItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    // The position indexes searchResults directly. An app with no download task
                    // starts a new download; one that already has a task hands that task to
                    // AppListAdapter.
                    MarketApp app = searchResults.get(position);
                    if (app != null) {
                        DownloadTask task = app.downloadTask;
                        if (task == null) {
                            GameFragment.startDownload(GameSearchActivity.this, app, v);
                        } else {
                            AppListAdapter.handleDownloadClick(GameSearchActivity.this, task);
                        }
                    }
                }
            });
            listView.setAdapter(resultAdapter);
            
            // Pull-to-refresh is off; load-more calls startSearch, which reads the current text,
            // so an edited but unsubmitted keyword restarts at page 1.
            listView.setRefreshEnabled(false);
            listView.setOnLoadMoreListener(new PullToRefreshListView.OnLoadMoreListener() {

                @Override
                public void onLoadMore() {
                    AppLog.log(TAG, "搜索下一页");
                    AppLog.log(TAG, "listView height=" + listView.getHeight());
                    startSearch();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Never returns null: a parse error returns the words read before the error, or an empty list.
	 */
	private List<String> parseHotSearchList(String data) {
        List<String> hotList = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                hotList.add(array.optString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hotList;
    }
	
	/**
	 * Returns null when data is null, when the code is not "200", or when parsing fails before the
	 * list is made; it may return an empty list. As a side effect it records the page total on the
	 * calling worker thread.
	 */
	private List<MarketApp> parseSearchResult(String data) {
        List<MarketApp> gameList = null;
        if (data != null) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                String code = jsonObject.getString("code");

                if ("200".equals(code)) {
                    JSONObject dataSets = JsonUtils.getJSONObject(
                            "data",jsonObject);
                    // A missing or zero "pages" value leaves the earlier total in place rather
                    // than clearing it to 0.
                    int totalPage = JsonUtils.optInt("pages", dataSets, 0);
                    if (totalPage > 0) {
                        totalPages = totalPage;
                    }
                    JSONArray datalist = JsonUtils.getJsonArray(
                            "data", dataSets);
                    gameList = new ArrayList<MarketApp>();
                    for (int i = 0;
                            datalist != null && i < datalist.length();
                            i++) {
                        JSONObject jo = (JSONObject) datalist.opt(i);
                        MarketApp bean = MarketApp.fromDetailJson(data, jo);
                        if (bean != null) {
                            // Links each result to a download task already known for its package,
                            // so its row can show progress and the item click continues that task.
                            bean.downloadTask = MarketApp.findDownloadTask(
                                    getApplicationContext(), bean.getPackageKey());
                            gameList.add(bean);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return gameList;
    }
	
	/**
     * 点击热门搜索词时，填入输入框并重新搜索
     */
    private SearchHistoryLinearLayout.OnItemClickListener historyClickListener = new SearchHistoryLinearLayout.OnItemClickListener() {
        @Override
        public void onItemClick(View v, String historyWord) {
            try {
                // 开始搜索结果界面
                if (!TextUtils.isEmpty(historyWord)) {
                    setSearchText(historyWord);
                    lastKeyword = null;
                    startSearch();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    
    /**
     * Puts the cursor after the last character.
     */
    private void setSearchText(String sWord) {
        if (searchEditText != null) {
            searchEditText.setText(sWord);
            searchEditText.setSelection(sWord.length());
        }
    }
	
	/**
	 * Runs one page request on a worker thread. The query and its "c" signature are both built
	 * from the same parameter map, so any parameter added to the request must go into the map. The
	 * loading animation is shown only for page 1.
	 */
	public void requestSearchPage(final int page, final String keyword) {
        try {
            if (AppUtils.isNetworkAvailable(getApplicationContext())) {
            	if (page == 1) {
            		showLoading();
            	}
                new Thread() {
                    @Override
                    @SuppressWarnings("rawtypes")
                    public void run() {
                        try {
                            Map map = new HashMap();
                            map.put("act", "game");
                            map.put("plat", AppConfig.platform);
                            map.put("q", keyword);
                            // The current time is sent as a parameter, so each request's query,
                            // and therefore its signature, is different.
                            map.put("t", String.valueOf(System.currentTimeMillis()));
                            map.put("spid", AppConfig.getSpid(getApplicationContext()));
                            map.put("p", String.valueOf(page));
                            map.put("tid", AppConfig.userId);
                            String url = AppConfig.searchUrl + AppUtils.buildQuery(map, null) + "&c="
                                    + AppUtils.sign(map, "SIGN_SECRET_PLACEHOLDER", "#");
                            if (AppConfig.isFeatureOff()) {
                                AppLog.log(TAG, "search url:" + url);
                            }
                            String result = AppUtils.decodeResponse(AppUtils.httpGet(url));
                            AppLog.log(TAG, "search result=" + result);
                            if (result != null) {
                                List<MarketApp> list = parseSearchResult(result);
                                if (list != null && list.size() > 0) {
                                    // Pages are stored by index page - 1. This works only when
                                    // pages arrive in order, so the list size must equal page - 1.
                                    // Otherwise the page is refused and reported as failed.
                                    synchronized (pageResults) {
                                        if (pageResults.size() != page - 1) {
                                            throw new IllegalStateException("page " + page + " out of order");
                                        }
                                        pageResults.add(page - 1, list);
                                        // The page counter advances only after a non-empty page is
                                        // stored, before the handler is told. A failed page is
                                        // retried with the same number on the next load-more.
                                        currentPage++;
                                    }
                                    // Page 1 sends 1005, which also swaps the failure view for the
                                    // list; later pages send 1004, which only refreshes the list.
                                    if (page == 1) {
                                        handler.sendEmptyMessage(1005);
                                    } else {
                                        handler.sendEmptyMessage(1004);
                                    }
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Reached for a null response, a non-200 code, an empty page, a parse
                        // failure or an out-of-order page; in each case the counter has not
                        // advanced.
                        handler.sendEmptyMessage(1001);
                    }
                }.start();
            } else {
                // With no network the request is not attempted, and the same failure path runs.
                handler.sendEmptyMessage(1001);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * loadAnimView is set in initViews, so the null check covers calls made before or after views
	 * exist.
	 */
	public void showLoading() {
		if (loadAnimView != null) {
			loadAnimView.showLoading();
		}
	}
	
	public void hideLoading() {
		if (loadAnimView != null) {
			loadAnimView.hideLoading();
		}
	}
    
    @Override
    public void onProgress(long downId) {
        if (resultAdapter != null) {
            resultAdapter.updateDownloadView(downId);
        }
    }
    
    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
            case R.id.head_back:
                finish();
                break;
            case R.id.clearView:
                // 清空输入框控件
                if (searchEditText != null) {
                    searchEditText.setText("");
                }
                break;
            case R.id.head_button:
                startSearch();
                break;
            default:
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_game_search);
	    initHandler();
	    readIntentExtras();
	    initViews();
	    loadCachedHotSearch();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    if (AppConfig.getDownloadManager() != null) {
            AppConfig.getDownloadManager().unregisterProgressListener();
        }
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    if(AppConfig.getDownloadManager() != null) {
			AppConfig.getDownloadManager().registerProgressListener(this);
		}
	    // The launch keyword is cleared before searching, so later resumes do not repeat the
	    // search.
	    if (!TextUtils.isEmpty(initialKeyword)) {
	        setSearchText(initialKeyword);
	        initialKeyword = null;
	        startSearch();
	    }
	    // On later resumes, download tasks are bound again to the current results, since downloads
	    // may have changed while the screen was away.
	    if (!fromIntent) {
	        MarketApp.bindDownloadTasks(TAG, getApplicationContext(), searchResults);
	        resultAdapter.notifyDataSetChanged();
	    }
	    fromIntent = false;
	}

}
