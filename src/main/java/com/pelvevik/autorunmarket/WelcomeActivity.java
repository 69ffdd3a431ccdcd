/*
 * Splash screen that shows the version, starts reading the device id, and moves on to MainActivity
 * once the id has arrived and at least three seconds have passed. All timing runs through messages
 * on the WeakHandler. A successful id read posts MSG_PREPARED, which sets ready, and
 * MSG_CHECK_READY first fires after SPLASH_DELAY_MS and then re-posts itself every 500 ms until
 * ready is true. A ten-second MSG_INIT_TIMEOUT stops the reader and shows a failure toast, unless
 * a successful read has already removed it. enteredMain keeps the main screen from being opened
 * twice.
 */
package com.pelvevik.autorunmarket;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.autorunmarket.config.DeviceIdReader;
import com.pelvevik.autorunmarket.tool.AppUtils;
import com.pelvevik.market.R;

import app.handler.MessageTarget;
import app.handler.WeakHandler;

public class WelcomeActivity extends Activity implements MessageTarget {

    // 启动页停留的时间
    private static final int SPLASH_DELAY_MS = 3000;
    // 消息类型
    private static final int MSG_PREPARED = 1;
    private static final int MSG_READY = 2;
    private static final int MSG_CHECK_READY = 3;
    private static final int MSG_GO_MAIN = 4;
    private final String TAG = WelcomeActivity.class.getSimpleName();
    private final int stageSix = 6;
    private final int stageSeven = 7;
    private final int MSG_IMAGE_PERMISSION_REQUEST = 8;
    private static final int MSG_INIT_TIMEOUT = 5; // 设备初始化超时
    // 版本信息
    private TextView versionView;
    private DeviceIdReader deviceManager;
    /**
     * Messages go through WeakHandler back to handleMessage on this activity.
     */
    private Handler handler = new WeakHandler(this);
    /**
     * Set by MSG_PREPARED or MSG_READY and read by the MSG_CHECK_READY poll.
     */
    private boolean ready = false; // 加载完成否
    private boolean flagG = false;
    /**
     * Guards the poll so a repeated MSG_CHECK_READY cannot launch MainActivity again.
     */
    private boolean enteredMain = false;
    private long startTime = 0;
    /**
     * True until the first onResume, which is the only resume that posts the permission message.
     */
    private boolean firstResume = true;

    private void enterMainOnce(boolean sync) {
        this.enteredMain = true;
        openMainActivity(sync);
    }

    /**
     * With sync true, this also finishes the splash after launching MainActivity. A launch failure
     * is only printed and leaves the splash open.
     */
    private void openMainActivity(boolean sync) {
        try {
            MainActivity.launch(WelcomeActivity.this);
            if (sync) {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initAppConfig() {
        AppConfig.initApp(getApplicationContext());
        BaseApplication.initOtherProcess(getApplicationContext());
    }

    private void showVersion() {
        try {
            this.versionView = findViewById(R.id.ver);
            String ver = getResources().getString(R.string.version, BuildConfig.VERSION_NAME);
            this.versionView.setText(ver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // onDestroy does not remove messages that are still queued, so this check drops them
            // once the activity is destroyed.
            if (AppUtils.isActivityDestroyed(this)) {
                return;
            }
            switch (msg.what) {
                case MSG_PREPARED:
                case MSG_READY: {
                    this.ready = true;
                    return;
                }
                case MSG_CHECK_READY: {
                    if (AppUtils.isActivityDestroyed(this)) {
                        return;
                    }
                    // 主线程轮询等待准备完成
                    if (!this.ready) {
                        // Example: if the id arrives at 4100 ms, the checks at 3000, 3500 and 4000
                        // ms re-post, and the check at 4500 ms enters the main screen. An id that
                        // arrives at 1200 ms is picked up by the first check at 3000 ms.
                        this.handler.sendEmptyMessageDelayed(MSG_CHECK_READY, 500);
                        return;
                    }
                    if (this.enteredMain) {
                        return;
                    }
                    enterMainOnce(true); // Welcome自己退
                    return;
                }
                case MSG_GO_MAIN: {
                    openMainActivity(true);
                    return;
                }
                case MSG_INIT_TIMEOUT: {
                    // Clearing deviceManager after stopping it keeps onDestroy from stopping the
                    // reader a second time.
                    if (this.deviceManager != null) {
                        this.deviceManager.stopReadDeviceId();
                        this.deviceManager = null;
                    }
                    Toast.makeText(getApplicationContext(), R.string.device_init_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                case MSG_IMAGE_PERMISSION_REQUEST: {
                    AppLog.log(this.TAG, "permission request");
                    return;
                }

                default:
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        AppLog.log(TAG, "onCreate");
        try {
            showVersion();

            // The reader comes from a shared getInstance and is given the application context
            // rather than this activity.
            this.deviceManager = DeviceIdReader.getInstance().withContext(getApplicationContext());
            this.deviceManager.setCallback(new DeviceIdReader.DeviceIdCallback() {
                @Override
                public void onDeviceIdRead(String deviceId, boolean success) {
                    // A failed or null read does nothing here, leaving MSG_INIT_TIMEOUT to report
                    // the failure.
                    if (success && deviceId != null) {
                        AppLog.log(TAG, "设备id读取成功");
                        // The timeout is removed before MSG_PREPARED is sent, so a successful read
                        // never also shows the failure toast.
                        WelcomeActivity.this.handler.removeMessages(MSG_INIT_TIMEOUT);
                        WelcomeActivity.this.handler.sendEmptyMessage(MSG_PREPARED);
                    }
                }
            });
            this.deviceManager.startReadDeviceId(false);

            // The callback is registered before reading starts. Both delayed messages are posted
            // after that, so the first check runs 3000 ms and the timeout 10000 ms after this
            // point.
            this.handler.sendEmptyMessageDelayed(MSG_CHECK_READY, SPLASH_DELAY_MS);
            this.handler.sendEmptyMessageDelayed(MSG_INIT_TIMEOUT, 10 * 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.deviceManager != null) {
            this.deviceManager.stopReadDeviceId();
            this.deviceManager = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The permission message is posted once, on the first resume that is not already
        // finishing. Later resumes only clear the flag, and the message itself only writes a log
        // line.
        if (firstResume && !isFinishing()) {
            firstResume = false;
            this.handler.sendEmptyMessageDelayed(MSG_IMAGE_PERMISSION_REQUEST, 1000);
        }
        firstResume = false;
    }
}
