/*
 * Shows the market's main screen: a header, a horizontally scrolling tab strip and a ViewPager
 * with one fragment per category fetched from the server. onCreate builds the views and calls
 * loadMenu. loadMenu fetches and filters the categories on a pool thread and reports the result
 * through the handler. On success, handleMessage rebuilds the tabs and pages from menuItems. The
 * tab views, the fragments list and pageListeners share one index per category. currentIndex
 * decides which page receives download progress and page-change updates.
 */
package com.pelvevik.autorunmarket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.download.manager.DownloadManager2;
import com.pelvevik.autorunmarket.bean.AppCategory;
import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.autorunmarket.config.RequestHelper;
import com.pelvevik.autorunmarket.fragment.GameFragment;
import com.pelvevik.autorunmarket.fragment.GameToolFragment;
import com.pelvevik.autorunmarket.fragment.HotFragment;
import com.pelvevik.autorunmarket.tool.AppUtils;
import com.pelvevik.autorunmarket.tool.DialogUtils;
import com.pelvevik.autorunmarket.tool.PermissionUtils;
import com.pelvevik.autorunmarket.view.CommonLoadAnimView;
import com.pelvevik.market.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.handler.MessageTarget;
import app.handler.WeakHandler;
import handler.MessageCallback;

/**
 * Serves as the download manager's progress listener while resumed, as the click listener for the
 * header views, and as the MessageTarget passed to WeakHandler, implementing handleMessage for the
 * load results.
 */
public class MainActivity extends HuangDeskInitActivity implements DownloadManager2.ProgressListener, View.OnClickListener, MessageTarget{

	private static final int INITIAL_INDEX = 0;
	private static final String TAG = MainActivity.class.getSimpleName();

	private TextView headTitle;
	private View headBackView;
	private View goSearchView;
	
	private View headRightView;
	private ImageView headRightImage;
	
	private ViewPager viewPager;
	private HorizontalScrollView tabScrollView;
	private LinearLayout tabLayout;
	private View tabSpacerView;
	/**
	 * Filled by buildTabs with one entry per menu item, so index i here matches page i of the
	 * pager and entry i of pageListeners.
	 */
	private TextView[] tabTitles;
	private View[] tabIndicators;
	
	private CommonLoadAnimView loadingView;
	private FragmentManager fragmentManager;
	private List<Fragment> fragments;

	private MyFragmentPagerAdapter pagerAdapter;
	/**
	 * Holds the same fragments as the fragments list, each cast to MessageCallback, so a page's
	 * position also finds its callback.
	 */
	private ArrayList<MessageCallback> pageListeners;

	private final int MSG_LOAD_SUCCESS = 1;
	private final int MSG_LOAD_FAILURE = 2;
	
	private int tabCount = 0;
	/**
	 * Index of the selected tab and page; selectTab sets it, and getListenerAt uses it to choose
	 * the page that gets progress and refresh calls.
	 */
	private int currentIndex = INITIAL_INDEX;

	private Handler  handler = new WeakHandler(this);
	private AlertDialog loadingDialog = null;

	/**
	 * Written by the pool thread in loadMenu and read by buildTabs after the success message,
	 * which is sent only once the list is fully rebuilt.
	 */
	private List<AppCategory> menuItems = new ArrayList<AppCategory>();
	
	/**
	 * Returns null instead of throwing when the list is missing or empty or the index is out of
	 * range; for example, index 3 with three pages gives null.
	 */
	private MessageCallback  getListenerAt(int index){
		if(pageListeners != null && pageListeners.size() > 0){
			if(index >=0 && index < pageListeners.size())
				return pageListeners.get(index);
		}
		return null;
	}
	
	/**
	 * Shows the loading view, then requests the category list on a pool thread so the network call
	 * stays off the caller's thread; the outcome comes back as MSG_LOAD_SUCCESS or
	 * MSG_LOAD_FAILURE.
	 */
	private void loadMenu(){
		showLoadingView();
		RequestHelper.runInThreadPool(new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();

					params.put("plat", AppConfig.platform);
					params.put("act", "game");
					params.put("spid", AppConfig.getSpid(getApplicationContext()));
					params.put("t", AppUtils.getTimestamp(true));
					// The argument is evaluated before "c" is put, so the signature covers only
					// plat, act, spid and t.
					params.put("c",
							AppUtils.sign(params, "YOUR_SIGN_KEY", "#"));
					String url = AppConfig.apiBaseUrl + AppUtils.buildQuery(params, null);
					AppLog.log(TAG, "get menu url=" + url);
					String data = AppUtils.decodeResponse(AppUtils.httpGet(url));
					AppLog.log(TAG, "data=" + data);
					// A null body, a code other than "200" or any exception thrown while parsing
					// falls through to MSG_LOAD_FAILURE below.
					if(data != null){
						JSONObject jsonObject = new JSONObject(data);
						if("200".equals(jsonObject.getString("code"))){
							JSONArray jsonArray = jsonObject.getJSONArray("data");
							// Items of an earlier attempt that failed partway are dropped first.
							menuItems.clear();
							for(int i=0;jsonArray != null && i<jsonArray.length();i++){
								JSONObject item = (JSONObject) jsonArray.opt(i);
								AppCategory appCategory = AppCategory.fromJson(TAG, item);
								// Entries without one of the three handled types are dropped because
								// buildTabs picks the fragment class from the type.
								if(appCategory != null && (AppCategory.TYPE_LIST_KEY.equals(appCategory.type)
										|| AppCategory.NAME_LIST_KEY.equals(appCategory.type) || AppCategory.COM_LIST_KEY.equals(appCategory.type))){
									menuItems.add(appCategory);
								}
							}
							// Sent even when no entry passed the filter; handleMessage then shows
							// the empty state instead of tabs.
							handler.sendEmptyMessage(MSG_LOAD_SUCCESS);	
							return ;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(MSG_LOAD_FAILURE);
			}
		});
	}
	
	/**
	 * Adds up the measured widths of the first index title views, without margins. For example,
	 * widths 80, 90 and 100 px with index 2 give 170. Before layout the widths are 0.
	 */
	private int getTabsWidthBefore(int index){
		int w = 0;
		for(int i=0;i<index;i++){
			try {
				w+=tabTitles[i].getWidth();
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
		return w;
	}
	
	/**
	 * buildTabs must run first because initViewPager hands the adapter the fragments list that
	 * buildTabs has just refilled.
	 */
	private synchronized void rebuildUi(){
		try {
			buildTabs();
			initViewPager();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears the old tabs, fragments and listeners, then for each menu item inflates a tab,
	 * creates its page fragment with tid, des and stype arguments, and records both at the item's
	 * index.
	 */
	private void buildTabs(){
		try {
			if(tabLayout != null){
				tabLayout.removeAllViews();			
			}
			if(fragments == null){
				fragments = new ArrayList<Fragment>();
			}else{
				fragments.clear();
			}
			if(pageListeners == null){
				pageListeners = new ArrayList<MessageCallback>();
			}else{
				pageListeners.clear();
			}
			
			tabCount = menuItems.size();
			if(tabCount > 0){
				tabTitles = new TextView[tabCount];
				tabIndicators = new View[tabCount];
				
				Context context = getApplicationContext();
				LayoutInflater inflater = LayoutInflater.from(context);
				int tabMargin = AppUtils.dpToPx(context, 10);
				for(int i=0;i<tabCount;i++){
					// The inflated tab is expected to hold the title at child 0 and the selection
					// indicator at child 1.
					LinearLayout menuTab = (LinearLayout) inflater.inflate(R.layout.market_top_menu_item, tabLayout, false);
					TextView title = (TextView) menuTab.getChildAt(0);
					View spotView = menuTab.getChildAt(1);
					AppCategory appCategory = menuItems.get(i);
					title.setText(appCategory.name);
					title.setTag(appCategory.id);
					Fragment fragment = null;
					// loadMenu keeps only the three types below, so every tab gets its page at
					// the same index.
					if(appCategory.type.equals(AppCategory.TYPE_LIST_KEY)){
						fragment = new HotFragment();
						Bundle bundle = new Bundle();
						bundle.putString("tid", appCategory.id);
						bundle.putString("des", appCategory.getDescription());
						bundle.putString("stype", appCategory.subType);
						fragment.setArguments(bundle);
					}else if(appCategory.type.equals(AppCategory.NAME_LIST_KEY)){
						fragment = new GameFragment();
						Bundle bundle = new Bundle();
						bundle.putString("tid", appCategory.id);
						bundle.putString("des", appCategory.getDescription());
						bundle.putString("stype", appCategory.subType);
						fragment.setArguments(bundle);
					}else if(appCategory.type.equals(AppCategory.COM_LIST_KEY)){
						fragment = new GameToolFragment();
						Bundle bundle = new Bundle();
						bundle.putString("tid", appCategory.id);
						bundle.putString("des", appCategory.getDescription());
						bundle.putString("stype", appCategory.subType);
						fragment.setArguments(bundle);
					}else{
						AppLog.log(TAG, "unknown type");
					}
					fragments.add(fragment);
					// 列表中保存的是fragment本身
					pageListeners.add((MessageCallback) fragment);
					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) menuTab.getLayoutParams();
					// Each tab gets a 10 dp gap on its left; the last one also gets 10 dp on its
					// right, so the strip ends with the same gap.
					if(i == tabCount-1){
						layoutParams.setMargins(tabMargin, 0, tabMargin, 0);
					}else{
						layoutParams.setMargins(tabMargin, 0, 0, 0);
					}
					menuTab.setLayoutParams(layoutParams);
					tabTitles[i] = title;
					tabIndicators[i] = spotView;
					// The position is stored as the tag and parsed back in the click listener
					// below.
					menuTab.setTag(i);
					menuTab.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							try {
								int index = Integer.parseInt(v.getTag().toString());
								AppLog.log(TAG, "点击菜单按钮 index = " + index);
								// Switches only when a different tab is tapped; the pager's page
								// listener then calls selectTab.
								if(currentIndex != index && viewPager != null)
									viewPager.setCurrentItem(index);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					tabLayout.addView(menuTab);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Turns the right header image into the downloads button; the back, search and right views all
	 * route to this activity's onClick.
	 */
	private void initHeader(){
		try {
			headTitle = findViewById(R.id.head_title);
			headBackView = findViewById(R.id.head_back);
			goSearchView = findViewById(R.id.goSearch);
			
			headRightView = findViewById(R.id.head_right_image);
			headRightImage = findViewById(R.id.head_right_imageview);
			
			
			headBackView.setOnClickListener(this);
			goSearchView.setOnClickListener(this);
			
			headRightView.setVisibility(View.VISIBLE);
			headRightView.setOnClickListener(this);
			headRightImage.setImageResource(R.drawable.market_main_page_download_icon);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initViews(){
		try {
			initHeader();
			tabScrollView = findViewById(R.id.horizontalScrollView);
			tabLayout = findViewById(R.id.tab_layout);
			
			loadingView = findViewById(R.id.common_loadview);
			// Retry hides the failure view and starts a fresh loadMenu.
			loadingView.inflateWithRetry(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					loadingView.hideLoadFail();
					loadMenu();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initViewPager(){
		try {
			viewPager = findViewById(R.id.viewPager);
			fragmentManager =  getSupportFragmentManager();
			// The adapter is created only once; later loads swap the new fragments into it.
			if(pagerAdapter == null){
				pagerAdapter = new MyFragmentPagerAdapter(fragmentManager, fragments);
			}else{
				pagerAdapter.replaceFragments(fragments);
			}
			// Together with the adapter's empty destroyItem, this keeps every category page alive
			// while the user swipes.
			viewPager.setOffscreenPageLimit(fragments.size());
			viewPager.setAdapter(pagerAdapter);
			viewPager.setCurrentItem(0);
			// Passing true skips the scroll, since the strip was just rebuilt and tab 0 needs no
			// offset.
			selectTab(0, true);
			// Each call replaces the ViewPager's listener, so a reload leaves just one.
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrollStateChanged(int state) {
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int position) {
					// selectTab sets currentIndex first, so the listener fetched next belongs to
					// the page just shown, which then refreshes its download states.
					selectTab(position, false);
					MessageCallback listener = getListenerAt(currentIndex);
					if(listener != null){
						AppLog.log(TAG, "onPageSelected fragmentViewChange");
						listener.updateAllDownloadState(true);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void showLoadFailView(){
		if(loadingView != null){
			loadingView.showLoadFail();
		}
	}
	
	/**
	 * From index 3 on, scrolls so that two tabs stay left of the selected one. For example, index
	 * 5 scrolls by the widths of tabs 0 to 2, leaving tabs 3 and 4 before it.
	 */
	private void scrollTabIntoView(int index){
		try {
			if(index >= 3){//第3个之后 才需要滚动设置  0 1 2
				int tabsWidthBefore = getTabsWidthBefore(index-2);
				tabScrollView.smoothScrollTo(tabsWidthBefore, 0);
			}else{
				tabScrollView.smoothScrollTo(0, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears the old selection at currentIndex, marks index as selected and records it. skipScroll
	 * leaves the strip's scroll position unchanged.
	 */
	private void selectTab(int index, boolean skipScroll){
		try {
			if(currentIndex >= 0){
				tabTitles[currentIndex].setSelected(false);
				tabIndicators[currentIndex].setVisibility(View.INVISIBLE);
			}
			tabTitles[index].setSelected(true);
			tabIndicators[index].setVisibility(View.VISIBLE);
			currentIndex = index;
			if(!skipScroll)
				scrollTabIntoView(index);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void launch(Activity activity){
		if(activity != null)
			activity.startActivity(new Intent(activity, MainActivity.class));
	}
	
	public void showLoadingView(){
		if(loadingView != null){
			loadingView.showLoading();
		}
	}
	
	public void stopLoadingAnim(){
		AppLog.log(TAG, "stopLoadingAnim");
		if(loadingView != null){
			AppLog.log(TAG, "stopLoadingAnim do");
			loadingView.hideLoading();
		}
	}
	
	@Override
	public void onProgress(long downid) {
		AppLog.log(TAG, "updateProgressView downid=" + downid);
		try {
			MessageCallback listener = getListenerAt(currentIndex);
			if(listener != null){
				listener.onDownloadProgress(downid);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			// The load result can arrive after the activity is gone, since loadMenu runs on a pool
			// thread; such messages are dropped.
			if(AppUtils.isActivityDestroyed(this))
				return;
			switch (msg.what) {
			case MSG_LOAD_SUCCESS:{
				DialogUtils.dismissDialog(loadingDialog);
				loadingDialog = null;
				loadingView.hideLoadFail();
				// A successful response with no usable categories shows the empty state rather
				// than an empty tab strip.
				if(menuItems != null && !menuItems.isEmpty()){
					rebuildUi();
				}else{
					loadingView.showDataEmpty();
				}
			}
				break;
			case MSG_LOAD_FAILURE: {
				DialogUtils.dismissDialog(loadingDialog);
				loadingDialog = null;
				stopLoadingAnim();
				showLoadFailView();
				Toast toast;
				if(!AppUtils.isNetworkAvailable(getApplicationContext())){
					toast = Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT);
				}else{
					// loadMenu sends an empty message, so obj is null there and the generic
					// load_data_fail text is shown. A message carrying a String would show that
					// text instead.
					String failInfo = msg.obj != null ? (String)msg.obj : null;
					if(!TextUtils.isEmpty(failInfo)){
						toast = Toast.makeText(getApplicationContext(), failInfo, Toast.LENGTH_SHORT);
					}else{
						toast = Toast.makeText(getApplicationContext(), R.string.load_data_fail, Toast.LENGTH_SHORT);
					}
				}
				toast.show();
			}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Serves the category pages from its own list; destroyItem does nothing, so pages are not torn
	 * down when they leave the screen.
	 */
	public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
		private List<Fragment> fragments;
		private FragmentManager fragmentManager;

		public MyFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			// Copying means that buildTabs clearing the activity's list on reload does not change
			// what the adapter still reports.
			this.fragments = new ArrayList<Fragment>(fragments);
			this.fragmentManager = fm;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// 不销毁fragment
		}
		
		/**
		 * The adapter holds its own copy of the list, so the old fragments are removed and the
		 * activity's refilled list takes their place.
		 */
		public void replaceFragments(List<Fragment> fragments) {
			if (fragments == null) {
				return;
			}
			FragmentTransaction mCurTransaction;
			try {
				// Each old fragment is removed in its own committed transaction before the list is
				// replaced.
				for (int i = 0; i < this.fragments.size(); i++) {
					mCurTransaction = this.fragmentManager.beginTransaction();
					Fragment fragment = this.fragments.get(i);
					mCurTransaction.remove(fragment);
					mCurTransaction.commit();
				}

				this.fragments.clear();
				this.fragments.addAll(fragments);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public int getCount() {
			return this.fragments == null ? 0 : this.fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return this.fragments.get(position);
		}
	}

	@Override
	public void onInstallUpdate() {
		try {
			// Only fragments attached to the activity are refreshed.
			for(int i=0;i<fragments.size();i++){
				Fragment item = fragments.get(i);
				if(item != null && item.isAdded()){
					if(item instanceof HotFragment){
						((HotFragment)item).refreshGameDataByServer();
					}else if(item instanceof GameFragment){
						((GameFragment)item).refreshGameDataByServer();
					}else if(item instanceof GameToolFragment){
						((GameToolFragment)item).refreshData();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDeleteUpdate() {
		AppLog.log(TAG, "DeleteGameUpdateUILinstener updateUI");
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.head_back:
				finish();
				break;
			case R.id.goSearch:
				GameSearchActivity.start(this);
				break;
			
			case R.id.head_right_image:
				MyDownloadActivity.launch(this);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDeskReady() {

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			AppLog.log(TAG, "MainActivity onCreate");
			setContentView(R.layout.activity_main2);
			initViews();
			loadMenu();
			PermissionUtils.permission("android.permission-group.STORAGE").callback(new PermissionUtils.PermissionCallback() {
				
				@Override
				public void onRationale() {
				}
				
				@Override
				public void onGranted() {
					AppLog.log(TAG, "onGranted");
				}
				
				@Override
				public void onDenied(boolean neverAsk) {
					Toast.makeText(getApplicationContext(), R.string.no_storage_permission, Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onCancel() {
				}
			}).request();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	protected void onDestroy() {
		try {
			AppLog.log(TAG, "main onDestroy");
			AppLog.log(TAG, "MainActivity onDestroy");
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		// Progress registration is dropped here and set again in onResume, so progress reaches
		// this screen only while it is in front.
		super.onPause();
		if(AppConfig.getDownloadManager() != null){
			AppConfig.getDownloadManager().unregisterProgressListener();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(AppConfig.getDownloadManager() != null){
			AppConfig.getDownloadManager().registerProgressListener(this);
		}
	}

}
