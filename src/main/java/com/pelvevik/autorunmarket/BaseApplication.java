/*
 * Application base class that runs main-process setup only in the process whose name equals the
 * package name, read from /proc/<pid>/cmdline. The main process gets the hook, a shared thread
 * pool and the once-per-process init flag. Any other process gets only onOtherProcessCreate.
 * instance is set after this branch and backs the static getExecutorService, which rebuilds the
 * pool if it was shut down.
 */
package com.pelvevik.autorunmarket;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.pelvevik.autorunmarket.config.AppLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BaseApplication extends Application {

	private static final String TAG = BaseApplication.class.getSimpleName();
	private static BaseApplication instance = null;

	private boolean isMainProcess = false;
	private ExecutorService executorService = null;

	private static boolean initialized = false;

	public void onCreate() {
		super.onCreate();
		String process = getProcessName();
		// A null name from a failed read is treated as a secondary process.
		if (!TextUtils.isEmpty(process) && process.equals(this.getPackageName())) {
			onMainProcessCreate();
			initMainProcess();
			isMainProcess = true;
		} else {
			onOtherProcessCreate();
		}
		// Until this line runs, getExecutorService returns null.
		instance = this;
	}

	public void onMainProcessCreate() {

	}

	protected void onAppInit() {
	}

	private void initMainProcess() {
		createTaskExecutor();
		initOtherProcess(this);
	}

	public static void initOtherProcess(Context context) {
		// The static flag makes the body run at most once per process, even though the method is
		// public and can be called again.
		if (initialized) {
			AppLog.log(TAG, "other is inited");
			return;
		}
		initialized = true;

	}

	public static final String getProcessName() {
		try {
			File file = new File("/proc/" + android.os.Process.myPid() + "/" + "cmdline");
			BufferedReader mBufferedReader = new BufferedReader(new FileReader(file));
			// In cmdline the name is followed by NUL bytes. trim removes them, because it strips
			// every char up to U+0020.
			String processName = mBufferedReader.readLine().trim();
			mBufferedReader.close();
			return processName;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void onOtherProcessCreate() {

	}

	public static ExecutorService getExecutorService() {
		if (instance != null) {
			return instance.getExecutor();
		}
		return null;
	}

	private ExecutorService getExecutor() {
		if (isExecutorShutdown()) {
			createTaskExecutor();
		}
		return executorService;
	}

	private boolean isExecutorShutdown() {
		return executorService == null || executorService.isShutdown();
	}

	private void createTaskExecutor() {
		if (isExecutorShutdown()) {
			AppLog.log(TAG, "createTaskExecutor");
			int MINIMUM = 3, MAXIMUM_MULTIPLIER = 4, TIME = 1;
			int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
			AppLog.log(TAG, "createTaskExecutor NUMBER_OF_CORES=" + NUMBER_OF_CORES);
			// Core size is max(cores, 3) and the maximum is four times that. For example, 2 cores
			// give 3 and 12, and 8 cores give 8 and 32. With an unbounded LinkedBlockingQueue,
			// threads beyond the core size start only if the queue refuses a task, which this
			// queue does not do.
			int minimum_work_number = NUMBER_OF_CORES < MINIMUM ? MINIMUM : NUMBER_OF_CORES;
			TimeUnit unit = TimeUnit.SECONDS;
			BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>();
			executorService = new ThreadPoolExecutor(minimum_work_number, minimum_work_number * MAXIMUM_MULTIPLIER, TIME,
					unit, sPoolWorkQueue);
		} else {
			AppLog.log(TAG, "createTaskExecutor not need, has mExecutorService");
		}
	}

}
