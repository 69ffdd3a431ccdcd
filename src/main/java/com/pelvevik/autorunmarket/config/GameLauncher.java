package com.pelvevik.autorunmarket.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.download.manager.DownloadTask;
import com.pelvevik.app.update.AppUpdateNoticeActivity;
import com.pelvevik.autorunmarket.bean.TaskSnapshot;
import com.pelvevik.autorunmarket.tool.AppUtils;
import com.pelvevik.autorunmarket.tool.JsonUtils;
import com.pelvevik.market.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Starts installed games. A game is first checked for a newer version on the server; a newer one
 * opens the update notice instead of the game.
 */
public class GameLauncher {
    private static final String TAG = GameLauncher.class.getSimpleName();

    public interface LaunchCallback {
        /** Called on the main thread when the server knows no newer version. */
        void onNoUpdate();
    }

    /**
     * gameId is only logged.
     */
    public static void launchPackage(Context context, String gamePack, String gameId) {
        AppLog.log(TAG, "launchPackage gamePack=" + gamePack + ", gameId=" + gameId);
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(gamePack);
            // Null when the package is not installed or has no launcher activity; then nothing
            // starts.
            if (intent == null) {
                AppLog.log(TAG, "no launch intent for " + gamePack);
                return;
            }
            // Needed because context may be an application context, which cannot start an activity
            // without a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showStartingToast(Activity activity) {
        Toast.makeText(activity.getApplicationContext(), R.string.start_app_please_wait, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens a user or upload task's app directly, without the update check and the notice.
     */
    public static void startTask(Activity activity, DownloadTask task) {
        // The pack name goes in as gameId, which launchPackage only logs.
        launchPackage(activity, task.packageName, task.getPackName());
    }

    /**
     * Asks the server for the game's latest version. A higher version code than the installed one
     * opens AppUpdateNoticeActivity; no update, or any failure, calls cb.onNoUpdate().
     */
    public static void launchGameChecked(Activity activity, final DownloadTask task, final LaunchCallback cb) {
        // Only the application context is used on the worker and in the posted callback, so the
        // activity is not held by them.
        final Context appContext = activity.getApplicationContext();
        // Results are posted to the main thread, where the notice is started and cb runs.
        final Handler handler = new Handler(Looper.getMainLooper());
        RequestHelper.runInThreadPool(new Runnable() {
            @Override
            public void run() {
                TaskSnapshot update = null;
                try {
                    // Throws when the game is not installed; that counts as no update.
                    PackageInfo installed = appContext.getPackageManager().getPackageInfo(task.packageName, 0);
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("plat", AppConfig.platform);
                    params.put("act", "update");
                    params.put("t", AppUtils.getTimestamp(true));
                    params.put("spid", AppConfig.getSpid(appContext));
                    params.put("id", task.getPackName());
                    params.put("pack", task.packageName);
                    String url = AppConfig.apiBaseUrl + AppUtils.buildQuery(params, null) + "&c="
                            + AppUtils.sign(params, "YOUR_SIGN_KEY", "#");
                    if (AppConfig.isFeatureOff()) {
                        AppLog.log(TAG, "check update url=" + url);
                    }
                    String result = AppUtils.decodeResponse(AppUtils.httpGet(url));
                    AppLog.log(TAG, "check update data=" + result);
                    if (result != null) {
                        JSONObject json = new JSONObject(result);
                        if ("200".equals(JsonUtils.getString("code", json))) {
                            JSONObject data = JsonUtils.getJSONObject("data", json);
                            // A missing version_code gives -1, which does not exceed any
                            // non-negative installed code.
                            int versionCode = JsonUtils.optInt("version_code", data, -1);
                            AppLog.log(TAG, "installed=" + installed.versionCode + ", server=" + versionCode);
                            // Only a strictly higher code counts; an equal code means no update.
                            if (versionCode > installed.versionCode) {
                                update = new TaskSnapshot(task);
                                // The notice gets the installed version name in info.
                                update.info = installed.versionName;
                                update.remark = JsonUtils.getString("remark", data);
                                // The update screen downloads iconUrl (the task's download URL).
                                String downUrl = JsonUtils.getString("down_url", data);
                                if (!TextUtils.isEmpty(downUrl)) {
                                    update.iconUrl = downUrl;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final TaskSnapshot snapshot = update;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // cb is not called when the notice opens, and a null cb is skipped.
                        if (snapshot != null) {
                            AppUpdateNoticeActivity.launchNoticeActivity(appContext, snapshot);
                        } else if (cb != null) {
                            cb.onNoUpdate();
                        }
                    }
                });
            }
        });
    }
}
