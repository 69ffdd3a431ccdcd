/*
 * Hosts a two-page file manager screen: a header, a row of tab menu items and a ViewPager holding
 * an upload-record list page and an upload-file list page. onCreate inflates the layout, runs init
 * and requests the storage permission group. The fragments list and the callbacks list are filled
 * in the same order, so one index names the same page in both. currentIndex is kept in step by
 * menu taps and page swipes, and it picks which page's MessageCallback receives download progress
 * and status events. Those events are registered with the shared download manager only between
 * onResume and onPause.
 */
package com.pelvevik.autorunmarket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.download.manager.DownloadManager2;
import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.autorunmarket.fragment.DownLoadFragment;
import com.pelvevik.autorunmarket.fragment.UploadFileListFragment;
import com.pelvevik.autorunmarket.fragment.UploadFileRecordListFragment;
import com.pelvevik.autorunmarket.tool.AppUtils;
import com.pelvevik.autorunmarket.tool.PermissionUtils;
import com.pelvevik.market.R;

import java.util.ArrayList;
import java.util.List;

import app.handler.MessageTarget;
import app.handler.WeakHandler;
import handler.MessageCallback;

/**
 * 文件管理
 */
public class HuangFileManagerActivity extends HuangDeskInitActivity implements DownloadManager2.ProgressListener,
        DownloadManager2.StatusListener, View.OnClickListener, MessageTarget {

    private final String logTag = HuangFileManagerActivity.class.getSimpleName();

    /**
     * Intent extra key for the page index to open first; launchAt writes it and init reads it.
     */
    private static final String EXTRA_SHOW_INDEX = "show_index";

    private TextView titleView;//标题文字
    private View headBackView;//标题返回

    private TextView headButton;
    private View headRightImage;
    private ImageView headRightImageView;

    private ViewPager viewPager;

    private LinearLayout menuLayout;
    /**
     * Number of children in the menu layout. It sizes the three menu arrays and bounds the loop in
     * updateMenuSelection, and it stays 0 if the menu layout is not found.
     */
    private int menuCount = 0;

    /**
     * Parallel arrays indexed by menu position: the item container, its first child as the title,
     * and its second child as the selection indicator.
     */
    private View menuItems[];
    private TextView menuTitles[];
    private View menuIndicators[];

    private int initialIndex = 0;//初始自动显示menu
    private int currentIndex = 0;//当前viewPager所在位置位置

    private FragmentManager fragmentManager;
    /**
     * Pages in display order; index i here and in callbacks refers to the same fragment.
     */
    private List<Fragment> fragments;
    private MyFragmentPagerAdapter pagerAdapter;

    private UploadFileListFragment uploadFileListFragment;
    private UploadFileRecordListFragment uploadFileRecordListFragment;

    /**
     * MessageCallback view of each page, in the same order as fragments; getCallback reads it by
     * currentIndex to route download events.
     */
    private ArrayList<MessageCallback> callbacks;

    private Handler handler = new WeakHandler(this);


    /**
     * Looks up the shared header views, wires the back view to onClick, sets the title and hides
     * the right-hand button and image. A failed lookup is caught and printed, so later header
     * fields may stay null.
     */
    private void initHeader() {
        try {
            titleView = findViewById(R.id.head_title);
            headBackView = findViewById(R.id.head_back);
            headButton = findViewById(R.id.head_button);
            headRightImage = findViewById(R.id.head_right_image);
            headRightImageView = findViewById(R.id.head_right_imageview);

            headBackView.setOnClickListener(this);

            //设置标题
            titleView.setText(R.string.desk_filemanager_menu1);
            headButton.setVisibility(View.INVISIBLE);
            headRightImage.setVisibility(View.INVISIBLE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the starting page from the launching intent, using 0 when it is absent, then builds
     * the header, the menu and the pager in that order. initMenu must run before setupViewPager
     * because pager setup highlights the menu entry for the starting page.
     */
    private void init() {
        try {
            Intent intent = getIntent();
            initialIndex = intent.getIntExtra(EXTRA_SHOW_INDEX, 0);

            initHeader();
            initMenu();
            setupViewPager();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the page and callback lists, then creates the adapter on the first call or hands
     * the new list to the existing adapter. setOffscreenPageLimit(fragments.size()) keeps the
     * views of all pages alive while they are off screen; here that is both pages.
     */
    private void setupViewPager() {

        try {
            viewPager = findViewById(R.id.viewPager);

            initFragments();
            fragmentManager = getSupportFragmentManager();
            if (pagerAdapter == null) {
                pagerAdapter = new MyFragmentPagerAdapter(
                        fragmentManager, fragments);
            } else {
                pagerAdapter.updateFragments(fragments);
            }
            viewPager.setOffscreenPageLimit(fragments.size());
            viewPager.setAdapter(pagerAdapter);

            // The page-change listener is attached after this jump, so it does not see the initial
            // page, and the menu highlight for it is applied by hand.
            currentIndex = initialIndex;
            //初始化current位置
            viewPager.setCurrentItem(currentIndex);
            updateMenuSelection(currentIndex);

            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {

                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // currentIndex is updated first because getCallback and both download
                    // callbacks read it. The newly shown page is then told to refresh all of its
                    // download states, which covers events it missed while another page was
                    // current.
                    currentIndex = position;
                    updateMenuSelection(position);
                    MessageCallback callback = getCallback(currentIndex);
                    if (callback != null) {

                        AppLog.log(logTag, "onPageSelected fragmentViewChange");
                        callback.updateAllDownloadState(true);
                    }

                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects the title and shows the indicator only for the entry at position, and clears every
     * other entry. A position outside 0..menuCount-1 leaves no entry selected.
     */
    private void updateMenuSelection(int position) {
        try {
            for (int i = 0; i < menuCount; i++) {
                if (i == position) {
                    menuTitles[i].setSelected(true);
                    menuIndicators[i].setVisibility(View.VISIBLE);
                } else {
                    menuTitles[i].setSelected(false);
                    menuIndicators[i].setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 默认文件管理器
     */
    public static void start(Activity context) {
        // Opens on the first page, index 0.
        launchAt(context, 0);
    }

    /**
     * Starts the activity with the page index as an intent extra; a null context does nothing.
     */
    protected static void launchAt(Activity context, int index) {
        if (context != null) {
            Intent intent = new Intent(context, HuangFileManagerActivity.class);
            intent.putExtra(EXTRA_SHOW_INDEX, index);
            context.startActivity(intent);
        }
    }

    /**
     * Returns the callback for a page index, or null when the list is missing or empty or the
     * index is past its end. For example, with two callbacks, index 1 gives the second and index 2
     * gives null.
     */
    private MessageCallback getCallback(int currentIndex) {
        if (callbacks != null && callbacks.size() > 0 && currentIndex < callbacks.size()) {
            return callbacks.get(currentIndex);
        } else {
            return null;
        }
    }

    /**
     * Treats each direct child of the menu layout as one item: a ViewGroup whose child 0 is the
     * title TextView and child 1 the indicator. Each item's tag stores its index so the click
     * handler can tell which item was tapped.
     */
    private void initMenu() {
        try {
            menuLayout = findViewById(R.id.menuLay);
            menuCount = menuLayout.getChildCount();
            AppLog.log(logTag, "menu count=" + menuCount);
            // The array's runtime type is RelativeLayout, so each child stored into it must be a
            // RelativeLayout or the store throws ArrayStoreException.
            menuItems = new RelativeLayout[menuCount];
            menuTitles = new TextView[menuCount];
            menuIndicators = new View[menuCount];

            for (int i = 0; i < menuCount; i++) {
                ViewGroup viewGroup = (ViewGroup) menuLayout.getChildAt(i);
                menuItems[i] = viewGroup;
                menuItems[i].setTag(i);

                menuTitles[i] = (TextView) viewGroup.getChildAt(0);
                menuIndicators[i] = viewGroup.getChildAt(1);

                menuItems[i].setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            // The tag holds the Integer index, and toString plus parseInt turn it
                            // back; for example, tag 1 gives 1. Tapping the current item does
                            // nothing. Any other item moves the pager, and onPageSelected then
                            // updates currentIndex and the highlight.
                            int index = Integer.parseInt(v.getTag().toString());
                            AppLog.log(logTag, "点击菜单按钮 index = " + index);

                            if (currentIndex != index) {
                                if (viewPager != null) {
                                    viewPager.setCurrentItem(index);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears and refills both lists with new instances of the two pages: the record list at index
     * 0 and the file list at index 1. Callbacks are added in the same order, so index i means the
     * same page in both lists.
     */
    private void initFragments() {
        try {
            if (fragments == null) {
                fragments = new ArrayList<Fragment>();
            } else {
                fragments.clear();
            }
            if (callbacks == null) {
                callbacks = new ArrayList<MessageCallback>();
            } else {
                callbacks.clear();
            }

            uploadFileRecordListFragment = new UploadFileRecordListFragment();
            uploadFileListFragment = new UploadFileListFragment();


            fragments.add(uploadFileRecordListFragment);
            fragments.add(uploadFileListFragment);


            callbacks.add(uploadFileRecordListFragment);
            callbacks.add(uploadFileListFragment);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Download status has changed for this item.
     */
    @Override
    public void onStatusChanged(long downloadId) {
        try {
            // Forwards a download status change only to the page currently shown. Other pages
            // catch up through updateAllDownloadState when they become current.
            MessageCallback callback = getCallback(currentIndex);
            if (callback != null) {
                callback.onDownloadComplete(downloadId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 下载进度更新
     */
    @Override
    public void onProgress(long downloadId) {

        // Progress ticks follow the same routing: only the current page's callback is told.
        AppLog.log(logTag, "updateProgressView downid=" + downloadId);
        try {
            MessageCallback callback = getCallback(currentIndex);
            if (callback != null) {
                callback.onDownloadProgress(downloadId);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pager adapter serving pages from a fragment list it holds by reference; getCount returns 0
     * for a null list. destroyItem has an empty body, so the adapter neither detaches nor destroys
     * pages scrolled away from.
     */
    public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments;
        private FragmentManager fragmentManager;

        public MyFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
            this.fragmentManager = fm;
        }

        @Override
        public Fragment getItem(int index) {
            return fragments.get(index);
        }

        @Override
        public int getCount() {
            return fragments == null ? 0 : fragments.size();
        }

        /**
         * Removes each current fragment from the fragment manager in its own committed
         * transaction, then replaces the list contents with newFragments. A null argument leaves
         * everything unchanged.
         */
        public void updateFragments(List<Fragment> newFragments) {
            if (newFragments != null) {
                try {
                    for (int i = 0; i < fragments.size(); i++) {
                        fragmentManager.beginTransaction().remove(fragments.get(i)).commit();
                    }
                    fragments.clear();
                    fragments.addAll(newFragments);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }
    }

    /**
     * 消息回调处理UI
     */
    @Override
    public void handleMessage(Message msg) {
        // Messages are dropped once the activity is destroyed, so no view work runs on a finished
        // screen.
        try {
            if (AppUtils.isActivityDestroyed(this)) {
                return;
            }

            switch (msg.what) {

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDeleteUpdate() {
        AppLog.log(logTag, "DeleteGameUpdateUILinstener updateUI");
        // Refreshes only the page at currentIndex, calling the refresh method that matches its
        // concrete type; an index outside the fragments list does nothing.
        if (currentIndex >= 0 && currentIndex < fragments.size()) {
            Fragment fragment = fragments.get(currentIndex);
            if (fragment instanceof DownLoadFragment) {
                ((DownLoadFragment) fragment).refresh();
            } else if (fragment instanceof UploadFileListFragment) {
                ((UploadFileListFragment) fragment).refreshList();
            } else if (fragment instanceof UploadFileRecordListFragment) {
                ((UploadFileRecordListFragment) fragment).refreshList();
            }

        }
    }

    @Override
    public void onDeskReady() {

    }

    /**
     * The back view closes the screen and the right image opens MyDownloadActivity; any other id
     * does nothing.
     */
    @Override
    public void onClick(View v) {
        try {

            switch (v.getId()) {
                case R.id.head_back: {
                    finish();
                    break;
                }
                case R.id.head_right_image: {
                    MyDownloadActivity.launch(HuangFileManagerActivity.this);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before init, because init finds its views in it. The storage
        // permission request comes after the views exist, and a denial only shows a toast while
        // the screen stays open.
        super.onCreate(savedInstanceState);
        try {
            AppLog.log(logTag, "HuangFileManagerActivity onCreate");
            this.setContentView(R.layout.activity_huang_filemanager);
            init();
            PermissionUtils.permission(
                    "android.permission-group.STORAGE"
            )
                    .callback(new PermissionUtils.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            AppLog.log(logTag, "onGranted");
                        }

                        @Override
                        public void onDenied(boolean deniedForever) {
                            Toast.makeText(getApplicationContext(), R.string.no_storage_permission, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onRationale() {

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
            AppLog.log(logTag, "HuangFileManagerActivity onDestroy");
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Detaches this activity as progress and status listener while it is not in front;
        // onResume attaches it again.
        if (AppConfig.getDownloadManager() != null) {
            AppConfig.getDownloadManager().unregisterProgressListener();
            AppConfig.getDownloadManager().setStatusListener(null);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Registers for progress and status events from the shared download manager, when one
        // exists, each time the screen comes to the front.
        if (AppConfig.getDownloadManager() != null) {
            AppConfig.getDownloadManager().registerProgressListener(this);
            AppConfig.getDownloadManager().setStatusListener(this);
        }
    }
}
