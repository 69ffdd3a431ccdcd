/*
 * Sets up the app process: on start it installs the crash handler, initializes AppConfig and the
 * image loader, and calls getSpid on a background thread. It keeps a static reference to itself,
 * which is assigned only at the end of onCreate, so getInstance and getAppContext return null
 * before then. A static activity stack is filled through pushActivity and emptied through
 * removeActivity or finishAllActivities, and getTopActivity reads it.
 */
package com.pelvevik.autorunmarket;

import android.app.Activity;
import android.content.Context;

import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.autorunmarket.config.AppLog;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.Stack;

public class MyApplication extends BaseApplication {
	private static final String TAG = MyApplication.class.getSimpleName();

	@Override
	public void onCreate() {
		super.onCreate();
		AppLog.log(TAG, "MyApplication onCreate");
		// 注册crashHandler处理异常
		CrashHandler.getInstance().init(getApplicationContext());
		AppConfig.initApp(getApplicationContext());
		initImageLoader(getApplicationContext());
		// getSpid runs off the main thread and its result is discarded, so the call is made only
		// for its side effects.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				AppConfig.getSpid(getApplicationContext());
			}
		}).start();
		instance = this;
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		AppLog.log(TAG, "onLowMemory");
	}
	
	@Override
	public void onTerminate() {
		System.out.println(" Application onTerminate");
		AppLog.log(TAG, " Application onTerminate");
		super.onTerminate();
	}

	private static MyApplication instance = null;

	public static MyApplication getInstance() {
		return instance;
	}

	public static Context getAppContext() {
		return instance == null ? null : instance.getApplicationContext();
	}
	
	@SuppressWarnings("deprecation")
	public static void initImageLoader(Context context) {
		try {
			if(!ImageLoader.getInstance().isInited()){
				ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
						context)
						.threadPoolSize(3)
						.threadPriority(Thread.NORM_PRIORITY - 2)
						.denyCacheImageMultipleSizesInMemory()
						.diskCacheFileNameGenerator(new Md5FileNameGenerator())
						.memoryCacheSize(2 * 1024 * 1024)
						.tasksProcessingOrder(QueueProcessingType.LIFO).build();
				ImageLoader.getInstance().init(config);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static and created by the first pushActivity; until then it is null.
	 */
	private static Stack<Activity> activityStack;

	// 添加Activity到堆栈
	public void pushActivity(Activity activity) {
		try {
			if (activityStack == null) {
				activityStack = new Stack<Activity>();
			}
			activityStack.add(activity);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 结束所有Activity
	public void finishAllActivities() {
		try {
			// If nothing was ever pushed, activityStack is null and the resulting exception is
			// caught and printed.
			for (int i = 0, size = activityStack.size(); i < size; i++) {
				if (null != activityStack.get(i)) {
					activityStack.get(i).finish();
				}
			}
			activityStack.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	// 获取当前Activity（堆栈中最后一个压入的）
	public Activity getTopActivity() {
		if (activityStack == null || activityStack.size() == 0)
			return null;
		return activityStack.lastElement();
	}

	// 删除堆栈中指定的Activity
	public void removeActivity(Activity activity) {
		if (activityStack != null) {
			activityStack.remove(activity);
		}
	}

}
