/*
 * Shows one category of market apps as a paged, pull-to-refresh list with download buttons, and
 * loads the pages from a signed HTTP API. onCreateView reads the category arguments, builds the
 * views and asks for page 0. requestPage and fetchPage fetch a page on a thread pool, store it in
 * pageList under the fragment's lock, and send a status code to the handler. handleMessage then
 * flattens pageList into dataList, the list the adapter shows, and switches between the list,
 * empty, failure and no-more-data states. loadedPageCount also serves as the index of the next
 * page to fetch, and totalPages, taken from the server reply, stops further loads.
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

import com.pelvevik.autorunmarket.adapter.AppListAdapter;
import com.pelvevik.autorunmarket.bean.MarketApp;
import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.autorunmarket.config.RequestHelper;
import com.pelvevik.autorunmarket.tool.AppUtils;
import com.pelvevik.autorunmarket.tool.JsonUtils;
import com.pelvevik.autorunmarket.view.CommonLoadAnimView;
import com.pelvevik.autorunmarket.view.PullToRefreshListView;
import com.pelvevik.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import handler.ItemClickListener;
import handler.MessageCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Besides showing the list, receives download callbacks so each row's download state can be kept
 * current.
 */
public class GameToolFragment extends Fragment implements MessageCallback,
		MessageTarget {
	private static final String TAG = GameToolFragment.class.getSimpleName();

	public static final String KEY_TID = "tid";
	public static final String KEY_DES = "des";
	public static final String KEY_STYPE = "stype"; 

	private static final int FIRST_PAGE_INDEX = 0;

	/* 消息类型 */
	private static final class WeakHandlerState {
		/**
		 * Codes sent to the handler by the background tasks and by handleMessage itself, and
		 * handled by the switch in handleMessage.
		 */
		static final int STATE_UPDATE_DOWNLOAD_TASK_STATE = 1;
		static final int STATE_REQUEST_PAGE_FAIL = 1001;
		static final int STATE_INIT_DATA_FAIL = 1002;
		static final int STATE_REQUEST_PAGE_FAIL_REMIND = 1003;
		static final int STATE_REQUEST_PAGE_SUCCESS = 1004;
		static final int STATE_INIT_DATA_SUCCESS = 1005;
		static final int STATE_NO_MORE_DATA = 1006;
	}

	private final int startPage = 1;

	public View rootView;
 
	/**
	 * Background tasks never touch views directly; they only send the WeakHandlerState codes
	 * through this handler.
	 */
	private Handler handler = new WeakHandler(this);

	private CommonLoadAnimView loadAnimView;// 加载动画View

	private PullToRefreshListView listView;
	private AppListAdapter adapter;
	/**
	 * Backing list handed to the adapter; flattenPages refills it in place, so the adapter keeps
	 * the same list instance.
	 */
	private List<MarketApp> dataList = new ArrayList<MarketApp>();
	/**
	 * One list per page that returned apps, in page order, so a page's index here matches its page
	 * number.
	 */
	private List<List<MarketApp>> pageList = new ArrayList<List<MarketApp>>();
 
	/**
	 * Counts stored pages and is used as the next page number, so after pages 0 and 1 load, a
	 * load-more asks for page 2.
	 */
	private int loadedPageCount = 0;
	/**
	 * Written by the fetch thread and read on the UI thread; 0 means not known yet, which lets
	 * requestPage keep fetching.
	 */
	private volatile int totalPages = 0;
 
	private String categoryId = "";
	private String description = null;
	private String searchType = "";

	private View noticeLayout;
	private TextView noticeText;

	public Activity activity;

	private DisplayImageOptions imageOptions;

	/**
	 * Set only while a binding task runs, so an overlapping updateAllDownloadState call returns at
	 * once.
	 */
	private boolean isUpdatingDownloadState = false;

	// 避免第一次进入时多余的一次刷新
	private boolean isFirstResume = true;

	

	private void hideLoadingView() {
		if (loadAnimView != null) {
			loadAnimView.hideLoading();
		}
	}

	/**
	 * Rebuilds dataList as the concatenation of all pages; synchronized so a fetch thread cannot
	 * add a page halfway through.
	 */
	private synchronized void flattenPages() {
		try {
			dataList.clear();
			// 合并, 因为self被清空了
			if (pageList != null && pageList.size() > 0) {
				AppLog.log(TAG, "pageList.size=" + pageList.size());
				for (int i = 0, count = pageList.size(); i < count; i++) {
					List<MarketApp> list = pageList.get(i);
					dataList.addAll(list);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * // 读取下一页数据, 然后增加数据源
	 * 
	 * @param page
	 *            page 从给定的页码开始
	 * @param clearOldData
	 *            true : 会清掉之前缓存的数据, 当前显示的界面不会受到影响 false : 不会清掉之前缓存的数据
	 */
	private synchronized void requestPage(int page, boolean clearOldData) {
		// Example: with totalPages 3, requestPage(3, ...) stops here and reports no more data
		// after 500 ms instead of fetching.
		if (totalPages != 0 && ((page + FIRST_PAGE_INDEX) >= totalPages)) {
			handler.sendEmptyMessageDelayed(WeakHandlerState.STATE_NO_MORE_DATA,
					500);
			return;
		}

		AppLog.log(TAG, "获取第" + page + "页的数据");
		if (clearOldData) {
			AppLog.log(TAG, "刷新首页");
			pageList.clear();
		}
		// 获取第page页的数据
		fetchPage(page);
	}

	/**
	 * Every outcome ends in exactly one handler message: a success code, a failure with the
	 * server's msg, or a bare failure.
	 */
	private void fetchPage(final int page) {
		RequestHelper.runInThreadPool(new Runnable() {
			@Override
			public void run() {
				try { 

					// Query parameters; page is sent as p, while tid and act come from the
					// fragment arguments.
					Map<String, String> params = new HashMap<String, String>();
					params.put("plat", AppConfig.platform);
					params.put("act", searchType);
					params.put("t", AppUtils.getTimestamp(true));
					params.put("spid", AppConfig.getSpid(activity));
					params.put("tid", categoryId);
					params.put("p", String.valueOf(page));

					String query = AppUtils.buildQuery(params, null);
					// The signature is computed over the same parameter map and added as c after
					// the query string.
					String signature = AppUtils.sign(params, "SIGN_KEY_PLACEHOLDER", "#");
					String url = AppConfig.apiBaseUrl + query + "&c=" + signature;

					if (AppConfig.isFeatureOff()) {
						AppLog.log(TAG, "get data url=" + url);
					}

					// A null body skips the parsing block and reaches the bare failure message at
					// the end.
					String content = AppUtils.httpGet(url);
					content = AppUtils.decodeResponse(content);
					if (AppConfig.isFeatureOff()) {
						AppLog.log(TAG, "get data=" + content);
					}

					if (content != null) {
						JSONObject object = new JSONObject(content);
						String resultCode = object.getString("code");
						if ("200".equals(resultCode)) {
 
							JSONObject jsonObject = JsonUtils.getJSONObject("data", object);
							// Number of pages reported by the server; a negative value is ignored,
							// and a missing one gives 0, meaning unknown.
							int p = JsonUtils.optInt("page", jsonObject, 0);
							if(p >= 0){
								totalPages = p;
							}

							// 解析数据
							List<MarketApp> list = parseGameList(activity
									.getApplicationContext(), jsonObject);
							// pageList is cleared and flattened on the UI thread.
							synchronized (GameToolFragment.this) {
								// An empty page is neither stored nor counted, but a success code
								// is still sent, so the loading state ends.
								if (list != null && list.size() > 0) {
									// Inserting at index page requires pageList to already hold
									// that many pages; otherwise add throws, and the catch reports
									// a failure.
									pageList.add(page + FIRST_PAGE_INDEX, list);
									loadedPageCount++;
								}
							}
							// Page 0 gets the init code, which also sets the empty and load-more
							// states; later pages only append.
							if (page == FIRST_PAGE_INDEX) {
								handler
										.sendEmptyMessage(WeakHandlerState.STATE_INIT_DATA_SUCCESS);
							} else {
								handler
										.sendEmptyMessage(WeakHandlerState.STATE_REQUEST_PAGE_SUCCESS);
							}

							return;
						}

						// Any code other than "200" becomes a failure whose message text is shown
						// as a toast.
						Message message = handler.obtainMessage();
						message.what = WeakHandlerState.STATE_REQUEST_PAGE_FAIL;
						message.obj = JsonUtils.getString("msg", object);
						handler.sendMessage(message);
						return;

					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached after an exception or a null body; with no message text, handleMessage
				// shows no server toast.
				handler.sendEmptyMessage(WeakHandlerState.STATE_REQUEST_PAGE_FAIL);
			}
		});
	}
 

	/**
	 * 获取传进来的参数
	 */
	private void readArguments() {
		// If the fragment has no arguments, the exception is swallowed and the defaults stay:
		// empty tid and type, and no description.
		try {
			Bundle args = getArguments();
			categoryId = args.getString(KEY_TID);
			AppLog.log(TAG, "tid="+categoryId);
			if(args.containsKey(KEY_DES)){
				description = args.getString(KEY_DES);
			}
			if(args.containsKey(KEY_STYPE)){
				searchType = args.getString(KEY_STYPE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initImageOptions() {
		imageOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.app_default_icon_corner)
				.showImageForEmptyUri(R.drawable.app_default_icon_corner)
				.showImageOnFail(R.drawable.app_default_icon_corner)
				.cacheInMemory(false).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	private void initViews() {
		try {

			noticeLayout = rootView.findViewById(R.id.mianZeLay);
			noticeText = rootView.findViewById(R.id.mianZeText);

			loadAnimView = rootView
					.findViewById(R.id.common_loadview);
			// The retry button asks again for the page that failed, since loadedPageCount did not
			// advance.
			loadAnimView.inflateWithRetry(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showLoadingView();
					requestPage(loadedPageCount, false);
				}
			});

			listView = rootView
					.findViewById(R.id.listView);
			// 创建列表数据的Adapter
			adapter = new AppListAdapter(activity, dataList, listView);
			adapter.setListener(new ItemClickListener() {

				@Override
				public void onItemClick(View view, int position) {
					// Rows without a download task start a new download; rows that have one hand
					// the click to the adapter, which acts on that task.
					MarketApp app = dataList.get(position);
					if (app == null) {
						return;
					}

					boolean noTask = (app.downloadTask == null);
					if (noTask) {
						GameFragment.startDownload(activity, app, view);
					} else {
						AppListAdapter.handleDownloadClick(activity,
								app.downloadTask);
					}
				}

			});
			// 设置列表数据的Adapter
			listView.setAdapter(adapter);
			listView.setLoadMoreEnabled(true); 
	
			listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() { 
				@Override
				public void onRefresh() { 
					showLoadingView();
					// Pull-to-refresh restarts from page 0 and drops cached pages before the new
					// first page arrives.
					loadedPageCount = 0;
					requestPage(loadedPageCount, true);
				}
			}); 
			listView.setOnLoadMoreListener(new PullToRefreshListView.OnLoadMoreListener() {

				@Override
				public void onLoadMore() {
					// Load-more asks for the page after the last one stored; requestPage itself
					// stops once totalPages is reached.
					requestPage(loadedPageCount, false);
				}

				 
			});
			// The notice bar shows only when a description argument was given.
			if(TextUtils.isEmpty(description)){
				noticeLayout.setVisibility(View.GONE);
				noticeText.setText("");
			}else{
				noticeLayout.setVisibility(View.VISIBLE);
				noticeText.setText(description);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
 
	private void showLoadingView() {
		if (loadAnimView != null) {
			loadAnimView.showLoading();
		}
	}

	/**
	 * 解析游戏数据
	 * 
	 * @param context
	 * @param jsonObject
	 * @return 如果解析失败，返回null,否则返回游戏数据列表
	 */
	public static List<MarketApp> parseGameList(Context context, JSONObject jsonObject) {
		if (jsonObject == null) {
			return null;
		}

		try {
			List<MarketApp> list = new ArrayList<MarketApp>();
			JSONArray array  = jsonObject.getJSONArray("recom"); 
					
			AppLog.log(TAG, "praseStringToList:" + array.toString());
			for (int i = 0, count = array.length(); i < count; i++) {
				JSONObject singleAppJson = (JSONObject) array.opt(i);
				MarketApp app = MarketApp.fromDetailJson(TAG,singleAppJson);
				if (app != null) {
					// 查看是否在下载队列当中
					app.downloadTask = MarketApp.findDownloadTask(context, app
							.getPackageKey());
					list.add(app);
				}
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Keeps the activity for contexts used by the fetch threads and for toasts.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	};

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_gametool_layout,
				container, false);
 
		readArguments();
		initViews();
		showLoadingView();
		requestPage(FIRST_PAGE_INDEX, true);
 
		return rootView;
	}

	public void onResume() {
		super.onResume();
		// ｇａｍｅ进入另一个界面,然后back回来的情况
		if (isFirstResume == false) {
			updateAllDownloadState(false);
		}
		// Cleared after the first resume, which comes right after onCreateView has already started
		// the first page load.
		isFirstResume = false;
	}
 
	@Override
	public void onDownloadComplete(long downloadTaskId) {
		// 无用，空实现
	}

	/**
	 * 更新所有列表项的状态
	 */
	@Override
	public void updateAllDownloadState(final boolean isFromMain) {
		AppLog.log(TAG, "updateAllDownloadState isFromMain=" + isFromMain);

		// The flag is set inside the task and cleared in finally, so an early return on an empty
		// list also resets it.
		if (isUpdatingDownloadState) {
			return;
		}

		RequestHelper.runInThreadPool(new Runnable() {
			@Override
			public void run() {
				isUpdatingDownloadState = true;
				try {
					if (dataList == null || dataList.size() <= 0) {
						return;
					}

					// dataList is cleared and refilled on the UI thread in flattenPages.
					synchronized (GameToolFragment.this) {
						MarketApp.bindDownloadTasks(TAG, activity
								.getApplicationContext(), dataList);
					}

					// Normally the refresh goes through the handler; the runOnUiThread branch only
					// runs if handler is null.
					if (handler != null) {
						handler
								.sendEmptyMessage(WeakHandlerState.STATE_UPDATE_DOWNLOAD_TASK_STATE);
					} else {
						if (activity != null) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								}
							});
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					isUpdatingDownloadState = false;
				}
			}
		});
	};

	@Override
	public void onDownloadProgress(long downloadTaskId) {
		// Only the row bound to this task id is updated, rather than the whole list.
		try {
			if (adapter != null) {
				adapter.updateDownloadView(downloadTaskId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	};

	@Override
	public void handleMessage(Message msg) {
		try { 
			// Messages that arrive after the activity is gone are dropped, because views and
			// contexts may no longer be valid.
			if (AppUtils.isActivityDestroyed(activity)) {
				return;
			}

			// Every message, even a download-state refresh, ends the loading animation.
			hideLoadingView();

			switch (msg.what) { 
			case WeakHandlerState.STATE_UPDATE_DOWNLOAD_TASK_STATE: 
				if (adapter == null) {
					return;
				}
				adapter.notifyDataSetChanged();
				break;

			case WeakHandlerState.STATE_INIT_DATA_SUCCESS:
				listView.setVisibility(View.VISIBLE);
				listView.setRefreshEnabled(true);
				listView.stopLoadMore(false);
				hideLoadingView();
				flattenPages();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				// After page 0: no apps shows the empty view, a single page turns off load-more,
				// and more pages keep it on.
				if (dataList.size() <= 0) {
					loadAnimView.showDataEmpty();
				} else if (totalPages == 1) {
					listView.setLoadMoreEnabled(false);
					handler.sendEmptyMessage(WeakHandlerState.STATE_NO_MORE_DATA);
				} else {
					listView.setLoadMoreEnabled(true);
				}
				listView.setVisibility(View.VISIBLE);
				break;
			case WeakHandlerState.STATE_REQUEST_PAGE_SUCCESS:
				listView.stopLoadMore(false);
				flattenPages();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				break;
			case WeakHandlerState.STATE_NO_MORE_DATA: 
				listView.stopLoadMore(true);
				break;
			case WeakHandlerState.STATE_REQUEST_PAGE_FAIL:
				listView.stopLoadMore(false);
				// Only failures that carry the server's msg text show it as a toast.
				if (msg.obj != null && msg.obj instanceof String) {
					Toast.makeText(activity.getApplicationContext(),
							(String) msg.obj, Toast.LENGTH_SHORT).show();
				}

				// With no page stored yet, the first load failed and the full failure view is
				// shown; otherwise the list stays and only a toast appears.
				if (loadedPageCount == 0) {
					handler
							.sendEmptyMessage(WeakHandlerState.STATE_INIT_DATA_FAIL);
				} else {
					handler
							.sendEmptyMessage(WeakHandlerState.STATE_REQUEST_PAGE_FAIL_REMIND);
				}

				break;
			case WeakHandlerState.STATE_INIT_DATA_FAIL:
				hideLoadingView();
				if (!AppUtils.isNetworkAvailable(activity.getApplicationContext())) {
					Toast.makeText(activity.getApplicationContext(),
							R.string.no_network, Toast.LENGTH_SHORT).show();
				}
				loadAnimView.showLoadFail();
				listView.setVisibility(View.INVISIBLE);
				// The list and pull-to-refresh stay off until the retry button in the load view
				// succeeds.
				listView.setRefreshEnabled(false);
				break;
			case WeakHandlerState.STATE_REQUEST_PAGE_FAIL_REMIND:
				hideLoadingView();
				Toast.makeText(activity.getApplicationContext(),
						R.string.load_data_fail, Toast.LENGTH_SHORT).show();
				break; 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 刷新游戏列表数据
	 */
	public void refreshData() {
		AppLog.log(TAG, "refreshGameDataByServer");
		try {
			showLoadingView();
			// as on a pull-to-refresh: the next load-more asks for page 1 again
			loadedPageCount = 0;
			requestPage(FIRST_PAGE_INDEX, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
