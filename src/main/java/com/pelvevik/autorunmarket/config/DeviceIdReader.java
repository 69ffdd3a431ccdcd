/*
 * Reads this device's id, and in test mode its token, from system sources on a background thread,
 * stores them in AppConfig, and then fetches per-device settings from the server once a legal id
 * is known. startReadDeviceId clears readFinished and starts the reader thread. The reader's loops
 * end when a legal id or a token is found, or when stopReadDeviceId sets readFinished.
 * notifyReadEnd then hands the result to the callback if one is set, or posts a
 * DeviceIdUpdateEvent otherwise, and loadDeviceExtras loads the show-web setting. fetchDeviceInfo
 * runs on its own thread and writes the desk-control flag and the max-install count.
 */
package com.pelvevik.autorunmarket.config;

import android.content.Context;
import android.text.TextUtils;

import com.app.slient.install.AppManager;
import com.app.slient.install.ShellCommand;
import com.pelvevik.autorunmarket.tool.AppUtils;
import com.pelvevik.autorunmarket.tool.JsonUtils;

import de.greenrobot.event.EventBus;

import event.DeviceIdUpdateEvent;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

public class DeviceIdReader {
    private static final String LOG_TAG = "ReadDeviceIdTool";
    /**
     * true means idle. startReadDeviceId sets it false, and notifyReadEnd and stopReadDeviceId set
     * it back; it is volatile so the reader thread sees a stop request.
     */
    private static volatile boolean readFinished = true;
    /**
     * Created eagerly, so the null check in getInstance normally finds it already set.
     */
    private static volatile DeviceIdReader instance = new DeviceIdReader();
    /**
     * context and callback belong to the one shared instance, so withContext and setCallback
     * affect every later read.
     */
    private Context context = null;
    private DeviceIdCallback callback = null;

    public interface DeviceIdCallback {
        void onDeviceIdRead(String deviceId, boolean legal);
    }

    public static boolean isDeviceIdLegal(String id) {
        // A legal id is non-empty and made only of decimal digits; for example, "2635205" passes,
        // while "" and "12a" fail.
        if (TextUtils.isEmpty(id) || !TextUtils.isDigitsOnly(id) || "-1".equals(id)) {
            return false;
        }
        if (AppConfig.isFeatureOff()) {
            AppLog.log(LOG_TAG, "deviceIdIsLegal true id=" + id);
        }
        return true;
    }

    private void readDeviceIdInRealDevice() {
        AppLog.log(LOG_TAG, "getDeviceIdInRealDevice");
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppLog.log(DeviceIdReader.LOG_TAG, "尝试获取设备id");
                // Repeats until stopped or until AppConfig.userId is legal; an id that is already
                // legal before the read starts skips the loop entirely.
                while (!readFinished && !isDeviceIdLegal(AppConfig.userId)) {
                    FileInputStream input = null;
                    try {
                        File f = new File("/system/bin/tid");
                        // When the file is missing or unreadable, the id comes from system
                        // properties run through the shell, and the boot property wins whenever it
                        // prints anything.
                        if (!f.exists() || !f.canRead() || !f.isFile()) {
                            AppLog.log(DeviceIdReader.LOG_TAG, "/system/bin/tid 获取设备id失败");
                            AppConfig.userId = ShellCommand.execCommand("getprop ro.lgsys.tid", true).output;
                            ShellCommand.CommandResult ret = ShellCommand.execCommand("getprop ro.boot.ro.lgsys.tid", true);
                            if (!TextUtils.isEmpty(ret.output)) {
                                AppConfig.userId = ret.output;
                            }
                            if (DeviceIdReader.isDeviceIdLegal(AppConfig.userId)) {
                                // as for an id from the file: the loop ends on the legal id
                                DeviceIdReader.fetchDeviceInfo(context);
                            }
                            Thread.sleep(500);
                            // retry right away, without the short pause below
                            continue;
                        }
                        input = new FileInputStream(f);
                        // Only the first read of up to 1024 bytes is used, so anything after the
                        // first 1024 bytes of the file is ignored.
                        byte[] buff = new byte[1024];
                        int len = input.read(buff);
                        if (len != -1) {
                            String deviceId = new String(buff, 0, len);
                            if (AppConfig.isFeatureOff()) {
                                AppLog.log(DeviceIdReader.LOG_TAG, "read  deviceId =" + deviceId);
                            }
                            if (!TextUtils.isEmpty(deviceId)) {
                                // Strips carriage returns and newlines so that a trailing line
                                // break does not fail the digits-only check.
                                AppConfig.userId = deviceId.replaceAll("\r|\n", "");
                                if (AppConfig.isFeatureOff()) {
                                    AppLog.log(DeviceIdReader.LOG_TAG, "get  deviceId  succ =" + AppConfig.userId);
                                } else {
                                    AppLog.log(DeviceIdReader.LOG_TAG, "get  deviceId  succ");
                                }
                                if (DeviceIdReader.isDeviceIdLegal(AppConfig.userId)) {
                                    DeviceIdReader.fetchDeviceInfo(context);
                                }
                            }
                        }
                        // Closing here and nulling input stops the finally block from closing the
                        // stream a second time; on an exception, finally closes it instead.
                        input.close();
                        input = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLog.logError(DeviceIdReader.LOG_TAG, e);
                    } finally {
                        if (input != null) {
                            try {
                                input.close();
                            } catch (Exception e2) {
                                e2.printStackTrace();
                                AppLog.logError(DeviceIdReader.LOG_TAG, e2);
                            }
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e3) {
                        e3.printStackTrace();
                    }
                }
                if (AppConfig.isTestMode()) {
                    AppLog.log(DeviceIdReader.LOG_TAG, "cancel read device sid, no blue");
                }
                if (AppConfig.isTestMode()) {
                    AppLog.log(DeviceIdReader.LOG_TAG, "尝试获取设备token");
                    // Polls the token property every 500 ms until it is non-empty or the read is
                    // stopped.
                    while (!DeviceIdReader.readFinished && TextUtils.isEmpty(AppConfig.deviceToken)) {
                        try {
                            AppLog.log(DeviceIdReader.LOG_TAG, "try read token");
                            String token = ShellCommand.execCommand("getprop ro.lgsys.token", true).output;
                            AppConfig.deviceToken = token;
                            Thread.sleep(500);
                        } catch (Exception e5) {
                            e5.printStackTrace();
                            AppLog.logError(DeviceIdReader.LOG_TAG, e5);
                        }
                    }
                    AppLog.log(DeviceIdReader.LOG_TAG, "device token=" + AppConfig.deviceToken);
                }
                try {
                    // The two-second wait happens whether the loops ended because the id was found
                    // or because the read was stopped.
                    Thread.sleep(2000L);
                } catch (InterruptedException e32) {
                    e32.printStackTrace();
                }
                // The result is reported before loadDeviceExtras runs, so listeners see the id
                // before AppConfig.showWeb is updated.
                DeviceIdReader.this.notifyReadEnd();
                DeviceIdReader.this.loadDeviceExtras();
            }
        }).start();
    }

    /**
     * Asks the server for this device's info every 5 seconds while the id stays legal, and stops
     * once a positive app_max has been applied or the id becomes illegal. Each legal id the reader
     * finds starts another such thread.
     */
    private static void fetchDeviceInfo(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    if (isDeviceIdLegal(AppConfig.userId)) {
                        try {
                            // Without a network, no request is made; the thread only waits 5
                            // seconds and tries again.
                            if (AppUtils.isNetworkAvailable(context)) {
                                try {
                                    String url = AppConfig.deviceInfoUrl + AppConfig.userId;
                                    if (AppConfig.isFeatureOff()) {
                                        AppLog.log(DeviceIdReader.LOG_TAG, "get DeviceInfo url=" + url);
                                    }
                                    String data = AppUtils.decodeResponse(AppUtils.httpGet(url));
                                    AppLog.log(DeviceIdReader.LOG_TAG, "get DeviceInfo data=" + data);
                                    if (!TextUtils.isEmpty(data)) {
                                        JSONObject json = new JSONObject(data);
                                        // Only responses with code "200" are processed; any other
                                        // code falls through to the 5-second retry.
                                        if ("200".equals(json.getString("code"))) {
                                            JSONObject jsonInfo = JsonUtils.getJSONObject("data", json);
                                            int maxInstall = JsonUtils.optInt("app_max", jsonInfo, 0);
                                            String clientId = JsonUtils.optString("tid", jsonInfo, "");
                                            // ctr_plane defaults to "0", so a missing field turns
                                            // desk control off.
                                            String cmd = JsonUtils.optString("ctr_plane", jsonInfo, "0");
                                            if (AppConfig.isFeatureOff()) {
                                                AppLog.log(DeviceIdReader.LOG_TAG, "get DeviceInfo maxNum=" + maxInstall + " ,tid=" + clientId);
                                            }
                                            // Settings apply only when the returned tid matches
                                            // the current id, so a reply for another device is
                                            // ignored.
                                            if (clientId.equals(AppConfig.userId)) {
                                                if ("1".equals(cmd)) {
                                                    DeskControlConfig.setDeskControlEnabled(true);
                                                } else {
                                                    DeskControlConfig.setDeskControlEnabled(false);
                                                }
                                                AppLog.log(DeviceIdReader.LOG_TAG, "showFloatWindow=" + cmd + ",canShow=" + DeskControlConfig.isDeskControlEnabled());
                                                // A zero or missing app_max keeps the thread
                                                // looping, so the desk-control flag is fetched again
                                                // every 5 seconds.
                                                if (maxInstall > 0) {
                                                    AppManager.setMaxInstallNum(maxInstall);
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    AppLog.logError(DeviceIdReader.LOG_TAG, e);
                                }
                            }
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        try {
                            Thread.sleep(5000);
                        } catch (Exception e22) {
                            e22.printStackTrace();
                        }
                    } else {
                        return;
                    }
                }
            }
        }).start();
    }

    /**
     * Double-checked locking on the volatile field; the lock is taken only when the field is found
     * null.
     */
    public static DeviceIdReader getInstance() {
        if (instance == null) {
            synchronized (DeviceIdReader.class) {
                if (instance == null) {
                    instance = new DeviceIdReader();
                }
            }
        }
        return instance;
    }

    public static boolean isReading() {
        return !readFinished;
    }

    private void notifyReadEnd() {
        AppLog.log(LOG_TAG, AppConfig.isFeatureOff() ? "readDeviceIdEnd deviceId=" + AppConfig.userId : "readDeviceIdEnd");
        readFinished = true;
        // The callback and the event are alternatives: when a callback is set, no
        // DeviceIdUpdateEvent is posted.
        if (this.callback != null) {
            String deviceId = AppConfig.userId;
            this.callback.onDeviceIdRead(deviceId, isDeviceIdLegal(deviceId));
            return;
        }
        EventBus.getDefault().post(new DeviceIdUpdateEvent());
    }

    private void loadDeviceExtras() {
        ShowWebConfig config = new ShowWebConfig();
        config.loadShowWeb();
        AppConfig.showWeb = config.getShowWeb();
    }

    public static String refreshDeviceToken() {
        return refreshDeviceTokenTimes(1);
    }

    /**
     * Makes up to `times` shell reads 100 ms apart and stops at the first non-empty output; a
     * value of 0 or less reads nothing. For example, with times 3 and outputs "", "", "x", there
     * are three reads and "x" is returned.
     */
    public static String refreshDeviceTokenTimes(int times) {
        AppLog.log(LOG_TAG, "will refresh device token");
        String token = "";
        try {
            int idx = 0;
            while (idx < times && TextUtils.isEmpty(token)) {
                AppLog.log(LOG_TAG, "refresh device token");
                try {
                    token = ShellCommand.execCommand("getprop ro.lgsys.token", true).output;
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.logError(LOG_TAG, e);
                }
                idx++;
            }
            AppLog.log(LOG_TAG, "device token=" + token);
            // A new token is stored and announced by event. With no new token, the cached
            // AppConfig.deviceToken is returned unchanged and nothing is posted.
            if (!TextUtils.isEmpty(token)) {
                AppConfig.deviceToken = token;
                EventBus.getDefault().post(new DeviceIdUpdateEvent());
            } else {
                return AppConfig.deviceToken;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return token;
    }

    public DeviceIdReader withContext(Context context) {
        this.context = context;
        return this;
    }

    public void setCallback(DeviceIdCallback callback) {
        this.callback = callback;
    }

    public void startReadDeviceId(boolean isFromService) {
        AppLog.log(LOG_TAG, "isFromService=" + isFromService);
        // Only one read runs at a time: a second call while reading returns without starting a
        // thread or notifying anyone.
        if (isReading()) {
            AppLog.log(LOG_TAG, "has another thread reading");
            return;
        }
        // In this mode, fixed values are assigned and reported at once with no thread, and
        // readFinished stays true; the last userId assignment is the one kept.
        if (AppConfig.isFeatureOff()) {
            AppConfig.userId = "13189";
            AppConfig.userId = "1000";
            AppConfig.userId = "2635205";
            AppConfig.deviceToken = "abcdefg";
            notifyReadEnd();
        } else {
            // Must be set before the thread starts, because the reader loops run only while it is
            // false.
            readFinished = false;
            readDeviceIdInRealDevice();
        }
    }

    /**
     * Only sets the flag. The reader thread notices at its next loop check, still waits two
     * seconds, and then reports whatever id it has.
     */
    public void stopReadDeviceId() {
        AppLog.log(LOG_TAG, "stopReadDeviceId");
        readFinished = true;
    }
}
