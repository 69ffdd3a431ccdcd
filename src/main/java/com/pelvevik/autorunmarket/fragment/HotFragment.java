/*
 * Fetches a server list of game groups on a pool thread, parses it into `gameTypes` and reports
 * success or failure through `handler`. `handleMessage` then renders each group as an optionally
 * titled row of up to four items. Downloadable items leave a `DownloadViewHolder` in
 * `itemHolders`, and `onDownloadProgress` and `updateAllDownloadState` walk that list to refresh
 * button text and progress bars. `onAttach` must run first to set `activity` and the image
 * options, and `onCreateView` then reads arguments, binds views and starts the load. Each resume
 * after the first refreshes download states.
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
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.download.manager.DownloadTask;
import com.pelvevik.autorunmarket.GamePlatformActivity;
import com.pelvevik.autorunmarket.adapter.AppListAdapter;
import com.pelvevik.autorunmarket.adapter.AppListAdapter.DownloadViewHolder;
import com.pelvevik.autorunmarket.bean.AppGroup;
import com.pelvevik.autorunmarket.bean.MarketApp;
import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.autorunmarket.config.RequestHelper;
import com.pelvevik.autorunmarket.tool.AppUtils;
import com.pelvevik.autorunmarket.tool.JsonUtils;
import com.pelvevik.autorunmarket.view.CommonLoadAnimView;
import com.pelvevik.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.handler.MessageTarget;
import app.handler.WeakHandler;

import handler.MessageCallback;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 游戏界面中的一个标签
 */
public class HotFragment extends Fragment implements MessageCallback, MessageTarget {

	/**
	 * Used as the log tag and also passed to `MarketApp.fromDetailJson` while parsing.
	 */
	private static final String TAG = HotFragment.class.getSimpleName();

	/**
	 * Set in `onAttach`; used for screen metrics, starting `GamePlatformActivity`, starting
	 * downloads and download-task lookups.
	 */
	public Activity activity;

	public View rootView;

	private View disclaimerLayout;

	private TextView disclaimerText;

	private CommonLoadAnimView loadView;

	private ScrollView scrollView;

	private LinearLayout contentLayout;

	private DisplayImageOptions imageOptions;

	/**
	 * Null until the first render, which both readers check. `renderAllSections` recreates or
	 * clears it, and `bindItemData` appends only items that show a download button.
	 */
	private List<DownloadViewHolder> itemHolders;

	/**
	 * Sent when the request, decoding or parsing fails, or when the response code is not "200".
	 */
	private final int MSG_LOAD_FAILED = 1;

	private final int MSG_LOAD_SUCCESS = 2;

	/**
	 * Built with this fragment as its target; `loadHotData` sends its result codes through it, and
	 * `handleMessage` switches on them.
	 */
	private Handler handler = new WeakHandler(this);

	/**
	 * Created lazily in `renderAllSections` from the application context; `addTypeSection` and
	 * `bindItemData` rely on it already being set.
	 */
	private LayoutInflater inflater = null;

	/**
	 * Cleared and refilled on a pool thread by `loadHotData`, then read on the main thread after
	 * the success message arrives.
	 */
	private List<AppGroup> gameTypes = new ArrayList<AppGroup>();

	/**
	 * Sent as the `tid` request parameter; `readArguments` overwrites the empty default and leaves
	 * null if the key is absent.
	 */
	private String tid = "";

	/**
	 * When null or empty, the disclaimer area is hidden.
	 */
	private String description = null;

	/**
	 * Sent as the `act` parameter; stays empty unless the arguments carry `stype`.
	 */
	private String subType = "";

	/**
	 * Set inside the worker runnable and reset in its `finally`, so a refresh requested while one
	 * runs is skipped.
	 */
	private boolean isUpdatingStates = false;

	/**
	 * Lets `onResume` skip the first call, because `onCreateView` is already loading fresh data.
	 */
	private boolean isFirstResume = true;

	/**
	 * 添加一行游戏数据
	 * 
	 * @param layout
	 *            父Layout
	 * @param listApps
	 *            游戏列表
	 * @param scale
	 *            游戏图标的缩放比例
	 */
	private void bindItemData(LinearLayout layout, List<AppGroup.GroupItem> listApps, float scale) {
		// Any exception is printed and ends the loop, so a row can be left partly filled.
		try {
			String fName = "bindItemData";
			AppLog.log(TAG, fName);
			if (layout != null) {
				layout.removeAllViews();
			}
			AppLog.log(TAG, fName + " size=" + listApps.size());
			// Null entries still use up a slot. For example, `[null, a, b, c, d]` shows only a, b
			// and c, and a fifth valid item is always dropped.
			for (int i = 0; i < 4 && i < listApps.size(); i++) {
				View rootView = inflater.inflate(R.layout.hot_game_item, layout, false);
				final ImageView iconView = rootView.findViewById(R.id.gameIco);
				TextView gameNameText = rootView.findViewById(R.id.gameName);
				View downContainerView = rootView.findViewById(R.id.downloadLay);
				final ProgressBar progressBar = rootView.findViewById(R.id.progressBar);
				final TextView downTxt = rootView.findViewById(R.id.downloadState);
				AppGroup.GroupItem gameInfoItem = listApps.get(i);
				if (gameInfoItem == null) {
					continue;
				}
				final MarketApp app = gameInfoItem.app;
				if (app == null) {
					continue;
				}
				ViewGroup.LayoutParams iconLP = iconView.getLayoutParams();
				int iconSize = (int) getResources().getDimension(R.dimen.listview_game_icon_width);
				// Icons only shrink, never grow. On a 540px-wide screen the scale is 0.75, so a
				// 100px icon becomes 75px; on wider screens the base size is kept.
				if (iconSize > 0 && scale < 1.0F) {
					iconSize = (int) (iconSize * scale);
					iconLP.width = iconSize;
					iconLP.height = iconSize;
					iconView.setLayoutParams(iconLP);
				}
				ImageLoader.getInstance().displayImage(app.iconUrl, iconView, this.imageOptions);
				gameNameText.setText(app.name);
				// `selected` is true for groups whose type is not "game" (`openByName` in
				// `loadHotData`), so tapping opens the platform screen by name instead of
				// downloading.
				if (gameInfoItem.selected) {
					downTxt.setText(R.string.download);
					rootView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							GamePlatformActivity.start(activity/* 这里必须传入Actvity */, app.name);
						}
					});
				} else {
					// The initial state comes from the task `loadHotData` looked up by package
					// key, which may be null.
					AppListAdapter.setDownloadState(activity.getApplicationContext(), downTxt, progressBar, app.downloadTask);
					final DownloadViewHolder viewHolder = new DownloadViewHolder();
					// 下载布局
					downContainerView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							DownloadTask downloadTask = app.downloadTask;
							// With no task yet, start a download and then read `app.downloadTask`
							// again, so the button reflects any task the start attached.
							if (downloadTask == null) {
								GameFragment.startDownload(activity, app, v);
								AppListAdapter.setDownloadState(activity.getApplicationContext(), downTxt, progressBar,
										app.downloadTask);
							} else {
								AppListAdapter.handleDownloadClick(activity, downloadTask);
							}
						}
					});
					// 将应用信息存放在TAG中
					downContainerView.setTag(app);
					// 更新DownloadViewHolder的属性
					viewHolder.downloadLayout = downContainerView;
					viewHolder.progressBar = progressBar;
					viewHolder.stateText = downTxt;
					// The tag set above is the `MarketApp` that `onDownloadProgress` and
					// `updateAllDownloadState` read back to match this holder to its app.
					itemHolders.add(viewHolder);
				}
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams ) rootView.getLayoutParams();
				// Equal weights split the row evenly. The cast works because inflating with
				// `layout` as the parent gives `LinearLayout` params.
				layoutParams.weight = 1;
				layout.addView(rootView);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 添加一种游戏类型及对应类型数据
	 * 
	 * @param gameType
	 *            类型信息
	 * @param scale
	 *            游戏图标的缩放比例
	 */
	private void addTypeSection(AppGroup gameType, float scale) {
		try {
			// The field `contentLayout` supplies the layout params here. The local `contentLayout`
			// below shadows it, so `this.contentLayout` is the outer list and the local one is
			// this row's item container.
			View rowView = inflater.inflate(R.layout.listview_hot_game_line_layout, contentLayout, false);
			TextView typeNameText = rowView.findViewById(R.id.typeName);
			LinearLayout contentLayout = rowView.findViewById(R.id.layout);
			// Untitled groups drop the header entirely; for example, the first mock group has no
			// title.
			if (TextUtils.isEmpty(gameType.title)) {
				typeNameText.setVisibility(View.GONE);
			} else {
				typeNameText.setVisibility(View.VISIBLE);
				typeNameText.setText(gameType.title);
			}
			bindItemData(contentLayout, gameType.items, scale);
			this.contentLayout.addView(rowView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadHotData() {
		// Runs on the caller's thread; the request and parsing run in the pool, and results return
		// only through `handler`.
		showLoading();
		RequestHelper.runInThreadPool(new Runnable() {
			@Override
			public void run() {
				try {
					gameTypes.clear();
					// 定义一个Map，用于存放任何请求信息。
					Map<String, String> requestMap = new HashMap<String, String>();
					// 向请求信息Map中放入一条数据。其中，plat:全名平台；act:当前Fragement的子标签；t:调用接口的时间戳；spid:当前渠道号；tid:当前选定的分类
					requestMap.put("plat", AppConfig.platform);
					requestMap.put("act", subType);
					requestMap.put("t", AppUtils.getTimestamp(true));
					requestMap.put("spid", AppConfig.getSpid(activity));
					requestMap.put("tid", tid);
					// 构造一个请求字符串
					String queryString = AppUtils.buildQuery(requestMap, null);
					StringBuilder urlBuilder = new StringBuilder(AppConfig.apiBaseUrl);
					urlBuilder.append(queryString);
					String c = AppUtils.sign(requestMap, "YOUR_SIGN_KEY", "#");
					urlBuilder.append("&c=").append(c);
					String url = urlBuilder.toString();
					// URLs and response bodies are logged only when `isFeatureOff` returns true.
					if (AppConfig.isFeatureOff()) {
						AppLog.log(TAG, "get hot data url=" + url);
					}
					String decodeResponse = AppUtils.decodeResponse(AppUtils.httpGet(url));
					if (AppConfig.isFeatureOff()) {
						AppLog.log(TAG, "get hot data=" + decodeResponse);
					}
					// A null decoded body falls through to the failure message below.
					if (decodeResponse != null) {
						JSONObject jsonObject = new JSONObject(decodeResponse);
						String code = JsonUtils.getString("code", jsonObject);
						if ("200".equals(code)) {
							JSONArray typeArray = JsonUtils.getJsonArray("data", jsonObject);
							for (int i = 0; typeArray != null && i < typeArray.length(); i++) {
								JSONObject typeJsonObject = typeArray.getJSONObject(i);
								JSONArray gameArray = JsonUtils.getJsonArray("data", typeJsonObject);
								// Groups with no item array or an empty one are never added, so
								// they cannot show.
								if (gameArray == null || gameArray.length() <= 0) {
									continue;
								}
								String typeName = JsonUtils.getString("name", typeJsonObject);
								String comeFrom = JsonUtils.getString("type", typeJsonObject);
								AppGroup gameTypeInfo = new AppGroup(typeName);
								gameTypes.add(gameTypeInfo);
								// Items of non-"game" groups display their short name and get no
								// download-task lookup. "game" items pick up any existing task by
								// package key.
								boolean openByName = !"game".equals(comeFrom);
								for (int j = 0; j < gameArray.length(); j++) {
									JSONObject gameJsonObject = gameArray.optJSONObject(j);
									MarketApp app = null;
									if (openByName) {
										app = MarketApp.fromDetailJson(TAG, gameJsonObject);
										app.name = app.shortName;
									} else {
										app = MarketApp.fromDetailJson(TAG, gameJsonObject);
										app.downloadTask = MarketApp.findDownloadTask(activity, app.getPackageKey());
									}
									gameTypeInfo.addItem(new AppGroup.GroupItem(app, openByName));
								}
							};
							// Success is sent even if every group was skipped; `handleMessage`
							// then shows the empty state.
							handler.sendEmptyMessage(MSG_LOAD_SUCCESS);
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached on any exception or non-success path, since only the success branch
				// returns early.
				Message msg = handler.obtainMessage();
				msg.what = MSG_LOAD_FAILED;
				handler.sendMessage(msg);
			}
		});
	}

	// 获取传入的参数
	private void readArguments() {
		try {
			Bundle args = getArguments();
			// A missing arguments bundle throws here; the exception is caught, leaving `tid`,
			// `description` and `subType` at their defaults.
			tid = args.getString("tid");
			AppLog.log(TAG, "tid=" + tid);
			if (args.containsKey("des")) {
				description = args.getString("des");
			}
			if (args.containsKey("stype")) {
				subType = args.getString("stype");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 初始化图片加载类
	private void initImageOptions() {
		// The stub, empty-URI and failure cases all show the same default icon. Images are cached
		// on disk only and decoded as RGB_565.
		this.imageOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.app_default_icon_corner)
				.showImageForEmptyUri(R.drawable.app_default_icon_corner)
				.showImageOnFail(R.drawable.app_default_icon_corner).cacheInMemory(false).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * 初始化界面组件
	 */
	private void initViews() {
		try {
			this.disclaimerLayout = rootView.findViewById(R.id.mianZeLay);
			this.disclaimerText = rootView.findViewById(R.id.mianZeText);
			this.scrollView = rootView.findViewById(R.id.scrollView);
			this.contentLayout = rootView.findViewById(R.id.contentLay);
			this.loadView = rootView.findViewById(R.id.common_loadview);
			// The retry button reruns the whole request.
			this.loadView.inflateWithRetry(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					loadHotData();
				}
			});
			if (TextUtils.isEmpty(description)) {
				// 当没有描述的时候就把描述隐藏掉
				this.disclaimerLayout.setVisibility(View.GONE);
				this.disclaimerText.setText("");
			} else {
				// 显示游戏的描述信息
				this.disclaimerLayout.setVisibility(View.VISIBLE);
				this.disclaimerText.setText(description);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showLoading() {
		if (this.loadView != null) {
			this.loadView.showLoading();
		}
	}

	private void hideLoading() {
		if (this.loadView != null) {
			this.loadView.hideLoading();
		}
	}

	/**
	 * Builds five groups of five placeholder items, leaving the first group untitled, then renders
	 * them directly on the calling thread without a request.
	 */
	private void loadMockData(){
		for (int i = 0; i < 5; i++) {
			AppGroup group = new AppGroup();
			if(i != 0){
				group.title = "热门推荐"+i;
			}
			for (int j = 0; j < 5; j++) {
				MarketApp item = new MarketApp();
				item.name = "热血游"+i+j;
				item.iconUrl = "http://cdn.example/gua/ga/30474.png";
				group.addItem(new AppGroup.GroupItem(item, false));
			}
			gameTypes.add(group);
		}
		
		hideLoading();
		renderAllSections();
	}
	
	/**
	 * 显示游戏列表
	 */
	private synchronized void renderAllSections() {
		// The method is synchronized on the fragment, which `updateAllDownloadState` also locks
		// while iterating `itemHolders`. The worker therefore never walks the list mid-rebuild.
		try {
			Display display = activity.getWindowManager().getDefaultDisplay();
			DisplayMetrics outMetrics = new DisplayMetrics();
			display.getMetrics(outMetrics);
			// Scale is relative to a 720px width. For example, 1080px gives 1.5 and icons stay at
			// base size, while 480px gives about 0.667.
			float scale = (outMetrics.widthPixels * 1.0F) / 720.0F;
			if (inflater == null) {
				inflater = LayoutInflater.from(activity.getApplicationContext());
			}
			if (this.itemHolders == null) {
				this.itemHolders = new ArrayList<DownloadViewHolder>();
			} else {
				// The old holders point at views about to be removed, so they must not receive
				// further updates.
				this.itemHolders.clear();
			}
			this.contentLayout.removeAllViews();
			for (int i = 0; gameTypes != null && i < gameTypes.size(); i++) {
				AppGroup gameType = gameTypes.get(i);
				// Null or item-less groups are skipped, so no empty rows appear.
				if (gameType == null || !gameType.hasItems()) {
					continue;
				}
				addTypeSection(gameType, scale);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void updateAllDownloadState(final boolean isFromMain) {
		String fName = "updateAllDownloadState";
		AppLog.log(TAG, fName + " isFromMain=" + isFromMain);
		// This early return happens on the calling thread before anything is queued.
		if (this.isUpdatingStates) {
			return;
		}
		RequestHelper.runInThreadPool(new Runnable() {
			public void run() {
				isUpdatingStates = true;
				try {
					// itemHolders is cleared and refilled on the UI thread in renderAllSections.
					synchronized (HotFragment.this) {
						int i = 0;
						final Context ctx = activity.getApplicationContext();
						for (i = 0; itemHolders != null && i < itemHolders.size(); i++) {
							final DownloadViewHolder holder = itemHolders.get(i);
							Object downloadLayoutTag = holder.downloadLayout.getTag();
							if (downloadLayoutTag == null || !(downloadLayoutTag instanceof MarketApp)) {
								continue;
							}
							final MarketApp app = (MarketApp) downloadLayoutTag;
							// The task lookup runs on the worker, and each view update is posted
							// to `handler` so it runs on the main thread.
							app.downloadTask = MarketApp.findDownloadTask(ctx, app.getPackageKey());
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										AppListAdapter.setDownloadState(ctx, holder.stateText, holder.progressBar,
												app.downloadTask);
									}
								});
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					isUpdatingStates = false;
				}
			}
		});
	}

	@Override
	public void onDownloadComplete(long taskId) {
	}

	@Override
	public void onDownloadProgress(long taskId) {
		try {
			DownloadTask updateTask = null;
			if (AppConfig.getDownloadManager() != null) {
				updateTask = AppConfig.getDownloadManager().getTaskInfoById(taskId);
			}
			// The task comes from the download manager and is null when there is no manager. Every
			// holder whose app matches by id or task is updated.
			for (int i = 0; itemHolders != null && i < itemHolders.size(); i++) {
				DownloadViewHolder holder = itemHolders.get(i);
				Object downloadLayoutTag = holder.downloadLayout.getTag();
				if (downloadLayoutTag == null || !(downloadLayoutTag instanceof MarketApp)) {
					continue;
				}
				MarketApp app = (MarketApp) downloadLayoutTag;
				if (app.isSameTask(taskId, updateTask)) {
					// An existing task reference on the app is kept; the looked-up task is used
					// only when none was set.
					if (app.downloadTask == null) {
						app.downloadTask = updateTask;
					}
					AppListAdapter.setDownloadState(activity.getApplicationContext(), holder.stateText, holder.progressBar,
							app.downloadTask);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 通过Handler获取消息，把消息放到游戏控件中
	 */
	@Override
	public void handleMessage(Message msg) {
		try {
			// When the activity is gone, the message is dropped and views are left untouched.
			if(AppUtils.isActivityDestroyed(activity)){
				return;
			}
			hideLoading();
			switch (msg.what) {
			case MSG_LOAD_FAILED:
				// 提示用户加载失败
				loadView.showLoadFail();
				break;
			case MSG_LOAD_SUCCESS:
				// A successful response with no usable groups shows the empty view instead of a
				// blank list.
				if (gameTypes != null && gameTypes.size() > 0) {
					renderAllSections();
				} else {
					loadView.showDataEmpty();
				}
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
		// The activity must be stored before `onCreateView`, because `readArguments` through
		// `loadHotData` use it.
		super.onAttach(activity);
		this.activity = activity;
		initImageOptions();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Arguments come before `initViews`, because the disclaimer needs `description`.
		// `initViews` comes before `loadHotData`, because `showLoading` needs `loadView`.
		this.rootView = inflater.inflate(R.layout.fragment_hot_layout, container, false);
		readArguments();
		initViews();
		loadHotData();
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// On the first resume, download states are skipped because the initial load sets them.
		if (this.isFirstResume == false) {
			// 切换到前台时,刷新所有下载按钮的状态
			updateAllDownloadState(false);
		}
		this.isFirstResume = false;
	}

	public void refreshGameDataByServer() {
		// Repeats the initial load, showing the loading view and clearing `gameTypes`, then
		// re-renders on success.
		String fName = "refreshGameDataByServer";
		AppLog.log(TAG, fName);
		try {
			loadHotData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
