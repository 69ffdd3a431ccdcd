/*
 * Shows the downloads screen: a header titled with my_app and a single DownLoadFragment placed in
 * the fragment container. While resumed, the activity is registered with the download manager for
 * progress and status events and passes each one to that fragment; onPause drops both
 * registrations. Progress is forwarded only once the fragment is added, while status changes and
 * delete updates reach it whenever it exists.
 */
package com.pelvevik.autorunmarket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.download.manager.DownloadManager2;
import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.autorunmarket.fragment.DownLoadFragment;
import com.pelvevik.autorunmarket.tool.AppUtils;
import com.pelvevik.market.R;

import handler.MessageCallback;

public class MyDownloadActivity extends BaseActivity implements DownloadManager2.ProgressListener
, DownloadManager2.StatusListener,View.OnClickListener{

	private TextView headTitle;
	private View headBackView;
	private TextView headButton;
	private View headRightView;
	private ImageView headRightImage;
	private FragmentManager fragmentManager;
	private Fragment currentFragment;
	private DownLoadFragment downloadFragment;
	private MessageCallback progressListener;
	
	private final String TAG = MyDownloadActivity.class.getSimpleName();
	private Handler handler;

	/**
	 * Built in onCreate; it returns early once the activity is destroyed and takes no action for
	 * any message code.
	 */
	private void initHandler(){
		handler = new Handler(){
			
			@Override
			public void handleMessage(Message msg) {
				try {
					if(AppUtils.isActivityDestroyed(MyDownloadActivity.this))
						return;
					switch (msg.what) {
					case 1:
						break;
					case 2:
						break;
					default:
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}
	
	private void initHeader(){
		try {
			headTitle = findViewById(R.id.head_title);
			headBackView = findViewById(R.id.head_back);
			headButton = findViewById(R.id.head_button);
			headRightView = findViewById(R.id.head_right_image);
			headRightImage = findViewById(R.id.head_right_imageview);
			headBackView.setOnClickListener(this);
			headTitle.setText(R.string.my_app);
			// The header button and the right image are hidden, so back is the only active header
			// control.
			headButton.setVisibility(View.INVISIBLE);
			headRightView.setVisibility(View.INVISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * commit only schedules the replace, so the fragment may not be added yet when the first
	 * events arrive; onProgress checks isAdded for that reason.
	 */
	private void initFragment(){
		try {
			initHeader();
			downloadFragment = new DownLoadFragment();
			currentFragment = downloadFragment;
			fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.fragmentContainer, currentFragment);
			transaction.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void launch(Activity activity)
	   {
	     if (activity == null)
	       return;
	     activity.startActivity(new Intent(activity, MyDownloadActivity.class));
	   }

	@Override
	public void onStatusChanged(long id) {
		try {
			if(downloadFragment != null){
				downloadFragment.onDownloadComplete(id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onProgress(long downid) {
		AppLog.log(TAG, "updateProgressView downid=" + downid);
		try {
			// Progress before the fragment is attached is skipped rather than delivered to a
			// fragment without a view.
			if(downloadFragment != null && downloadFragment.isAdded()){
				downloadFragment.onDownloadProgress(downid);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDeleteUpdate() {
		AppLog.log(TAG, "DeleteGameUpdateUILinstener updateUI");
		if(downloadFragment != null){
			downloadFragment.refresh();
		}
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.head_back:
				finish();
				break;
			default:
				break;
			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			AppLog.log(TAG, "MyAppActivity onCreate");
			setContentView(R.layout.activity_my_app);
			initHandler();
			initFragment();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		try {
			AppLog.log(TAG, "MyAppActivity onDestroy");
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		// Both listeners are cleared here and set again in onResume, so events reach this screen
		// only while it is in front.
		super.onPause();
		if(AppConfig.getDownloadManager() != null){
			AppConfig.getDownloadManager().unregisterProgressListener();
			AppConfig.getDownloadManager().setStatusListener(null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(AppConfig.getDownloadManager() != null){
			AppConfig.getDownloadManager().registerProgressListener(this);
			AppConfig.getDownloadManager().setStatusListener(this);
		}
	}

}
