/*
 * Wraps hidden Android system services and sysfs files to control the device: Ethernet
 * configuration and state, network availability, the clock, the 12/24-hour setting, force stops,
 * the factory-reset broadcast and USB mode. initServices must run before the methods that use the
 * cached Ethernet, connectivity or alarm binders. Activity-manager methods fetch their own binder
 * each time. Most methods swallow exceptions and return false or null. syncTimeFromNetwork chains
 * an HTTP time fetch, a regex parse, setDate and then setTime.
 */
package com.pelvevik;

import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.ContentProviderHolder;
import android.app.IActivityManager;
import android.app.IAlarmManager;
import android.content.IContentProvider;
import android.content.IIntentReceiver;
import android.content.Intent;
import android.net.IConnectivityManager;
import android.net.IEthernetManager;
import android.net.IpConfiguration;
import android.net.NetworkInfo;
import android.net.StaticIpConfiguration;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ServiceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SystemUtils {
	private static final String LOG_TAG = "HL";
	/**
	 * forceUsbHostMode writes "2" to this file unless its first line already reads "2".
	 */
	private static final String FORCE_USB_MODE_PATH = "/sys/bus/platform/drivers/usb20_otg/force_usb_mode";

	/**
	 * Stays null until initServices runs. isEthernetDhcp, isEthernetConnected, setEthernetEnabled,
	 * isNetworkAvailable and resetEthernetToDhcp catch the resulting exception and fall back to
	 * their defaults. setDate and setTime pass the exception up instead.
	 */
	private static IEthernetManager ethernetManager;
	private static IConnectivityManager connectivityManager;
	private static IActivityManager activityManager;
	private static IAlarmManager alarmManager;
	private static IpConfiguration ipConfiguration;
	private static StaticIpConfiguration staticIpConfiguration;

	private static final String CONNECT_TO_PC_KEY = "connect_to_pc";

	/**
	 * These are the values written to the time_12_24 system setting.
	 */
	private static final String HOUR_12_VALUE = "12";
	private static final String HOUR_24_VALUE = "24";

	/**
	 * Looks up each service by its registered name and caches it for the static helpers below.
	 */
	public static void initServices() throws Exception {
		ethernetManager = IEthernetManager.Stub.asInterface(getService("ethernet"));
		activityManager = ActivityManagerNative.getDefault();
		connectivityManager = IConnectivityManager.Stub.asInterface(getService("connectivity"));
		alarmManager = IAlarmManager.Stub.asInterface(getService("alarm"));
	}

	public static boolean isEthernetDhcp() {
		boolean ethernet_mode_DHCP = false;
		try {
			// Any failure, including eth0 having no configuration, is reported as false.
			ethernet_mode_DHCP = ethernetManager.getConfiguration("eth0").ipAssignment == IpConfiguration.IpAssignment.DHCP;
		} catch (Exception e) {
		}
		return ethernet_mode_DHCP;
	}

	public static boolean isEthernetConnected() {
		boolean mEthState;
		mEthState = false;
		int state = 0;
		try {
			// The connect state is 1 while eth0 is available, else 0.
			state = ethernetManager.isAvailable("eth0") ? 1 : 0;
			if (state != 0)
				mEthState = true;
			else
				mEthState = false;
		} catch (Exception e) {
		}
		return mEthState;
	}

	/**
	 * Returns null for a null or missing file, for an IOException, or for an empty file, because
	 * readLine returns null at end of stream.
	 */
	public static String readFirstLine(File file) {
		if (file == null || !file.exists()) {
			return null;
		}

		try {
			FileInputStream fileInputStream = new FileInputStream(file);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
			String firstLine = reader.readLine();
			fileInputStream.close();
			return firstLine;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Sends the factory-reset broadcast with the waiter as its result receiver. waitForFinish then
	 * blocks the calling thread until performReceive reports that the broadcast has finished.
	 */
	public static void masterClear() throws Exception {
		Intent intent = new Intent("android.intent.action.MASTER_CLEAR");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("android.intent.extra.REASON", "MasterClearConfirm");
		BroadcastWaiter waiter = new BroadcastWaiter();
		// Fetched again here, so this method works even if initServices was never called.
		activityManager = ActivityManagerNative.getDefault();
		activityManager.broadcastIntent(null, intent, null, waiter, 0, null, null, new String[] {""}, -1, null, true, false,
				-1);
		waiter.waitForFinish();
	}

	public static void setEthernetEnabled(boolean enabled) {
		try {
			ethernetManager.setEthernetEnabled(enabled);
		} catch (Exception e) {
		}
	}

	/**
	 * Writes only to a file that already exists. FileOutputStream truncates it, so afterwards the
	 * file holds just msg and a line break. A null file or null msg leaves only the log line, and
	 * write errors are logged, not thrown.
	 */
	public static void writeToFile(File file, String msg) {
		Log.d(LOG_TAG, "Write2File,write mode = " + msg);
		if (file != null && file.exists() && msg != null) {
			try {
				FileOutputStream fileOutputStream = new FileOutputStream(file);
				PrintWriter printWriter = new PrintWriter(fileOutputStream);
				printWriter.println(msg);
				printWriter.flush();
				printWriter.close();
				fileOutputStream.close();
			} catch (IOException e) {
				Log.d(LOG_TAG, "write error:" + e);
			}
		}
	}

	public static void addService(String name, IBinder service) {
		ServiceManager.addService(name, service);
	}

	public static void forceStopPackage(String packageName) {
		try {
			activityManager = ActivityManagerNative.getDefault();
			activityManager.forceStopPackage(packageName, -1);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns null when the call fails, so callers must handle null as a separate case from an
	 * empty list.
	 */
	public static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
		List<ActivityManager.RunningAppProcessInfo> resultList = null;
		try {
			activityManager = ActivityManagerNative.getDefault();
			resultList = activityManager.getRunningAppProcesses();
		} catch (Exception e) {
		}
		return resultList;
	}

	public static IBinder getService(String name) {
		return ServiceManager.getService(name);
	}

	/**
	 * Returns false when there is no active network, when that network reports it is unavailable,
	 * or when the call throws.
	 */
	public static boolean isNetworkAvailable() {
		boolean available = false;
		try {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null) {
				available = networkInfo.isAvailable();
			}
		} catch (Exception e) {
		}
		return available;
	}

	/**
	 * Writes the setting through the settings provider's call interface without needing a Context.
	 * If the provider is missing, the IllegalStateException is caught here, so nothing reaches the
	 * caller.
	 */
	public static void setTimeFormat24Hour(boolean IsFormat24Hours) {
		try {
			ContentProviderHolder provider = ActivityManagerNative.getDefault()
					.getContentProviderExternal("settings", 0, new Binder(), null);
			if (provider == null) {
				throw new IllegalStateException("Could not find settings provider");
			}
			IContentProvider iContentProvider = provider.provider;
			Bundle bundle = new Bundle();
			bundle.putString("value", IsFormat24Hours == true ? HOUR_24_VALUE : HOUR_12_VALUE);
			bundle.putInt("_user", 0);
			bundle.putString("time_12_24", IsFormat24Hours == false ? HOUR_12_VALUE : HOUR_24_VALUE);
			iContentProvider.call(null, "PUT_system", "time_12_24", bundle);
		} catch (Exception e) {
		}
	}

	/**
	 * month is zero-based, as Calendar.MONTH expects, and the time of day stays as it is now. A
	 * result whose epoch seconds reach Integer.MAX_VALUE is silently skipped.
	 */
	static void setDate(int year, int month, int day) throws Exception {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month);
		c.set(Calendar.DAY_OF_MONTH, day);
		long when = c.getTimeInMillis();
		if (when / 1000 < Integer.MAX_VALUE) {
			alarmManager.setTime(when);
		}
	}

	/**
	 * Keeps the current date and zeroes the milliseconds. Because Calendar.getInstance reads the
	 * clock, calling setDate first makes this step build on the new date.
	 */
	static void setTime(int hour, int minute, int second) throws Exception {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, second);
		c.set(Calendar.MILLISECOND, 0);
		long when = c.getTimeInMillis();
		if (when / 1000 < Integer.MAX_VALUE) {
			alarmManager.setTime(when);
		}
	}

	/**
	 * Any case other than a first line of "2" leads to a write: a missing file, an empty file,
	 * another value or a read error. writeToFile does nothing for a missing file, though.
	 */
	public static void forceUsbHostMode() {
		File file = new File(FORCE_USB_MODE_PATH);
		boolean needWrite = true;
		try {
			if (file.exists()) {
				DataInputStream fi = new DataInputStream(new FileInputStream(FORCE_USB_MODE_PATH));
				if (fi.available() > 0) {
					if (fi.readLine().compareTo("2") == 0) {
						needWrite = false;
					}
				}
				fi.close();
			}
		} catch (Exception e) {
		}
		if (needWrite)
			SystemUtils.writeToFile(new File(FORCE_USB_MODE_PATH), "2");
	}

	/**
	 * Replaces the eth0 configuration with DHCP and no proxy. The static and proxy details are
	 * null because DHCP does not use them.
	 */
	public static void resetEthernetToDhcp() {
		try {
			ethernetManager.setConfiguration("eth0", new IpConfiguration(IpConfiguration.IpAssignment.DHCP,
					IpConfiguration.ProxySettings.NONE, null, null));
		} catch (Exception e) {
		}
	}

	/**
	 * The 24-hour setting is applied before the request, so it takes effect even if fetching the
	 * time fails. Only a 200 response is processed, and every error is logged and dropped.
	 */
	public static void syncTimeFromNetwork() {
		HttpURLConnection urlConnection = null;
		try {
			// 设置24小时格式
			setTimeFormat24Hour(true);
			URL url = new URL("http://api.mobileanjian.com/api/GetDateTime");
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(5 * 1000);
			urlConnection.setConnectTimeout(5 * 1000);
			urlConnection.setRequestMethod("GET");
			if (urlConnection.getResponseCode() == 200) {
				InputStream data = urlConnection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len = 0;
				// Copies the body in 1 KB chunks until read returns -1.
				while (-1 != (len = data.read(buffer))) {
					out.write(buffer, 0, len);
					out.flush();
				}
				String response = out.toString("utf-8");
				JSONObject json = new JSONObject(response);
				// The Data field must look like digits-digits-digits, whitespace, then
				// digits:digits:digits, or the clock is left unchanged.
				String dateString = json.getString("Data");
				// 解析时间日期
				final Pattern timePattern = Pattern.compile("([0-9]+)-([0-9]+)-([0-9]+)\\s([0-9]+):([0-9]+):([0-9]+)",
						Pattern.DOTALL);
				Matcher match = timePattern.matcher(dateString);
				if (match.matches()) {
					int year = Integer.parseInt(match.group(1));
					int month = Integer.parseInt(match.group(2));
					int day = Integer.parseInt(match.group(3));
					int hour = Integer.parseInt(match.group(4));
					int minute = Integer.parseInt(match.group(5));
					int second = Integer.parseInt(match.group(6));
					// Subtracting 1 converts the month to Calendar's zero-based form, so 3 becomes
					// 2. The date must be set before the time, because setTime reads the date from
					// the clock.
					setDate(year, month - 1, day);
					setTime(hour, minute, second);
				} else {
					Log.i(LOG_TAG, "getDate failed:" + dateString);
				}
			}
		} catch (Exception e) {
			Log.i(LOG_TAG, "GetNetWorkTime:" + e.toString());
		} finally {
			// Runs on every path, including exceptions and non-200 responses.
			if (urlConnection != null) {
				try {
					urlConnection.disconnect();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * A result receiver that turns the asynchronous completion callback into a blocking wait.
	 */
	private static class BroadcastWaiter extends IIntentReceiver.Stub {
		private boolean finished = false;

		@Override
		public void performReceive(Intent intent, int resultCode, String data, Bundle extras, boolean ordered,
				boolean sticky, int sendingUser) {
			String line = "Broadcast completed: result=" + resultCode;
			if (data != null) {
				line = line + ", data=\"" + data + "\"";
			}
			if (extras != null) {
				line = line + ", extras: " + extras;
			}
			System.out.println(line);
			// The flag is set under the same lock that waitForFinish holds. A wait that begins
			// after completion therefore sees true and returns at once, and notifyAll wakes any
			// thread already waiting.
			synchronized (this) {
				this.finished = true;
				notifyAll();
				return;
			}
		}

		/**
		 * The loop checks the flag again after each wakeup. An interruption is rethrown as an
		 * unchecked IllegalStateException.
		 */
		public synchronized void waitForFinish() {
			try {
				while (!this.finished) {
					wait();
				}
				return;
			} catch (InterruptedException ie) {
				throw new IllegalStateException(ie);
			}
		}
	}
}
