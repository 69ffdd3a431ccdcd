/*
 * Before a game launches, fetches its public notice from the server and then either opens the
 * notice screen or launches the game directly. requestGamePublicNotice creates a loader, which
 * shows a wait dialog on the main thread and queries the server on a background thread. If the
 * notice id is newer than the one saved for that game, it starts ShowGamePublicNoticeActivity;
 * otherwise it posts MSG_START_GAME so that GameLauncher starts the package. The newest seen id is
 * kept per game in shared preferences under a prefix plus the game id, written by
 * saveNewestNoticeId and read by getNewestNoticeId.
 */
package com.pelvevik.autorunmarket.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.pelvevik.autorunmarket.ShowGamePublicNoticeActivity;
import com.pelvevik.autorunmarket.tool.AppUtils;
import com.pelvevik.autorunmarket.tool.DialogUtils;
import com.pelvevik.autorunmarket.tool.JsonUtils;
import com.pelvevik.autorunmarket.tool.PreferencesUtils;
import com.pelvevik.market.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GameNoticeLoader {
    private static final String LOG_TAG = GameNoticeLoader.class.getSimpleName();
    private static final String SAVE_KEY_PREFIX = "save_game_notice_newest_id_";
    private final int MSG_DISMISS_WAIT = 2;
    private final int MSG_SHOW_WAIT = 1;
    private final int MSG_START_GAME = 3;
    private Activity activity;
    private Context appContext;
    private String gameId;
    private String gamePack;
    private Handler handler;
    private AlertDialog waitDialog = null;

    public static int getNewestNoticeId(Context context, String gameId) {
        // Returns -1 when nothing is saved, so a notice with any id of 0 or more counts as newer.
        return PreferencesUtils.getIntPreference(context, SAVE_KEY_PREFIX + gameId, -1);
    }

    private GameNoticeLoader(Activity activity, String gameId, String gamePack) {
        init(activity, gameId, gamePack);
    }

    private void dismissWaitDialog() {
        if (waitDialog != null) {
            if (waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
            waitDialog = null;
        }
    }

    private void init(Activity activity, String gameId, String gamePack) {
        this.activity = activity;
        // The application context is kept so the game can still be launched after the activity
        // reference is dropped.
        appContext = activity.getApplicationContext();
        this.gameId = gameId;
        this.gamePack = gamePack;
        // Tied to the main looper, so the dialog and the launch run on the UI thread whichever
        // thread sends the message.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case MSG_SHOW_WAIT:
                            dismissWaitDialog();
                            if (GameNoticeLoader.this.activity != null) {
                                GameNoticeLoader.this.waitDialog = DialogUtils.showLoadingDialog(GameNoticeLoader.this.activity, R.string.start_app_please_wait);
                            }
                            // The activity is cleared right after the dialog is shown, so later
                            // messages use only appContext.
                            GameNoticeLoader.this.activity = null;
                            return;
                        case MSG_DISMISS_WAIT:
                            dismissWaitDialog();
                            return;
                        case MSG_START_GAME:
                            GameLauncher.launchPackage(GameNoticeLoader.this.appContext, GameNoticeLoader.this.gamePack, GameNoticeLoader.this.gameId);
                            return;
                        default:
                            return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private void sendStartGameMessage() {
        handler.sendEmptyMessage(MSG_START_GAME);
    }

    public static void requestGamePublicNotice(Activity activity, String gameId, String gamepack) {
        AppLog.log(LOG_TAG, "requestGamePublicNotice gameId" + gameId + ", gamepack=" + gamepack);
        // If any argument is null, no notice is fetched and the game is not launched.
        if (activity != null && gameId != null && gamepack != null) {
            new GameNoticeLoader(activity, gameId, gamepack).fetchGameNotice();
        } else {
            AppLog.log(LOG_TAG, "parms has null");
        }
    }

    /**
     * The update notice's other choice: the game starts without the update, after its notice.
     */
    public static void startWithoutUpdate(Activity activity, String gameId, String gamepack) {
        AppLog.log(LOG_TAG, "startUpdate without update gameId=" + gameId);
        requestGamePublicNotice(activity, gameId, gamepack);
    }

    private void fetchGameNotice() {
        // The show message is queued before the thread starts, so on the same handler it is
        // handled before the later dismiss.
        handler.sendEmptyMessage(MSG_SHOW_WAIT);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> params = new HashMap<>();
                    params.put("t", AppUtils.getTimestamp(true));
                    params.put("act", "game");
                    params.put("id", gameId);
                    params.put("plat", AppConfig.platform);
                    // The query is signed over the same parameters, with a salt and a "#"
                    // separator, and the signature is appended as c.
                    String urlString = AppConfig.gameNoticeUrl + AppUtils.buildQuery(params, null) + "&c=" + AppUtils.sign(params, "SIGN_SALT_PLACEHOLDER", "#");
                    if (AppConfig.isFeatureOff()) {
                        AppLog.log(LOG_TAG, "get game notice url=" + urlString);
                    }
                    String result = AppUtils.decodeResponse(AppUtils.httpGet(urlString));
                    AppLog.log(GameNoticeLoader.LOG_TAG, "get game notice data=" + result);
                    if (handler != null) {
                        // Dismiss is sent as soon as a response returns, before parsing, so the
                        // dialog closes on both the notice path and the launch path.
                        handler.sendEmptyMessage(MSG_DISMISS_WAIT);
                    }
                    if (result != null) {
                        JSONObject resultJson = new JSONObject(result);
                        if ("200".equals(JsonUtils.getString("code", resultJson))) {
                            JSONObject dataObject = JsonUtils.getJSONObject("data", resultJson);
                            final int newId = JsonUtils.optInt("id", dataObject, -1);
                            final String content = JsonUtils.getString("content", dataObject);
                            if (!TextUtils.isEmpty(content)) {
                                int localId = getNewestNoticeId(appContext, gameId);
                                AppLog.log(GameNoticeLoader.LOG_TAG, "game localId=" + localId);
                                // For example, with saved id 4 and server id 5 the notice screen
                                // opens; with server id 4 or lower, the game launches directly.
                                if (newId > localId) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ShowGamePublicNoticeActivity.start(appContext, gameId, gamePack, content, newId);
                                        }
                                    });
                                    // This path never posts MSG_START_GAME;
                                    // ShowGamePublicNoticeActivity receives the game id, package,
                                    // content and new notice id.
                                    return;
                                }
                                AppLog.log(GameNoticeLoader.LOG_TAG, "不是最新公告，不显示,启动游戏");
                            } else {
                                AppLog.log(GameNoticeLoader.LOG_TAG, "游戏公告内容为空,启动游戏");
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached on every path except a newer notice: a null result, a non-200 code,
                // empty content, an old id, or a parse error.
                sendStartGameMessage();
            }
        }).start();
    }

    public static boolean saveNewestNoticeId(Context context, String gameId, int noticeId) {
        // Returns the result of the preference write.
        return PreferencesUtils.putIntPreference(context, SAVE_KEY_PREFIX + gameId, noticeId);
    }
}
