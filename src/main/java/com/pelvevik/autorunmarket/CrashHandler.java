/*
 * Installs itself as the process-wide default uncaught-exception handler and, on a crash, writes a
 * text report into a crashlog folder before killing the process. init stores the context and the
 * previous default handler. On a crash, uncaughtException calls handleException, which runs
 * collectDeviceInfo to fill the shared deviceInfo map and then saveCrashToFile to format and write
 * it. The map keeps its entries between calls, and a later value overwrites an earlier one under
 * the same key. init has to run before any crash, because handleException reads the stored
 * context.
 */
package com.pelvevik.autorunmarket;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.autorunmarket.config.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 捕获未捕获异常，记录到本地文件
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	// log TAG
	public static final String TAG = CrashHandler.class.getSimpleName();
	// 单例
	private static CrashHandler INSTANCE = new CrashHandler();
	/**
	 * Set by init and read by handleException to collect package and build info.
	 */
	private Context context;
	// 系统默认的UncaughtException处理类
	private Thread.UncaughtExceptionHandler defaultHandler;
	// 用来存储设备信息和异常信息
	private Map<String, String> deviceInfo = new HashMap<String, String>();
	// 用于格式化日期,作为日志文件名的一部分
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd:HH-mm-ss");
	private AlertDialog crashDialog = null;
	private boolean dialogShowing = false;

	/** 保证只有一个CrashHandler实例 */
	private CrashHandler() {
	}

	/** 获取CrashHandler实例 ,单例模式 */
	public static CrashHandler getInstance() {
		// The instance is created eagerly in the static field initializer, so every call returns
		// the same object.
		return INSTANCE;
	}

	/**
	 * 处理未捕获异常
	 *
	 * @return true:如果处理了该异常信息;否则返回false.
	 */
	private boolean handleException(final Throwable ex) {
		// A null throwable is reported as unhandled, which is the only case where
		// uncaughtException can hand off to the previous handler.
		if (ex == null) {
			return false;
		}
		// 启动一个带消息循环的线程
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				Looper.loop();
			}
		}.start();
		// 收集设备参数信息
		collectDeviceInfo(context);
		// 保存日志文件
		saveCrashToFile(ex);

		return true;
	}

	/**
	 * Builds the report as key=value lines from deviceInfo followed by the stack traces, logs it,
	 * and writes it only when external storage is mounted. It returns the file name even when
	 * storage is not mounted and nothing was written, and it returns null if logging or writing
	 * throws.
	 */
	private String saveCrashToFile(Throwable ex) {
		StringBuffer sb = new StringBuffer();
		// deviceInfo is a HashMap, so the order of these lines in the report is not fixed.
		for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			sb.append(key + "=" + value + "\n");
		}

		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		Throwable cause = ex;
		// Walks the cause chain and prints each throwable's trace in turn into the same buffer.
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		printWriter.close();
		sb.append(writer.toString());

		try {
			AppLog.log(TAG, "error=" + sb);

			String time = dateFormat.format(new Date());
			String fileName = "crash_" + time + ".txt";
			// The date pattern puts a colon between the date and time parts, and this line swaps
			// every colon for an underscore in the file name.
			fileName = fileName.replace(":", "_");

			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				String path = AppConfig.appDataDir + "crashlog" + File.separator;
				File dir = new File(path);

				if (!dir.exists()) {
					dir.mkdirs();
				}
				FileOutputStream fos = new FileOutputStream(path + fileName);
				try {
					// getBytes uses the platform default charset.
					fos.write(sb.toString().getBytes());
				} finally {
					// Closing in finally releases the stream even when the write fails; the
					// exception still reaches the outer catch.
					fos.close();
				}
			}
			return fileName;
		} catch (Exception e) {
			Log.e(TAG, "an error occured while writing file...", e);
		}
		return null;
	}

	private void showCrashDialog() {
		try {
			if (this.crashDialog != null && this.crashDialog.isShowing()) {
				return;
			}
			if (this.dialogShowing) { // double check
				return;
			}

			this.dialogShowing = true;
			this.crashDialog = new AlertDialog.Builder(this.context)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							android.os.Process.killProcess(android.os.Process.myPid());
							System.exit(0);
						}
					}).setTitle("捕捉到异常").setMessage("蓝光桌面出现异常，请反馈").create();

			this.crashDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			this.crashDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Records versionName and versionCode from the package info, then every field declared on
	 * Build by its name and toString value. A missing versionName is stored as the text "null".
	 * Each Build field is read inside its own try, so a field that throws, or whose value is null,
	 * is logged and skipped without stopping the rest.
	 */
	public void collectDeviceInfo(Context ctx) {
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				String versionName = pi.versionName == null ? "null" : pi.versionName;
				String versionCode = pi.versionCode + "";
				deviceInfo.put("versionName", versionName);
				deviceInfo.put("versionCode", versionCode);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "an error occured when collect package info", e);
		}

		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				deviceInfo.put(field.getName(), field.get(null).toString());
				Log.d(TAG, field.getName() + " : " + field.get(null));
			} catch (Exception e) {
				Log.e(TAG, "an error occured when collect crash info", e);
			}
		}
	}

	/**
	 * 初始化
	 */
	public void init(Context context) {
		this.context = context;
		// Keeps the handler that was installed before, so uncaughtException can delegate to it.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * 当UncaughtException发生时会转入该重写的方法来处理
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// handleException returns false only for a null throwable, so the previous handler runs
		// only in that case and only if one existed. Every other case kills the process and exits.
		if (!handleException(ex) && defaultHandler != null) {
			// 如果自定义的没有处理则让系统默认的异常处理器来处理
			defaultHandler.uncaughtException(thread, ex);
		} else {
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}
	}
}
