/*
 * Keeps a list of downloads by pairing a download content provider, reached through a client that
 * enqueues, queries, cancels, restarts and removes entries, with a local SQLite table of per-task
 * metadata that carries a soft-delete flag. An in-memory map, keyed by provider download id, holds
 * one DownloadTask per download, and each task can schedule its own periodic updates. The
 * constructor points the provider contract at this app's package, builds the client, publishes the
 * static instance, and then init creates the handlers, the download directory and the database,
 * and starts the download service. The add methods build a task, confine its file path to the
 * download directory, enqueue a request, write a row and map the task. The query methods read
 * rows, merge in the provider's byte counts and status, and swap in the mapped object, so every
 * caller shares one task per id. release undoes this work in roughly reverse order.
 */
package com.download.manager;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.download.manager.DownloadTask.TaskType;
import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.autorunmarket.tool.AppUtils;
import com.pelvevik.autorunmarket.tool.FileHasher;
import com.pelvevik.autorunmarket.tool.PreferencesUtils;
import com.huangyou.sdk.providers.downloads.DownloadProvider;
import com.huangyou.sdk.providers.downloads.DownloadProviderClient;
import com.huangyou.sdk.providers.downloads.DownloadProviderClient.DownloadQuery;
import com.huangyou.sdk.providers.downloads.DownloadProviderClient.DownloadRequest;
import com.huangyou.sdk.providers.downloads.DownloadsContract;
import com.huangyou.sdk.providers.downloads.MyDownloadService;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The static INSTANCE always points at the most recently constructed manager, and the static
 * getters read it. Construct one manager on a thread that has a Looper, because init binds the
 * progress handler to that thread.
 */
public class DownloadManager2 {
	private static final boolean DEBUG_ENABLED = true;

	public static final int TYPE_GAME = 1;

	/**
	 * These binary units drive formatSize: 1,572,864 bytes is 1.5 × ONE_MB and prints as "1.5M",
	 * while 1,536 bytes prints as "1.5K".
	 */
	public static final int ONE_MB = 1024 * 1024;
	public static final int ONE_KB = 1024;

	/**
	 * isExternalPathEnabled reads this preference key, falling back to PATH_IN_EXTERNAL_DEFAULT
	 * (true) when it is unset.
	 */
	public static final String SETTING_PATH_IN_EXTERNAL_KEY = "setting_download_path_in_external";
	/**
	 * isDownloadAllowed reads this key with a default of false, so downloads are allowed on any
	 * network until the setting is stored as true.
	 */
	public static final String SETTING_DOWNLOAD_IN_WIFI_KEY = "setting_download_in_wifi";

	/**
	 * 20 × 1,048,576 = 20,971,520 bytes.
	 */
	public static final int MAX_CACHE_SIZE = 20 * ONE_MB;
	
	/**
	 * 1000 × 1024 = 1,024,000 bytes, slightly under one ONE_MB.
	 */
	public static final int LOW_SPACE_THRESHOLD =  1000 * ONE_KB;

	/** 下载过程的log tag */
	private static final String LOG_TAG = "DownloadManagerPro"; // log tag

	public static final int MODE_SINGLE = 1;

	// max connections number
	private static int maxConcurrent = 5;

	public static final boolean ALLOW_DELETE_DEFAULT = false;

	public static final boolean PATH_IN_EXTERNAL_DEFAULT = true;

	public static final boolean FALLBACK_ENABLED = false;

	public static final boolean ENABLE_CACHE = true;

	public static final boolean VERBOSE_LOG = false;

	public static final boolean ENABLE_NOTIFY = false;

	//进度回调监听
	private WeakReference<ProgressListener> progressListener = null;
	//状态回调监听
	private WeakReference<StatusListener> statusListener = null;

	// Reached from the UI thread, list workers and the update thread.
	private Map<Long, DownloadTask> taskMap = new ConcurrentHashMap<Long, DownloadTask>();

	/**
	 * Every constructor assigns this field, and release sets it back to null. Until construction
	 * and after release, getInstance, getContext, getProgressHandler and getUpdateHandler all
	 * return null.
	 */
	private static DownloadManager2 INSTANCE;

	/**
	 * getDatabase opens the database lazily through this helper, and closeDatabase resets the
	 * field to null so the next access reopens it.
	 */
	private DownloadDatabaseHelper dbHelper = null;
	private SQLiteDatabase database = null;

	/**
	 * The pattern "0.##" keeps at most two decimals and drops trailing zeros, so 1.50 prints as
	 * "1.5" and 2.00 prints as "2".
	 */
	public static final DecimalFormat SIZE_FORMAT = new DecimalFormat("0.##");

	/**
	 * initRootDir sets this to the primary external storage root. Task paths are built as rootDir
	 * + subDirectory + separator + file name.
	 */
	private String rootDir;

	/**
	 * Null unless the two-argument constructor supplies it. createDownloadDir replaces an empty
	 * value and makes sure the result starts with "/".
	 */
	private String subDirectory = null;

	/**
	 * Kept so that release can pass the same intent to stopService.
	 */
	private Intent serviceIntent = null;


	/**
	 * A background looper thread. Its handler is handed out through getUpdateHandler, and release
	 * empties the handler's queue and quits the thread.
	 */
	private HandlerThread updateThread;
	private Handler updateHandler;

	/**
	 * Created in init with the no-argument Handler constructor, so it runs on the Looper of the
	 * thread that built the manager. Progress callbacks and failure toasts are delivered there.
	 */
	private ProgressHandler progressHandler = null;
	private final String TABLE_NAME = "game_download";

	/**
	 * Set by init to "/Android/data/<package>/download/" and used by createDownloadDir as the
	 * fallback subdirectory.
	 */
	private String localPath = "";

	public static int statusCode;
	/**
	 * Selects rows that are not soft-deleted. The type-filtered queries append " and download_type
	 * = <code>" to this string.
	 */
	private final String QUERY_ACTIVE_SQL = "select * from game_download where isDelete = 0";
	private final int DB_VERSION = 2;

	private DownloadProviderClient downloadClient = null;

	private Context context;

	/**
	 * updateTaskStatus calls this from its finally block, so the listener hears about every status
	 * write, including writes that fail or match no row.
	 */
	public interface StatusListener{
		void onStatusChanged(long id);
	}

	/**
	 * Called on progressHandler's thread with the download id carried in the message.
	 */
	public interface ProgressListener{
		void onProgress(long id);
	}

	public static Context getContext(){
		if (INSTANCE != null){
			return INSTANCE.context;
		}
		return null;
	}
	
	/**
	 * Returns true only when the active network reports TYPE_WIFI. With no active network it
	 * returns false.
	 */
	private boolean isWifiConnected(Context context){
		ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (mNetworkInfo != null && mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;
		}
		return false;
	}

	/**
	 * subDirectory is assigned before init so that createDownloadDir can use it. INSTANCE is
	 * published before init runs.
	 */
	public DownloadManager2(Context context, String subDir) {
		initContentProvider(context);
        downloadClient = new DownloadProviderClient(context.getContentResolver(), context.getPackageName());
        this.context = context;
		INSTANCE = this;
		subDirectory = subDir;
		init(context);
	}

	/**
	 * subDirectory stays null here, so createDownloadDir falls back to localPath unless AppConfig
	 * is enabled.
	 */
	public DownloadManager2(Context context) {
		initContentProvider(context);
        downloadClient = new DownloadProviderClient(context.getContentResolver(), context.getPackageName());
		 this.context = context;
		INSTANCE = this;
		init(context);
	}

	/**
	 * Each message must carry a Long download id in obj. When no listener is registered, or the
	 * listener has been collected, the message is dropped.
	 */
	public class ProgressHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				// Unboxing a null obj throws NullPointerException, and any non-Long obj throws
				// ClassCastException. The catch below only prints either one.
				long downid = (Long) msg.obj;
				if (progressListener != null && progressListener.get() != null) {
					AppLog.log(LOG_TAG, "进度回调更新"+downid);
					progressListener.get().onProgress(downid);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The instance is not created lazily: this returns null until a constructor has run.
	 */
	public static DownloadManager2 getInstance() {
		return INSTANCE;
	}
	
	/**
	 * A null type becomes TaskType.ALL_TYPE. The callers drop the download_type filter whenever
	 * the returned code is negative.
	 */
	private int typeToInt(TaskType type) {
		return (type == null ? TaskType.ALL_TYPE : type).getCode();
	}

	/**
	 * serviceIntent is assigned before startService, so release still calls stopService even when
	 * the start threw and was only printed.
	 */
	private void startDownloadService(){
		try {
			serviceIntent = new Intent();
			serviceIntent.setClass(context, MyDownloadService.class);
			context.startService(serviceIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when the task has a non-empty path, the file exists, and PackageManager
	 * can parse it as an archive. A null task returns false before the try, so nothing is logged.
	 * The early returns inside the try still pass through finally and log.
	 */
	public static boolean isApkFileValid(Context context,DownloadTask task){
		boolean result = false;
		if (task == null) {
			return result;
		}
		try {
			if (task.filePath == null || task.filePath.length() == 0) {
				return result;
			}
			if (!new File(task.filePath).exists()) {
				return result;
			}
			PackageInfo info = context.getPackageManager().getPackageArchiveInfo(task.filePath, PackageManager.GET_ACTIVITIES);
			if (info != null) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if (!result) {
				AppLog.log(LOG_TAG, "DownLoadManagerPro checkApkFileIsAll 解析apk失败 task.downid="+task.downloadId);
			}
		}
		return result;
	}

	/**
	 * When the id is already mapped, the old task's updates are stopped before it is replaced, so
	 * two updaters never run for one id. The new task is scheduled immediately. Errors are printed
	 * and swallowed.
	 */
	private void addToTaskMap(DownloadTask task) {
		try {
			AppLog.log(LOG_TAG, "DownloadManagerPro/addToMapList");
			if (taskMap == null || task == null) {
				return;
			}
			if(taskMap.containsKey(task.downloadId)){
				DownloadTask value = taskMap.get(task.downloadId);
				if (value != null) {
					value.stopUpdate();
				}
			}
			taskMap.put(task.downloadId, task);
			if (DownloadTask.isCompletedState(task.state)) {
				task.isFileExists();
			}
			task.scheduleUpdateNow();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Synchronized so that concurrent first calls open the database only once. Writes also go
	 * through this handle, because SQLiteOpenHelper normally returns a writable database here.
	 */
	private synchronized SQLiteDatabase getDatabase() { // get database
		if(database==null){
			database = dbHelper.getReadableDatabase();
		}
		return database;
	}

	private Uri buildDestinationUri(String basePath, String subPath) {
		if (subPath == null) {
			AppLog
					.log(LOG_TAG,
							"DownloadManager setDestinationFromBase: download filename is null");
			throw new NullPointerException("subPath cannot be null");
		}
		return Uri.withAppendedPath(Uri.fromFile(new File(basePath)), subPath);
	}

	/**
	 * The field is reset to null even when it was already null, so the next getDatabase call
	 * always opens a fresh handle.
	 */
	private synchronized void closeDatabase() {
		if (database != null) {
			database.close();
		}
		database = null;
	}

	/**
	 * Copies a table row into the task by parsing the string columns. A non-numeric downid or
	 * downstate throws NumberFormatException, and that aborts the caller's whole loop inside its
	 * catch. The return value is the provider status, while task.state keeps the stored state, and
	 * each caller decides which of the two wins.
	 */
	private int fillTaskFromCursor(DownloadTask task, Cursor cursor) {
		task.downloadId = Long.parseLong(cursor.getString(cursor
				.getColumnIndex("downid")));
		task.packId = cursor.getString(cursor.getColumnIndex("pack"));
		task.packageName = cursor.getString(cursor
				.getColumnIndex("realapkpack"));
		task.gameName = cursor.getString(cursor.getColumnIndex("gamename"));
		task.taskName = cursor.getString(cursor.getColumnIndex("icourl"));
		task.fileTag = cursor.getString(cursor.getColumnIndex("downurl"));
		task.filePath = cursor.getString(cursor.getColumnIndex("savefile"));
		task.totalSize = cursor.getString(cursor.getColumnIndex("gamesize"));
		task.state = Integer.parseInt(cursor.getString(cursor
				.getColumnIndex("downstate")));
		task.taskType = Integer.parseInt(cursor
				.getString(cursor.getColumnIndex("download_type")));
		// One provider query per row. When the provider has no entry, the array stays [-1, -1, 0],
		// so progress shows "0%", downloadedSize becomes -1 and the returned status is 0.
		long[] bytesAndStatus = queryTaskProgress(task.downloadId);
		int statusUI = (int) bytesAndStatus[2];
		AppLog.log(LOG_TAG, "DownLoadManagerPro readDataFromCursor downid="
				+ task.downloadId + ",状态" + statusUI);
		task.progressText = formatPercent(bytesAndStatus[0],
				bytesAndStatus[1]);
		task.downloadedSize = bytesAndStatus[0];
		// The stored gamesize is replaced only by a positive provider total. For example, a stored
		// "12345" with a provider total of 20480 becomes "20480".
		if (bytesAndStatus[1] > 0) {
			task.totalSize = "" + bytesAndStatus[1];
		}
		return statusUI;
	}

	/**
	 * Non-positive inputs give "0%", progress above total gives "100%", and anything else is
	 * truncated. For example, 512 of 2048 gives "25%", and 3 of 7 gives "42%" from 42.857.
	 */
	public static String formatPercent(long progress, long total) {
		int percent = 0;
		if (progress <= 0 || total <= 0) {
			percent = 0;
		} else if (progress > total) {
			percent = 100;
		} else {
			percent = (int) (((double) progress / (double) total) * 100);
		}
		return (new StringBuilder(16)).append(percent).append("%").toString();
	}

	/**
	 * Non-positive sizes give "0M". Under 1024 prints bytes, so 512 gives "512B". Under one ONE_MB
	 * prints K, so 1,536 gives "1.5K". Otherwise it prints M, so 5,242,880 gives "5M". The M and K
	 * paths return the StringBuilder itself, so call toString when a String is needed.
	 */
	public static CharSequence formatSize(long size) {
		String suffix = null;

		if (size <= 0)
			return "0M";
		StringBuilder resultBuffer = null;
		if (size >= ONE_MB) {
			suffix = "M";
			resultBuffer = new StringBuilder(16);
			resultBuffer.append(SIZE_FORMAT.format((double) size
					/ (double) ONE_MB));
		} else if (size < ONE_KB) {
			return size + "B";
		} else {
			suffix = "K";
			resultBuffer = new StringBuilder(16);
			resultBuffer.append(SIZE_FORMAT.format((double) size / ONE_KB));
		}
		resultBuffer.append(suffix);
		return resultBuffer; // return format size
	}

	/**
	 * True for either of the two upload type codes. A null task gives false.
	 */
	public static boolean isUploadTask(DownloadTask task) {
		return task != null
				&& (task.taskType == TaskType.UPLOAD_TYPE.getCode()
						|| task.taskType == TaskType.UPLOAD_TYPE_ONLY_DOWNLOAD
								.getCode());
	}

	/**
	 * Status 1 or 2 gives true. Status 8, the -1 from a failed lookup, and every other value give
	 * false.
	 */
	private boolean isActiveStatus(int downloadManagerStatus) {
		boolean result = false;
		switch (downloadManagerStatus) {
		case 1:
		case 2:
			result = true;
			break;
		case 8:
			result = false;
			break;
		}
		return result;
	}

	/**
	 * Returns whether the active network is connected. With no active network it returns false.
	 */
	private boolean isNetworkConnected(Context context) {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager
				.getActiveNetworkInfo();
		if (mNetworkInfo != null) {
			return mNetworkInfo.isConnected();
		}
		return false;
	}

	/**
	 * Both the preference, defaulting to true, and StorageUtils.isExternalStorageUsable must
	 * agree.
	 */
	public static boolean isExternalPathEnabled(final Context context) {
		boolean enable = PreferencesUtils.getBoolean(context,
				SETTING_PATH_IN_EXTERNAL_KEY, PATH_IN_EXTERNAL_DEFAULT);

		return enable && StorageUtils.isExternalStorageUsable(context);
	}

	/**
	 * When AppConfig is enabled, subDirectory is always forced to "/Download", overriding a
	 * constructor argument. Otherwise an empty value takes localPath. A relative value gains a
	 * leading slash, so "Download" becomes "/Download". Any exception stops the method and is
	 * printed.
	 */
	public void createDownloadDir() {
		try {
			AppLog.log(LOG_TAG, "makeDir");
			if (AppConfig.isEnabled()) {
				subDirectory = "/Download";
			} else if (TextUtils.isEmpty(subDirectory)) {
				subDirectory = localPath;
			}
			initRootDir();
			AppLog.log(LOG_TAG, "makeDir root:" + rootDir);
			context.getExternalFilesDir(null).getAbsolutePath();
			if (!subDirectory.startsWith("/")) {
				subDirectory = "/" + subDirectory;
			}
			AppLog.log(LOG_TAG, "makeDir localPath:" + localPath);
			File downloadFile = new File(rootDir + subDirectory);
			AppLog.log(LOG_TAG, downloadFile.getAbsolutePath());
			// mkdirs runs only when the path is missing or is not a directory. Its return value is
			// not checked, so a failed create shows up later when files are written.
			if (!(downloadFile.exists() && downloadFile.isDirectory())) {
				downloadFile.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tasks keep updating after this. ProgressHandler simply drops their messages because no
	 * listener remains.
	 */
	public void unregisterProgressListener() {
		progressListener = null;
	}

	/**
	 * With start=true, this schedules each task that is not already scheduled, not install-failed
	 * and not installed. With false, it stops every task's updater. registerProgressListener calls
	 * it with true.
	 */
	private void resumeOrPauseAll(boolean start){
		try {
			for (Map.Entry<Long, DownloadTask> entry : taskMap.entrySet()) {
				DownloadTask task = entry.getValue();
				if(task == null){
					continue;
				}
				if(start){
					if(!task.isUpdateScheduled() && !task.isInstallFailed() && !task.isInstalled()){
						task.scheduleUpdateNow();
					}
				}else{
					task.stopUpdate();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces any earlier listener, then wakes the idle updaters so the new listener starts
	 * receiving progress.
	 */
	public void registerProgressListener(ProgressListener progressListener) {
		AppLog.log(LOG_TAG, "注册下载进度回调");
		this.progressListener = new WeakReference<ProgressListener>(progressListener);
		resumeOrPauseAll(true);
	}

	/**
	 * Null when no manager exists.
	 */
	public static Handler getProgressHandler(){
		return INSTANCE != null ?  INSTANCE.progressHandler : null;
	}

	/**
	 * Null when no manager exists, and also after release clears the field.
	 */
	public static Handler getUpdateHandler(){
		return INSTANCE != null ? INSTANCE.updateHandler : null;
	}

	/**
	 * Both branches read the same external storage root.
	 */
	private void initRootDir(){
		try {
			rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
	}

	/**
	 * Writes one row with isDelete "0". The return value is the new row id, -1 from SQLite when
	 * the insert fails, or -1 from the catch. executeDownloadTask treats any value at or below 0
	 * as failure.
	 */
	private long insertTaskRecord(DownloadTask task,String proxyHost, String proxyPort){
		try {
			SQLiteDatabase db = getDatabase();
			ContentValues newValues = new ContentValues();
			newValues.put("downid", task.downloadId);
			newValues.put("gamename", task.gameName);
			newValues.put("pack", task.packId);
			newValues.put("realapkpack", task.packageName);
			newValues.put("icourl", task.taskName);
			newValues.put("downurl", task.fileTag);
			newValues.put("savefile", task.filePath);
			newValues.put("gamesize", task.totalSize);
			newValues.put("downstate", task.state);
			newValues.put("isDelete", "0");
			newValues.put("download_type", task.taskType);
			return db.insert(TABLE_NAME, null, newValues);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * Returns [bytes_so_far, total_size, status] for one provider entry, or [-1, -1, 0] when no
	 * entry exists. A missing byte column throws from getColumnIndexOrThrow, and that exception
	 * reaches the caller after the cursor is closed.
	 */
	public long[] queryTaskProgress(long id) {
		long[] result = new long[] { -1L, -1L, 0L };
		DownloadQuery q = new DownloadQuery().setFilterById(id);
		Cursor c = null;
		try {
			c = downloadClient.query(q);
			if (c != null && c.moveToFirst()) {
				result[0] = c.getLong(c
						.getColumnIndexOrThrow("bytes_so_far"));
				result[1] = c.getLong(c
						.getColumnIndexOrThrow("total_size"));
				result[2] = c.getInt(c
						.getColumnIndex("status"));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}

	/**
	 * Removes only the provider entry. The returned count is what softDeleteTask checks before
	 * committing.
	 */
	private int removeFromDownloadDb(long downloadId) {
		AppLog.log(LOG_TAG, "removeFromDownloadDB id="+downloadId);
		return downloadClient.remove(downloadId);
	}

	/**
	 * The updater is stopped before the entry is removed. An unknown id is only logged.
	 */
	private void removeFromTaskMap(long downloadId) {
		try {
			if (taskMap.containsKey(downloadId)) {
				taskMap.get(downloadId).stopUpdate();
				taskMap.remove(downloadId);
			} else {
				AppLog.log(LOG_TAG, "DownloadManagerPro/removeFromList:下载队列中不存在该列 downid="+downloadId );
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static, so the limit applies to every manager. Values at or below zero are ignored, which
	 * keeps the previous limit.
	 */
	public static void setMaxConcurrent(int limitNum) {
		AppLog.log(LOG_TAG, String.format("set limitNum=%d", limitNum));
		if(limitNum > 0)
			maxConcurrent = limitNum;
	}
	/**
	 * Get the max connection number
	 */
	public static int getMaxConcurrent() {
		if (maxConcurrent < 1)
			maxConcurrent = 1;
		return maxConcurrent;
	}

	/**
	 * Returns the first two values of queryTaskProgress. Both are -1 when the provider has no
	 * entry for the id.
	 */
	public long[] getTaskBytes(long downloadId){
		long[] results = new long[2];
		long[] bytesAndStatus = queryTaskProgress(downloadId);
		results[0] = bytesAndStatus[0];
		results[1] = bytesAndStatus[1];
		return results;
	}

	/**
	 * Download a new task
	 */
	private DownloadTask createDownloadTask(String gameName, String packId,String realApkPack, String taskName,
			String downloadUrl, String totalSize, TaskType taskType, String filename) {
		// The same as createTaskWithProxy without a proxy.
		return createTaskWithProxy(gameName, packId,realApkPack, taskName, downloadUrl, totalSize, taskType, filename, null, null);
	}

	/**
	 * Fills in metadata only. downloadId, filePath and state are set later by the caller. A null
	 * taskType throws here, and the add methods catch it.
	 */
	private DownloadTask buildTask(String gameName, String packId,String realApkPack, String taskName,
						 String fileTag, String totalSize, TaskType taskType){

		DownloadTask task = new DownloadTask(context);
		task.gameName = gameName;
		task.packId = packId;
		task.packageName = realApkPack;
		task.taskName = taskName;
		task.fileTag = fileTag;
		task.totalSize = totalSize;
		task.taskType = taskType.getCode();
		AppLog.log(LOG_TAG, "buildDownloadTask downloadUrl=" + fileTag);
		return task;
	}

	/**
	 * Rejects an empty file name before anything is enqueued. It then confines the path to the
	 * download directory, sets the destination, adds proxy info, and hands over to
	 * executeDownloadTask. Every exception is caught and turned into a null result.
	 */
	private DownloadTask createTaskWithProxy(String gameName, String packId,String realApkPack, String taskName,
			String downloadUrl, String totalSize, TaskType taskType, String filename,
			String proxyHost, String proxyPort) {
		DownloadTask result = null;
		try {
			DownloadTask task = buildTask(gameName,packId,realApkPack,taskName,downloadUrl,totalSize,taskType);
			Uri uri = Uri.parse(downloadUrl);
			DownloadRequest request = new DownloadRequest(uri);
			if(TextUtils.isEmpty(filename)){
				return null;
			}
			// The recorded filePath and the request destination are built from the same directory
			// and name, so the table and the provider point at one file.
			task.filePath = rootDir + subDirectory + File.separator + filename;
			// The check compares canonical paths. With rootDir "/sdcard", subDirectory "/Download"
			// and filename "../a.apk", the canonical path is "/sdcard/a.apk", which lies outside
			// "/sdcard/Download/", so the task is refused.
			if (!isInsideDir(rootDir + subDirectory, task.filePath)) {
				AppLog.log(LOG_TAG, "invalid file name=" + filename);
				return null;
			}

			request.setDestinationUri(buildDestinationUri(rootDir
					+ subDirectory, filename));

			AppLog.log(LOG_TAG, "新建下载任务 fileName=" + task.filePath);

			if (!TextUtils.isEmpty(proxyHost) && !TextUtils.isEmpty(proxyPort)) {
				String data = String.format("relayProxy|%s|%s", proxyHost, proxyPort);
				request.setProxyInfo(data);
			}
			result = executeDownloadTask(task,request,proxyHost, proxyPort);
		} catch (Exception e) {
			e.printStackTrace();
			AppLog.logException(LOG_TAG, e);
		}
		return result;
	}

	/**
	 * 执行下载
	 */
	private DownloadTask executeDownloadTask(DownloadTask task,DownloadRequest request,String proxyHost, String proxyPort){
		// A leftover file at the same path is deleted first, so the new download does not find an
		// old file there.
		File fileDelete = new File(task.filePath);
		if (fileDelete.exists()) {
			fileDelete.delete();
		}
		request.setShowNotification(false);
		// The provider id returned here becomes the map key and the downid column.
		task.downloadId = downloadClient.enqueue(request);
		if (task.downloadId == -1L) {
			AppLog.log(LOG_TAG, "exeDownloadTask downid=-1");
		}
		// On success the task is mapped before its row is written. If the insert fails, both the
		// provider entry and the map entry are rolled back, and null is returned.
		if (task.downloadId > 0) {
			taskMap.put(task.downloadId, task);
			if(insertTaskRecord(task,proxyHost, proxyPort)>0){
				AppLog.log(LOG_TAG, "exeDownloadTask:下载id="+task.downloadId);
			}else{
				downloadClient.remove(task.downloadId);
				taskMap.remove(task.downloadId);
				task = null;
			}
		} else {
			// An id of zero or below is still passed to remove, and the caller receives null.
			downloadClient.remove(task.downloadId);
			task = null;
		}
		return task;
	}

	public DownloadTask addTaskForFile(String gameName, String packId, String taskName,
			String downloadUrl, String totalSize, TaskType taskType, String id) {
		// The file name becomes "<package>_<id>", with an empty real package and no proxy.
		return addTaskWithId(gameName,packId,"",taskName,downloadUrl,totalSize,taskType,id,null,null);
	}

	public DownloadTask addTaskWithProxy(String gameName, String packId,
			String taskName, String downloadUrl, String totalSize,
			TaskType taskType, String sourceName, String proxyHost, String proxyPort) {
		DownloadTask task = null;
		try {
			// An empty source name returns null. Otherwise a generated name keeps the source's
			// text from its last dot onward: "game.v2.apk" gives "<generated>.apk", and a name
			// with no dot gets ".apk".
			if(TextUtils.isEmpty(sourceName))
				return null;
			String appName = null;
			int index = sourceName.lastIndexOf(".");
			if(index>=0){
				String suffix = sourceName.substring(index);
				appName = AppUtils.generateFileName() + suffix;
			}else
				appName = AppUtils.generateFileName() + ".apk";
			task = createTaskWithProxy(gameName, packId,"",taskName, downloadUrl, totalSize, taskType,
					appName, proxyHost, proxyPort);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return task;
	}

	/**
	 * Unlike the other add methods, this one stores the file under rootDir/suffix instead of
	 * subDirectory. It writes no table row and puts nothing in the map, so the listing and lookup
	 * methods will not find this task. The caller keeps the returned object.
	 */
	public DownloadTask addDownloadTask(String gameName, String realApkPack, String taskName,
			String downloadUrl, TaskType taskType,String suffix,String suffixName) {
		DownloadTask result = null;
		try {
			DownloadTask task = buildTask(gameName,"",realApkPack,taskName,downloadUrl,"",taskType);
			Uri uri = Uri.parse(downloadUrl);
			DownloadRequest request = new DownloadRequest(uri);
			if(TextUtils.isEmpty(suffixName)){
				return null;
			}
			// With suffix "apps" and name "x.apk", the path is root/apps/x.apk. The isInsideDir
			// check below rejects a name such as "../x.apk", which resolves outside root/apps.
			task.filePath = rootDir + File.separator + suffix + File.separator + suffixName;
			if (!isInsideDir(rootDir + File.separator + suffix, task.filePath)) {
				AppLog.log(LOG_TAG, "invalid file name=" + suffixName);
				return null;
			}
			request.setDestinationUri(buildDestinationUri(rootDir
					+ File.separator + suffix, suffixName));

			AppLog.log(LOG_TAG, "新建下载任务 fileName=" + task.filePath);

			File fileDelete = new File(task.filePath);
			if (fileDelete.exists()) {
				fileDelete.delete();
			}
			request.setShowNotification(false);
			task.downloadId = downloadClient.enqueue(request);
			if (task.downloadId == -1L) {
				AppLog.log(LOG_TAG, "addDownloadTask_Task" + " downid=-1");
			}
			// Only a positive provider id produces a task. Otherwise the entry is removed and the
			// method returns null.
			if (task.downloadId > 0) {
				result = task;
			} else {
				downloadClient.remove(task.downloadId);
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppLog.logException(LOG_TAG, e);
		}
		return result;
	}

	/**
	 * An empty id returns null. Otherwise the file name is "<package>_<id>", so id "42" gives
	 * "<package>_42" in the download directory.
	 */
	public DownloadTask addTaskWithId(String gameName, String packId,String realApkPack,
			String taskName, String downloadUrl, String totalSize,
			TaskType taskType, String id, String proxyHost, String proxyPort) {
		DownloadTask task = null;
		try {
			if(TextUtils.isEmpty(id))
				return null;
				task = createTaskWithProxy(gameName, packId,realApkPack,taskName, downloadUrl, totalSize, taskType,
						context.getPackageName() + "_" + id, proxyHost, proxyPort);
		} catch (Exception e) {
			e.printStackTrace();
			AppLog.logException(LOG_TAG, e);
		}
		return task;
	}

	/** 新建视频任务下载 **/
	public DownloadTask addVideoShareTask(String gameName, String packId,
			String taskName, String downloadUrl, String totalSize, String id) {
		DownloadTask task = null;
		try {
			// Colons are replaced before the name is built, so game "Race: X" with id "7" gives
			// "Race_ X_7.lgvr". A null game name turns into "null_7.lgvr" through string
			// concatenation.
			String videoFileName = sanitizeFileName(gameName) + "_" + id + ".lgvr";
			AppLog.log(LOG_TAG, "fileName" + videoFileName);
			task = createDownloadTask(gameName, packId, "",taskName, downloadUrl, totalSize,
					TaskType.VIDEO_TYPE_SHARE, videoFileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return task;
	}

	/**
	 * 新建视频任务下载
	 */
	public DownloadTask addVideoTask(String gameName, String packId, String taskName,
			String downloadUrl, String totalSize, String id) {
		DownloadTask task = null;
		try {
			// Builds the same name as addVideoShareTask but records VIDEO_TYPE.
			String videoFileName = sanitizeFileName(gameName) + "_" + id + ".lgvr";
			task = createDownloadTask(gameName, packId, "",taskName, downloadUrl, totalSize,
					TaskType.VIDEO_TYPE, videoFileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return task;
	}

	public boolean addGameTask(String gameName, String packId, String taskName,
			String downUrl, String gameSize,TaskType taskType) {
		DownloadTask task = null;
		try {
			String suffixStr = "";
			// Game tasks are named "<package>_<packId><ext>". Other types are named after the
			// sanitized game name plus the extension.
			if (taskType == TaskType.GAME_TYPE) {
				suffixStr = context.getPackageName() + "_" + packId
						+ downUrl.substring(downUrl.lastIndexOf("."));
			} else {
				suffixStr = sanitizeFileName(gameName) + downUrl.substring(downUrl.lastIndexOf("."));
			}
			task = createDownloadTask(gameName, packId, "",taskName, downUrl, gameSize,
					taskType, suffixStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return task != null;
	}

	/**
	 * Canonicalizes both paths, which resolves ".." and symbolic links. The trailing separator
	 * stops "/a/Download2/x" from passing for base "/a/Download". The base directory itself fails,
	 * and an IOException gives false.
	 */
	private static boolean isInsideDir(String baseDir, String filePath) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Replaces both full-width and ASCII colons with underscores. A null or empty name comes back
	 * unchanged.
	 */
	private String sanitizeFileName(String fileName) {
		try {
			if(!TextUtils.isEmpty(fileName))
				return fileName.replace("：", "_").replace(":", "_");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fileName;
	}

	
	/**
	 * Covers every type and removes no stale records.
	 */
	public List<DownloadTask> getAllTasks() {
		return getAllTaskInfos(null, false);
	}
	
	/**
	 * Lists every row that is not soft-deleted. A null type means all types. A task counts as
	 * finished (8) if either the stored state or the provider status says 8. When
	 * isCheckTaskRecord is set, finished tasks whose file or app is gone are removed and left out.
	 * Tasks already in the map are reused, and only their state is refreshed. It holds the manager's
	 * lock, as removeDownloadHistory does, so a task removed meanwhile is not put back into the map.
	 */
	public synchronized List<DownloadTask> getAllTaskInfos(TaskType type,
			boolean isCheckTaskRecord) {
		List<DownloadTask> results = new ArrayList<DownloadTask>();
		Cursor cursor = null;
		try {
			int code = typeToInt(type);
			// The type code is appended as a plain integer, so no quoting is needed.
			String sql = (code < 0 ? QUERY_ACTIVE_SQL
					: (QUERY_ACTIVE_SQL + " and download_type = " + code));
			cursor = getDatabase().rawQuery(sql, null);

			if (cursor != null) {
				AppLog.log(LOG_TAG, "DownLoadManagerPro getAllDownLoadInfo 查询到数目:" + cursor.getCount());
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
						.moveToNext()) {
					DownloadTask task = new DownloadTask(context);
					int status = fillTaskFromCursor(task, cursor);
					if (task.state == 8  || status == 8) {
						task.state = 8;
						if (isCheckTaskRecord) {
							// checkTaskRecord may call removeDownloadHistory, which is
							// synchronized on this same manager. Java locks are reentrant, so the
							// thread that already holds the lock continues without blocking.
							task=checkTaskRecord(context,task);
						}
						if (task != null) {
							if(taskMap.containsKey(task.downloadId)){
								DownloadTask v = taskMap.get(task.downloadId);
								v.state = task.state;
								task = v;
							}else{
								addToTaskMap(task);
							}
						}
						if (task != null) {
							results.add(task);
						}
					} else {
						// For a task that has not finished, the provider status replaces the
						// stored state. A missing provider entry sets the state to 0.
						task.state = status;
						if(taskMap.containsKey(task.downloadId)){
							DownloadTask v = taskMap.get(task.downloadId);
							v.state = task.state;
							task = v;
						}else{
							addToTaskMap(task);
						}
						results.add(task);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return results;
	}

	/**
	 * Writes both downstate and realapkpack. The package is read from the mapped task's file, so
	 * when the id is not mapped, the file is not a parseable APK, or parsing fails, realapkpack is
	 * written as "". Returns the number of updated rows, or -1 on an exception.
	 */
	private int updateTaskStatus(long downloadid, int status) {
		int result = 0;
		AppLog.log(LOG_TAG,
				String.format("updateStatus id=%s", downloadid));
		String realpack = "";
		try {
			DownloadTask task = getTaskFromMap(downloadid);
			try {
				String[] packInfo = parseApkInfo(context, task);
				if (packInfo != null) {
					realpack = packInfo[0];
				}
				if (realpack == null) {
					realpack = "";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			AppLog.log(LOG_TAG, String.format("check app pack=%s", realpack));

			SQLiteDatabase db = getDatabase();
			ContentValues newValues = new ContentValues();
			newValues.put("downstate", status);
			newValues.put("realapkpack", realpack);
			result = db.update(TABLE_NAME, newValues, "downid=?",
					new String[] { String.valueOf(downloadid) });
		} catch (Exception e) {
			e.printStackTrace();
			result = -1;
		} finally {
			if (statusListener != null && statusListener.get() != null) {
				statusListener.get().onStatusChanged(downloadid);
			}
		}
		return result;
	}
	
	/**
	 * Cancels each mapped download in the provider, but leaves the map entries and table rows in
	 * place. ConcurrentHashMap holds no null values, so every task here is non-null.
	 */
	public void cancelAllTasks(){
		try {
			if (taskMap != null && taskMap.size()>0) {
				for (Iterator<Map.Entry<Long, DownloadTask>> iterator = taskMap.entrySet().iterator(); iterator.hasNext();) {
					Map.Entry<Long, DownloadTask> entry = iterator.next();
					DownloadTask task = entry.getValue();
					cancelTasks(task.downloadId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs in a transaction. The isDelete flag commits only when a row was flagged and the
	 * provider removal also reports more than zero. Otherwise endTransaction rolls the flag back.
	 * Returns 1 on success and 0 otherwise, and drops the map entry only on success.
	 */
	public int softDeleteTask(long id) {
		int callbackResult = 0;
		SQLiteDatabase db = null;
		try {
			db = getDatabase();
			db.beginTransaction();
			ContentValues newValues = new ContentValues(); // create new values
			newValues
					.put("isDelete", "1");
			int result = db.update(TABLE_NAME, newValues, "downid=?",
					new String[] { String.valueOf(id) });
			if (result > 0) {
				int delResult = removeFromDownloadDb(id);
				if (delResult > 0) {
					db.setTransactionSuccessful();
					removeFromTaskMap(id);
					AppLog.log(LOG_TAG,
							"DownloadManagerPro/reMove, 删除成功id=" + id);
					callbackResult = 1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}
		return callbackResult;
	}

	/**
	 * Matches active rows plus soft-deleted rows that finished (downstate 8), and returns those that
	 * finished, by the stored state or the provider status.
	 */
	public List<DownloadTask> getCompletedTasksIncludingDeleted(TaskType taskType) {
		List<DownloadTask> results = new ArrayList<DownloadTask>();
		Cursor cursor = null;
		try {
			int code = typeToInt(taskType);
			String sqlStr = "";
			if (code < 0) {
				sqlStr = "select * from game_download where (isDelete = 0 or (isDelete = 1 and downstate = ?))";
			} else {
				sqlStr = "select * from game_download where (isDelete = 0 or (isDelete = 1 and downstate = ?)) and download_type = "
						+ code;
			}
			// The finished state 8 is bound as a query argument, not concatenated into the SQL.
			cursor = getDatabase().rawQuery(sqlStr,
					new String[] { "8" });

			if (cursor != null) {
				AppLog.log(LOG_TAG,
						"DownLoadManagerPro getCompletionTaskContainsDeleted 查询到数目:"
								+ cursor.getCount());
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
						.moveToNext()) {
					// These tasks are fresh objects: they are neither looked up in the map nor
					// added to it, so they stay separate from the live tasks.
					DownloadTask task = new DownloadTask(context);
					int status = fillTaskFromCursor(task, cursor);
					if (task.state == 8 || status == 8) {
						task.state = 8;
						results.add(task);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return results;
	}

	/**
	 * Returns the rows where neither the stored state nor the provider status is 8. Each returned
	 * task is the mapped object, with its state refreshed from the provider.
	 */
	public List<DownloadTask> getDownloadingTasks(TaskType taskType) {
		List<DownloadTask> resultValue = new ArrayList<DownloadTask>();
		Cursor cursor = null;
		try {
			int code = typeToInt(taskType);
			String sqlStr = "";
			if (code < 0) {
				sqlStr = QUERY_ACTIVE_SQL;
			} else {
				sqlStr = QUERY_ACTIVE_SQL + " and download_type = "
						+ code;
			}
			cursor = getDatabase().rawQuery(sqlStr, null);
			if (cursor != null) {
				AppLog.log(LOG_TAG,
						"DownLoadManagerPro getDownLoadingInfo 查询到数目:"
								+ cursor.getCount());
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
						.moveToNext()) {
					boolean skip = false;
					DownloadTask task = new DownloadTask(context);
					int status = fillTaskFromCursor(task, cursor);
					if (task.state != 8 && status != 8) {
						task.state = status;
					} else {
						skip = true;
					}
					if (!skip) {
						if(taskMap.containsKey(task.downloadId)){
							DownloadTask v = taskMap.get(task.downloadId);
							v.state = task.state;
							task = v;
						}else{
							addToTaskMap(task);
						}
						resultValue.add(task);
					}
				}
			}
			AppLog.log(LOG_TAG, "DownLoadManagerPro getDownLoadingInfo map .size="+taskMap.size());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return resultValue;
	}

	/**
	 * 重新下载
	 */
	public int restartDownload(long downloadId,DownloadTask task) {
		// Always reschedules the task's updater after the restart.
		return restartTask(downloadId, task, true);
	}

	/**
	 * Looks only in the map. An unmapped id is treated as not an upload task.
	 */
	public boolean isUploadTaskById(long downloadId) {
		DownloadTask task = getTaskFromMap(downloadId);
		return isUploadTask(task);
	}

	/**
	 * Returns false only for an upload task whose download has already succeeded. Unknown ids
	 * return true.
	 */
	public boolean canUseProxyDownload(long downid){
		DownloadTask task = getTaskFromMap(downid);
		if (isUploadTask(task) && task.isDownloadSucc()) {
			AppLog.log(LOG_TAG, "canUseProxyDownload false downloadId="+downid);
			return false;
		}
		return true;
	}

	/**
	 * 重新下载
	 */
	public int restartTask(long downloadId,DownloadTask task, boolean isResumeTask) {
		AppLog.log(LOG_TAG, "reStartDownload id=" + downloadId);
		int result = 0;
		try {
			// The provider result is stored before the task is touched. With isResumeTask set, a
			// null task throws, the catch prints it, and the stored result is still returned.
			result = downloadClient.restartDownload(downloadId);
			if (isResumeTask) {
				task.scheduleUpdateNow();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Removes only the provider entry. The table row and the map entry remain.
	 */
	public int removeTask(long id) {
		return removeFromDownloadDb(id);
	}

	/**
	 * Returns -1 when the provider has no entry for the id.
	 */
	public int getStatus(long id) {
		return queryIntColumn(id, "status");
	}

	/**
	 * Returns -1 when no entry exists. Exceptions are not caught here: they reach the caller after
	 * the cursor closes.
	 */
	private int queryIntColumn(long id, String column) {
		DownloadQuery q = new DownloadQuery().setFilterById(id);
		int result = -1;
		Cursor cursor = null;
		try {
			cursor = downloadClient.query(q);
			if (cursor != null && cursor.moveToFirst()) {
				result = cursor.getInt(cursor.getColumnIndex(column));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * 获取下载失败的失败原因
	 */
	public int getFailReason(long id) {
		// Reads the provider's "reason" column, or returns -1 when there is no entry.
		return queryIntColumn(id, "reason");
	}

	/**
	 * The same query as getFailReason.
	 */
	public int getReasonCode(long downid){
		return queryIntColumn(downid, "reason");
	}

	/**
	 * Returns the provider's "uri" column, or null when there is no entry.
	 */
	public String getUri(long downloadId) {
		return queryStringColumn(downloadId, "uri");
	}

	/**
	 * Unlike queryStringColumn, this catches every exception, including a missing "hint" column,
	 * and returns null.
	 */
	public String getTaskHint(long downid){
		DownloadQuery q = new DownloadQuery().setFilterById(downid);
		String result = null;
		Cursor cursor = null;
		try {
			cursor = downloadClient.query(q);
			if (cursor != null && cursor.moveToFirst()) {
				result = cursor.getString(cursor.getColumnIndexOrThrow("hint"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Returns null when no entry exists. Exceptions reach the caller.
	 */
	private String queryStringColumn(long id, String column) {
		DownloadQuery q = new DownloadQuery().setFilterById(id);
		String result = null;
		Cursor cursor = null;
		try {
			cursor = downloadClient.query(q);
			if (cursor != null && cursor.moveToFirst()) {
				result = cursor.getString(cursor.getColumnIndex(column));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * The ids go to the provider client as a single array. The return value is whatever the client
	 * reports.
	 */
	public int cancelTasks(long... downloadId) {
		return downloadClient.cancel(downloadId);
	}

	/**
	 * task must be non-null, because the log line runs outside the try. The ids that are resumed
	 * come from downloadId, not from task.downloadId.
	 */
	public int resumeDownload(DownloadTask task, long... downloadId) {
		AppLog.log(LOG_TAG, "resumeDownload id=" + task.downloadId);
		int result = 0;
		try {
			result = downloadClient.resumeDownload(downloadId);
			task.scheduleUpdateNow(); // resume updater
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	

	/**
	 * Number of tasks currently running; 4 when the query fails.
	 */
	public int getDownloadingCount(TaskType taskType) {
		int result = 0;
		Cursor cursor = null;
		try {
			int code = typeToInt(taskType);
			AppLog.log(LOG_TAG, "DownLoadManagerPro getDownLoadingExecptPendingNum 查询下载个数");
			String sqlStr = "";
			if (code < 0) {
				sqlStr = QUERY_ACTIVE_SQL;
			} else {
				sqlStr = QUERY_ACTIVE_SQL + " and download_type = "
						+ code;
			}
			cursor = getDatabase().rawQuery(sqlStr, null);
			if (cursor != null) {
				AppLog.log(LOG_TAG, "DownLoadManagerPro getDownLoadingExecptPendingNum size=" + cursor.getCount());
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
						.moveToNext()) {
					long downid = Long.parseLong(cursor.getString(cursor
							.getColumnIndex("downid")));
					// Each row costs one extra provider query, so the work grows with the number
					// of rows.
					int status = getStatus(downid);
					AppLog.log(LOG_TAG,
							"DownLoadManagerPro getDownLoadingExecptPendingNum status=" + status);
					// Only provider status 2 counts. Status 1 and every other value are left out.
					if (status == 2) {
						result++;
					}
				}
			}
		} catch (Exception e) {
			result = 4;
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Counts the rows where neither the stored state nor the provider status is 8. A row with no
	 * provider entry has status -1, so it counts unless its stored state is 8.
	 */
	public int getUnfinishedCount(TaskType taskType) {
		int resultValue = 0;
		Cursor cursor = null;
		try {
			int code = typeToInt(taskType);
			String sqlStr = "";
			if (code < 0) {
				sqlStr = QUERY_ACTIVE_SQL;
			} else {
				sqlStr = QUERY_ACTIVE_SQL + " and download_type = "
						+ code;
			}
			cursor = getDatabase().rawQuery(sqlStr, null);
			if (cursor != null) {
				AppLog.log(LOG_TAG,
						"DownLoadManagerPro getDownLoadNoCompleteNum 查询到数目:"
								+ cursor.getCount());
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
						.moveToNext()) {
					long downid = Long.parseLong(cursor.getString(cursor
							.getColumnIndex("downid")));
					int state = Integer.parseInt(cursor.getString(cursor
							.getColumnIndex("downstate")));
					int status = getStatus(downid);
					if (!(state == 8 || status == 8)) {
						resultValue++;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return resultValue;
	}

	/**
	 * Returns only the rows that finished by either measure. With isCheckTaskRecord set, stale
	 * records are deleted and left out. The survivors are the shared map objects.
	 */
	public List<DownloadTask> getCompletedTasks(TaskType taskType,
			boolean isCheckTaskRecord) {
		List<DownloadTask> resultList = new ArrayList<DownloadTask>();
		Cursor cursor = null;
		try {
			int code = typeToInt(taskType);
			String sqlStr = "";
			if (code < 0) {
				sqlStr = QUERY_ACTIVE_SQL;
			} else {
				sqlStr = QUERY_ACTIVE_SQL + " and download_type = "
						+ code;
			}
			cursor = getDatabase().rawQuery(sqlStr, null);
			if (cursor != null) {
				AppLog.log(LOG_TAG,
						"DownLoadManagerPro getDownLoadCompleteInfo 查询到数目:"
								+ cursor.getCount());
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
						.moveToNext()) {
					boolean skip = false;

					DownloadTask task = new DownloadTask(context);

					int status = fillTaskFromCursor(task, cursor);

					if (task.state == 8 || status == 8) {
						task.state = 8;

						if (isCheckTaskRecord) {
							task=checkTaskRecord(context,task);
						}

						if (task != null) {
							if(taskMap.containsKey(task.downloadId)){
								DownloadTask v = taskMap.get(task.downloadId);
								v.state = task.state;
								task = v;
							}else{
								addToTaskMap(task);
							}
						}
					} else {
						skip = true;
					}
					if (!skip && task != null) {
						resultList.add(task);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return resultList;
	}

	/**
	 * A finished task is removed only when its file is gone and either it is not an APK or its
	 * package is not installed. An installed APK keeps its record after the file is deleted.
	 * Returns null when the task was removed, and the unchanged task otherwise.
	 */
	public DownloadTask checkTaskRecord(Context context, DownloadTask task) {
		DownloadTask result = task;

		if (result != null && context != null) {
			try {
				AppLog.log(LOG_TAG, "checkDownloadTaskRecord task.downid="+result.downloadId);
				boolean isDeleted = false;
				if(DownloadTask.isCompletedState(task.state)){
					if(!task.isFileExists()){
						if (task.isApk()) {
							if (!AppUtils.isAppInstalled(context,
									task.packageName)) {
								isDeleted = true;
							}
						} else {
							isDeleted = true;
						}
					}
				}
				if(isDeleted){
					AppLog.log(LOG_TAG, "checkDownloadTaskRecord need reMoveDownLoadHistory id="+task.downloadId);
					// Stopping the updater first means no update runs against a row that is about
					// to be deleted.
					task.stopUpdate();
					removeDownloadHistory(task.downloadId);
					result = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Hard-deletes the table row, removes the provider entry and unmaps the task. Returns only the
	 * count of local rows deleted, so a provider removal that fails is not reflected.
	 */
	public synchronized int removeDownloadHistory(long id) {
		int callbackResult = 0;
		AppLog.log(LOG_TAG, "reMoveDownLoadHistory id=" + id);
		try {
			int deleted = getDatabase().delete(TABLE_NAME, "downid=?",
					new String[] { String.valueOf(id) });
			removeFromDownloadDb(id);
			removeFromTaskMap(id);
			callbackResult = deleted;
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			AppLog.log(LOG_TAG, "remove count=" + callbackResult);
		}
		return callbackResult;
	}

	/**
	 * The last matching non-deleted row wins, and it is not added to the map. A stored state of 8
	 * is kept, and any other state takes the provider status. A null pack fails to bind, and the
	 * method returns null.
	 */
	public DownloadTask getTaskByRealPack(String pack) {
		AppLog.log(LOG_TAG, "getDownLoadTaskInfoByRealPack");
		DownloadTask result = null;
		Cursor cursor = null;
		try {
			cursor = getDatabase().query(TABLE_NAME, null,
					"realapkpack=? and isDelete = 0", new String[] { pack },
					null, null, null);
			if (cursor != null) {
				AppLog.log(LOG_TAG,
						"getDownLoadTaskInfoByRealPack size=" + cursor.getCount());
				DownloadTask task = null;
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
						.moveToNext()) {
					task = new DownloadTask(context);
					int status = fillTaskFromCursor(task, cursor);
					if (task.state != 8 && status != 8) {
						task.state = status;
					}
				}
				result = task;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	private DownloadTask getTaskPackById(long downid) {
		Cursor cursor = null;
		DownloadTask resultValue = null;
		try {
			// A mapped task is returned directly without touching the database.
			DownloadTask task = taskMap.get(downid);
			if (task != null) {
				AppLog.log(LOG_TAG, "getDownLoadTaskPackById task in map");
				return task;
			}
			cursor = getDatabase().query(TABLE_NAME, null,
					"downid=? and isDelete = 0", new String[] { "" + downid },
					null, null, null);
			if (cursor != null) {
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
						.moveToNext()) {
					task = new DownloadTask(context);
					AppLog.log(LOG_TAG, "getDownLoadTaskPackById： id="
							+ cursor.getString(cursor.getColumnIndex("downid")));
				}
			}
			resultValue = task;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return resultValue;
	}

	/**
	 * Looks in the map first. Otherwise it reads the non-deleted row, merges it into the map, and
	 * returns the shared object. It returns null when nothing matches.
	 */
	public DownloadTask getTaskInfoById(long downid) {
		Cursor cursor = null;
		DownloadTask resultValue = null;
		try {
			DownloadTask found = taskMap.get(downid);
			if (found != null) {
				AppLog.log(LOG_TAG, "getDownLoadTaskInfoById task in map");
				return found;
			}
			cursor = getDatabase().query(TABLE_NAME, null,
					"downid=? and isDelete = 0", new String[] { "" + downid },
					null, null, null);
			if (cursor != null) {
				AppLog.log(LOG_TAG, "getDownLoadTaskInfoById size=" + cursor.getCount() + " ,downid=" + downid);
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
						.moveToNext()) {
					DownloadTask task = new DownloadTask(context);
					int status = fillTaskFromCursor(task, cursor);
					if (task.state != 8 && status != 8) {
						task.state = status;
					}
					AppLog.log(LOG_TAG, "DownLoadManagerPro getDownLoadTaskInfoById downid="
							+ task.downloadId + ",状态"
							+ status);
					if(taskMap.containsKey(task.downloadId)){
						DownloadTask v = taskMap.get(task.downloadId);
						v.state = task.state;
						task = v;
					}else{
						addToTaskMap(task);
					}
					found = task;
				}
			}
			resultValue = found;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return resultValue;
	}

	/**
	 * Looks only in the map and never reads the table.
	 */
	public DownloadTask getTaskFromMap(long downloadId){
		DownloadTask task = null;
		if(taskMap != null){
			task = taskMap.get(downloadId);
		}
		return task;
	}

	/**
	 * Searches the map first, matching each task's taskName with FileHasher. The table query is
	 * case-insensitive, and because AND binds tighter than OR, it matches active rows or
	 * soft-deleted rows in state 8. The last row wins.
	 */
	public DownloadTask getTaskByIcon(String url) {
		DownloadTask result = null;
		DownloadTask task = null;
		Cursor cursor = null;
		try {
			task = getMapTaskByIcon(url);
			if (task != null) {
				AppLog.log(LOG_TAG, "getDownLoadTaskInfoByIcon task in map");
				return task;
			}
			cursor = getDatabase().query(TABLE_NAME, null,
					"icourl=? COLLATE NOCASE and (isDelete = 0 or isDelete = 1 and downstate=?)",
					new String[] { url, "8" }, null, null, null);
			if (cursor != null) {
				AppLog.log(LOG_TAG,
						"DownLoadManagerPro getDownLoadTaskInfoByIcon 查询到数目:"
								+ cursor.getCount());
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
						.moveToNext()) {
					task = new DownloadTask(context);
					int status = fillTaskFromCursor(task, cursor);
					// Unfinished rows are merged into the map. A row stored as 8 goes through
					// checkTaskRecord instead, so a stale one is deleted and yields null.
					if (task.state != 8) {
						AppLog.log(LOG_TAG,
								"DownLoadManagerPro getDownLoadTaskInfoByIcon downid="
										+ task.downloadId + ",状态"
										+ status);
						if (task.state != 8 && status != 8) {
							task.state = status;
						}
						if(taskMap.containsKey(task.downloadId)){
							DownloadTask v = taskMap.get(task.downloadId);
							v.state = task.state;
							task = v;
						}else{
							addToTaskMap(task);
						}
					} else {
						AppLog.log(LOG_TAG, "getDownLoadTaskInfoByIcon task in map iconUrl="+url);
						task=checkTaskRecord(context,task);
					}
				}
			}
			result = task;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Follows the same flow as getTaskByIcon, but with an exact match on pack, both in the map
	 * (packId) and in the table.
	 */
	public DownloadTask getTaskByPack(String pack) {
		DownloadTask result = null;
		DownloadTask task = null;
		Cursor cursor = null;
		try {
			task = getMapTaskByPack(pack);
			if (task != null) {
				return task;
			}
			cursor = getDatabase().query(TABLE_NAME, null,
					"pack=? and (isDelete = 0 or isDelete = 1 and downstate=?)",
					new String[] { pack, "8" }, null, null, null);
			if (cursor != null) {
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
						.moveToNext()) {
					task = new DownloadTask(context);
					int status = fillTaskFromCursor(task, cursor);
					if (task.state != 8) {
						if (task.state != 8 && status != 8) {
							task.state = status;
						}
						if(taskMap.containsKey(task.downloadId)){
							DownloadTask v = taskMap.get(task.downloadId);
							v.state = task.state;
							task = v;
						}else{
							addToTaskMap(task);
						}
					} else {
						AppLog.log(LOG_TAG, "getDownLoadTaskInfoByPack task in map pack="+pack);
						task=checkTaskRecord(context,task);
					}
				}
			}
			result = task;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Returns null for an unmapped id or after any exception.
	 */
	public DownloadTask findTaskInMap(long id){
		DownloadTask task = null;
		try {
			if (taskMap != null && taskMap.containsKey(id)) {
				task = taskMap.get(id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return task;
	}
	
	/**
	 * Returns the live map itself, so any change a caller makes also changes the manager's state.
	 */
	public Map<Long, DownloadTask> getTaskMap(){
		return taskMap;
	}

	/**
	 * Returns the first match in ConcurrentHashMap iteration order, which is unspecified when
	 * several tasks match. A null url returns null.
	 */
	public DownloadTask getMapTaskByIcon(String url) {
		DownloadTask task = null;
		try {
			if (taskMap != null && url != null) {
				Iterator<Long> keys = taskMap.keySet().iterator();
				while (keys.hasNext()) {
					Long key = keys.next();
					DownloadTask saveTask = taskMap.get(key);
					if (FileHasher.matches(saveTask.taskName, url)) {
						task = saveTask;
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return task;
	}

	/**
	 * Compares against packId with equals. A null pack returns null.
	 */
	public DownloadTask getMapTaskByPack(String pack) {
		DownloadTask task = null;
		try {
			if (taskMap != null && pack != null) {
				Iterator<Long> keys = taskMap.keySet().iterator();
				while (keys.hasNext()) {
					Long key = keys.next();
					DownloadTask saveTask = taskMap.get(key);
					if (pack.equals(saveTask.packId)) {
						task = saveTask;
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return task;
	}

	/**
	 * Stops only the task's updater. The provider download itself keeps running.
	 */
	public void pauseTaskInMap(long id){
		try {
			if (taskMap != null) {
				DownloadTask task = taskMap.get(id);
				if(task != null){
					task.stopUpdate();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restarts only the updater of a mapped task. The provider is not asked to resume.
	 */
	public void startTaskInMap(long id){
		try {
			if (taskMap != null) {
				DownloadTask task = taskMap.get(id);
				if(task != null){
					task.scheduleUpdateNow();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 清空列表
	 */
	public void clearTaskMap() {
		// Clearing does not stop the updaters. release stops each task before it calls this.
		try {
			AppLog
					.log(LOG_TAG, "DownloadManagerPro/clearDownLoadList");
			if (taskMap != null) {
				taskMap.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counts the rows whose stored state is not 8 and whose provider status is 1 or 2. For
	 * example, stored 4 with status 2 counts, while stored 4 with status -1 does not.
	 */
	public int getWaitingCount(TaskType taskType) {
		int resultValue = 0;
		Cursor cursor = null;
		try {
			int code = typeToInt(taskType);
			String sqlStr = "";
			if (code < 0) {
				sqlStr = QUERY_ACTIVE_SQL;
			} else {
				sqlStr = QUERY_ACTIVE_SQL + " and download_type = "
						+ code;
			}
			cursor = getDatabase().rawQuery(sqlStr, null);
			if (cursor != null) {
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
						.moveToNext()) {
					long downid = Long.parseLong(cursor.getString(cursor
							.getColumnIndex("downid")));
					int state = Integer.parseInt(cursor.getString(cursor
							.getColumnIndex("downstate")));
					int status = getStatus(downid);
					if (!(state == 8 || !isActiveStatus(status))) {
						resultValue++;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return resultValue;
	}

	/**
	 * Counts every non-deleted row of every type, whatever its state.
	 */
	public int getAllCount() {
		int resultValue = 0;
		Cursor cursor = null;
		try {
			cursor = getDatabase().rawQuery(QUERY_ACTIVE_SQL, null);
			if (cursor != null) {
				resultValue = cursor.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		AppLog.log(LOG_TAG, "all download num="+resultValue);
		return resultValue;
	}

	/**
	 * Cancels in the provider each mapped task whose state isActiveState accepts. The map entries
	 * and table rows stay.
	 */
	public synchronized void cancelActiveTasks() {
		try {
			if (taskMap != null && taskMap.size()>0) {
				Map<Long,DownloadTask> taskRemoved = new HashMap<Long, DownloadTask>();
				for (Iterator<Map.Entry<Long, DownloadTask>> iterator = taskMap.entrySet().iterator(); iterator.hasNext();) {
					Map.Entry<Long, DownloadTask> entry = iterator.next();
					DownloadTask task = entry.getValue();
					if(DownloadTask.isActiveState(task.state)){
						cancelTasks(task.downloadId);
						taskRemoved.put(task.downloadId, task);
					}
				}
				taskRemoved.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Affects only the paths built afterwards. The value is used as given, so it should start with
	 * "/", because nothing here adds a separator before it.
	 */
	public void setSubDirectory(String subDir){
		subDirectory = subDir;
	}

	/**
	 * A public wrapper for updateTaskStatus, with the same return values and listener callback.
	 */
	public int updateStatus(long downloadId, int status) {
		return updateTaskStatus(downloadId, status);
	}

	/**
	 * Updates only realapkpack. Returns the number of updated rows, or -1 on an exception.
	 */
	public int updateRealPack(long id, String pack) {
		int result = 0;
		try {
			SQLiteDatabase db = getDatabase();
			ContentValues newValues = new ContentValues();
			newValues.put("realapkpack", pack);
			result = db.update(TABLE_NAME, newValues, "downid=?",
					new String[] { String.valueOf(id) });
		} catch (Exception e) {
			e.printStackTrace();
			result = -1;
		}
		return result;
	}

	/**
	 * Held weakly and replaces any earlier listener, so the caller must keep its own reference for
	 * callbacks to continue.
	 */
	public void setStatusListener(StatusListener listener){
		statusListener = new WeakReference<StatusListener>(listener);
	}
	
	/**
	 * 下载失败提示
	 */
	public void showFailToast(final int reason,long id){
		try {
			if (progressHandler != null && context != null) {
				// Posting to progressHandler shows the toast on the thread whose Looper that
				// handler uses. Without a handler or a context, nothing is shown.
				progressHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context,"下载失败："+"("+reason+","+ DownloadProviderClient.getReasonText(reason)+")",Toast.LENGTH_SHORT).show();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the id is not mapped or the file cannot be parsed.
	 */
	private String[] getApkInfo(long downid){
		try {
			DownloadTask task = taskMap.get(downid);
			return parseApkInfo(context,task);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns {packageName, versionName} for an existing, parseable APK, and writes the package
	 * name back into task. It returns null for a null task, a non-APK task, a missing file, or an
	 * archive that cannot be parsed.
	 */
	protected static String[] parseApkInfo(Context context,DownloadTask task) {
		String[] result = null;
		try {
			if (task != null && task.isApk()) {
				if (task.isFileExists()) {
					PackageInfo info = context.getPackageManager().getPackageArchiveInfo(task.filePath, PackageManager.GET_ACTIVITIES);
					if (info != null) {
						String packname = info.packageName;
						String version = info.versionName;
						task.packageName = packname;
						return new String[]{packname,version};
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppLog.log(LOG_TAG, "getApkFileInfo exception:" + e.getMessage());
		}
		return result;
	}

	/**
	 * Returns "" for a missing task, a missing file, a non-APK task, or an unparseable archive,
	 * and null after an exception. On success it also writes the package name into the task.
	 */
	private String getApkPackageName(long downloadId) {
		String packageName = "";
		try {
			DownloadTask task = taskMap.get(downloadId);
			if (task == null || !task.isFileExists() || !task.isApk()) {
				return packageName;
			}
			String path = task.filePath;
			if(!new File(path).exists()){
				return packageName;
			}
			PackageManager pm = this.context.getPackageManager();
			PackageInfo apkInfo = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
			if (apkInfo != null) {
				packageName = apkInfo.packageName;
				task.packageName = packageName;
			}
		} catch (Exception e) {
			packageName = null;
			e.printStackTrace();
		}

		return packageName;
	}

	/**
	 * Returns false only when the Wi-Fi-only setting is on, a network is connected, and that
	 * network is not Wi-Fi. For example, with the setting on and no network at all, it returns
	 * true.
	 */
	public boolean isDownloadAllowed(){
		boolean isDownWifi = PreferencesUtils.getBoolean(context, SETTING_DOWNLOAD_IN_WIFI_KEY, false);
		boolean isNetworkConnected = isDownWifi && isNetworkConnected(context);
		if (isDownWifi && isNetworkConnected) {
			if (!isWifiConnected(context)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Looks the task up in the map. An unmapped id reaches isApkFileValid as null and gives false.
	 */
	public boolean isApkFileValidById(long downloadId){
		boolean result = false;
		try {
			DownloadTask task = taskMap.get(downloadId);
			result = isApkFileValid(context, task);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * True only for a mapped task whose type code is OPEN_PLATFORM.
	 */
	public boolean isOpenPlatformTask(long downloadId){
		DownloadTask task = getTaskFromMap(downloadId);
		return task != null && task.taskType == TaskType.OPEN_PLATFORM.getCode();
	}

	/**
	 * Returns the primary external storage root for either argument value.
	 */
	public String getExternalRootDir(boolean prefer){
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * The same query as getFailReason.
	 */
	public int getErrorReason(long downloadId){
		return queryIntColumn(downloadId, "reason");
	}

	/**
	 * Null until createDownloadDir has run initRootDir during init.
	 */
	public String getRootDir(){
		return rootDir;
	}
	
	/**
	 * Mounted means MEDIA_MOUNTED exactly. Read-only mounts return false.
	 */
	public static boolean isExternalStorageMounted(){
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * The order matters: the handlers come first, then localPath, which createDownloadDir needs as
	 * its fallback, then the database and the service. If the calling thread has no Looper, the
	 * Handler constructor throws and every later step is skipped.
	 */
	public void init(Context context) {
		try {
			AppLog.log(LOG_TAG, "DownloadManagerPro/init 初始化");
			progressHandler = new ProgressHandler();
			updateThread = new HandlerThread("DownloadUpdateHandler");
			updateThread.start();
			// This handler runs on the background thread started just above, so it works off the
			// caller's thread.
			updateHandler = new DownloadUpdateHandler(updateThread.getLooper());
			localPath = "/Android/data/" + context.getPackageName()+ "/download/";
			createDownloadDir();
			initDatabase(context);
			startDownloadService();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens "downInfo.db3" at DB_VERSION 2. A failure is only logged, which leaves dbHelper or
	 * database null for later calls.
	 */
	private void initDatabase(Context context) {
		// create database
		try {
			AppLog.log(LOG_TAG, "createDataBase");
			dbHelper = new DownloadDatabaseHelper(context,
					"downInfo.db3", null, DB_VERSION);
			database = dbHelper.getReadableDatabase();
		} catch (Exception e) {
			AppLog.log(LOG_TAG, "Exception:" + e.getMessage());
			e.printStackTrace();
		}
	}

	private void initContentProvider(Context context){
		AppLog.log(LOG_TAG, "initContentProvider");
		// These are static fields, so every user of DownloadsContract in the process sees this
		// app's authority. They are assigned before DownloadProvider.refreshUris is called.
		DownloadsContract.AUTHORITY = context.getPackageName();
		DownloadsContract.CONTENT_URI = Uri.parse("content://" + DownloadsContract.AUTHORITY +
				"/my_downloads");
		DownloadsContract.ALL_DOWNLOADS_CONTENT_URI = Uri.parse("content://" + DownloadsContract.AUTHORITY +
				"/all_downloads_self");
		DownloadProvider.refreshUris();
	}

	/**
	 * Clears INSTANCE first so that the static getters stop returning this manager. Then it closes
	 * the database, stops each updater and cancels active downloads, clears the map, stops the
	 * service, and finally empties the update queue and quits the thread.
	 */
	public void release() {
		try {
			// close now
			INSTANCE = null;
			closeDatabase();
			if (dbHelper != null) {
				dbHelper.close();
			}
			dbHelper = null;
			AppLog.log(LOG_TAG, "exit downMap.size()="+taskMap.size());
			if(taskMap != null && taskMap.size()>0){
				for (Iterator<Map.Entry<Long, DownloadTask>> iterator = taskMap.entrySet().iterator(); iterator.hasNext();) {
					Map.Entry<Long, DownloadTask> entry = iterator.next();
					DownloadTask task = entry.getValue();
					task.stopUpdate();
					// Only tasks that isActiveState accepts are cancelled. Finished entries stay
					// in the provider.
					if(DownloadTask.isActiveState(task.state)){
						cancelTasks(task.downloadId);
					}
				}
				clearTaskMap();
			}
			if(serviceIntent != null){
				System.out.println("下载服务关闭");
				context.stopService(serviceIntent);
			}

			if(updateHandler != null){
				updateHandler.removeCallbacksAndMessages(null);
				updateHandler = null;
			}

			if (updateThread != null) {
				updateThread.quit();
				updateThread = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On KitKat and later, usable means mounted and more than one external cache directory. A
	 * device with only one cache directory returns false. Earlier releases check only the mounted
	 * state.
	 */
	public static class StorageUtils {
		@SuppressLint("NewApi")
		public static boolean isExternalStorageUsable(final Context context) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				final File[] dirs = context.getExternalCacheDirs();
				if (dirs == null || dirs.length <= 1) {
					return false;
				}
				return android.os.Environment.getExternalStorageState()
						.equals(android.os.Environment.MEDIA_MOUNTED)
						&& dirs != null && dirs.length > 1;
			}
			return android.os.Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED);
		}
	}

	/**
	 * Walks StorageManager's volume list through reflection. The first volume whose removable flag
	 * equals the argument decides the result: its path when that path is an existing, writable
	 * directory, and null otherwise. When no volume matches or a reflection step fails, the result
	 * is null.
	 */
	private String getExternalStoragePath(Context mContext, boolean is_removale) {

		StorageManager mStorageManager = (StorageManager) mContext.getSystemService (Context.STORAGE_SERVICE);
		Class<?> storageVolumeClazz = null;
		try {
			storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
			Method getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
			Method getPath = storageVolumeClazz.getMethod("getPath");
			Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
			Object result = getVolumeList.invoke(mStorageManager);
			final int length = Array.getLength(result);
			for (int i = 0; i < length; i++) {
				Object storageVolumeElement = Array.get(result, i);
				String path = (String)getPath.invoke(storageVolumeElement);
				boolean removable = (Boolean)isRemovable.invoke(storageVolumeElement);
				if (is_removale == removable) {
					File dir = new File(path);
					if (dir.exists() && dir.isDirectory() && dir.canWrite()) {
						return path;
					}
					else {
						return null;
					}
				}
			}

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;

	}

}
