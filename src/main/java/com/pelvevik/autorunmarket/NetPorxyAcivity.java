/*
 * Lets the user enter a proxy host, port, user and password, pick one of two types, and start or
 * stop the proxy through HTTP GET requests to a local endpoint. onCreate binds the form, refills
 * it from preferences and then queries the current state. Each request shows a loading dialog and
 * runs on RequestHelper's thread pool. The request updates proxyState and posts a result code to
 * the handler. handleMessage then closes the dialog and either redraws the toggle button or shows
 * a toast. The toggle button's action depends on proxyState, so a request that fails leaves both
 * the state and the button as they were.
 */
package com.pelvevik.autorunmarket;

import android.support.annotation.Nullable;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.autorunmarket.config.RequestHelper;
import com.pelvevik.autorunmarket.tool.DialogUtils;
import com.pelvevik.autorunmarket.tool.JsonUtils;
import com.pelvevik.autorunmarket.tool.PreferencesUtils;
import com.pelvevik.autorunmarket.tool.AppUtils;
import com.pelvevik.autorunmarket.view.listener.ClickThrottle;
import com.pelvevik.market.R;

import app.handler.MessageTarget;
import app.handler.WeakHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as its own click listener for the two type choices and the toggle button, and as the
 * message target that receives the background results.
 */
public class NetPorxyAcivity extends BaseActivity implements View.OnClickListener, MessageTarget {
    private View headBack;
    private TextView headTitle;

    private TextView headButton;
    private View headRightImage;
    private ImageView headRightImageView;

    private final String tag = NetPorxyAcivity.class.getSimpleName();

    private AlertDialog alertDialog;
    /**
     * Result codes posted from the worker threads, one per request, which handleMessage switches
     * on.
     */
    private final int msgQuerySuccess = 1;
    private final int msgQueryFail = 2;
    private final int msgStopSuccess = 3;
    private final int msgStopFail = 4;
    private final int msgStartSuccess = 5;
    private final int msgStartFail = 6;
    /**
     * Background requests post their result codes here, and handleMessage, the MessageTarget given
     * to this handler, acts on them.
     */
    private Handler handler = new WeakHandler(this);

    private EditText ipEditText;
    private EditText portEditText;
    private EditText userEditText;
    private EditText pwdEditText;
    private View choice1View;
    private View choiceImageView1;
    private View choice2View;
    private View choiceImageView2;

    private TextView stateText;
    private TextView toggleButton;

    /**
     * Base of every request; each call adds a cmd parameter ("1" query, "2" start, "3" stop)
     * through RequestHelper.httpGet.
     */
    final String proxyUrl = "http://127.0.0.1:9082/proxy?";
    /**
     * -1 until the first query answers, then the server's status, 1 after a successful start, or 0
     * after a successful stop; only 1 counts as running, so -1 and 0 both make the toggle button
     * start the proxy.
     */
    private int proxyState = -1;
    /**
     * Preferences file and keys under which startProxy saves the last host, port, user, password
     * and type, and from which initViews refills the form.
     */
    private final String prefsName = "net_proxy_file";
    private final String hostKey = "proxy1";

    private final String portKey = "proxy2";
    private final String userKey = "proxy3";

    private final String pwdKey = "proxy4";
    private final String typeKey = "proxy5";

    /**
     * The back arrow closes the screen, and the right-hand button and image are hidden; exceptions
     * from missing views are only printed.
     */
    private void initHeader() {
        try {
            headTitle = findViewById(R.id.head_title);
            headBack = findViewById(R.id.head_back);

            headButton = findViewById(R.id.head_button);
            headRightImage = findViewById(R.id.head_right_image);
            headRightImageView = findViewById(R.id.head_right_imageview);

            headBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            headTitle.setText(R.string.function_net_proxy);

            headButton.setVisibility(View.INVISIBLE);
            headRightImage.setVisibility(View.INVISIBLE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the form and restores the values last saved by startProxy; a missing preference gives
     * an empty string, so a first run shows an empty form with no type selected.
     */
    private void initViews() {
        try {
            initHeader();

            ipEditText = findViewById(R.id.ipInput);
            portEditText = findViewById(R.id.portInput);

            userEditText = findViewById(R.id.userInput);
            pwdEditText = findViewById(R.id.pwdInput);


            choice1View = findViewById(R.id.choice1);
            choiceImageView1 = findViewById(R.id.choiceImageView1);
            choice2View = findViewById(R.id.choice2);
            choiceImageView2 = findViewById(R.id.choiceImageView2);

            choice1View.setOnClickListener(this);
            choice2View.setOnClickListener(this);


            stateText = findViewById(R.id.state);
            toggleButton = findViewById(R.id.button);
            // The toggle button's clicks go through ClickThrottle with interval 500 instead of
            // straight to this activity, while the two choices use this activity directly.
            toggleButton.setOnClickListener(ClickThrottle.createWithInterval(this, 500));

            Context applicationContext = getApplicationContext();
            String ip = (String) PreferencesUtils.getPreference(applicationContext, prefsName, hostKey, "");
            String port = (String) PreferencesUtils.getPreference(applicationContext, prefsName, portKey, "");
            String user = (String) PreferencesUtils.getPreference(applicationContext, prefsName, userKey, "");
            String pwd = (String) PreferencesUtils.getPreference(applicationContext, prefsName, pwdKey, "");
            String code = (String) PreferencesUtils.getPreference(applicationContext, prefsName, typeKey, "");

            ipEditText.setText(ip);
            portEditText.setText(port);
            userEditText.setText(user);
            pwdEditText.setText(pwd);

            // Both choices are cleared first, so any stored type other than "1" or "2", including
            // the empty type saved when none was picked, leaves neither selected.
            choiceImageView1.setSelected(false);
            choiceImageView2.setSelected(false);
            if ("1".equals(code)) {
                choiceImageView1.setSelected(true);
            } else if ("2".equals(code)) {
                choiceImageView2.setSelected(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isProxyRunning() {
        return 1 == proxyState;
    }

    /**
     * Shows the loading dialog, then asks the endpoint for the state on the thread pool; the
     * dialog stays open until handleMessage receives the resulting message.
     */
    private void queryProxyState() {
        AppLog.log(tag, "startQuery");
        alertDialog = DialogUtils.showLoadingDialog(this);
        RequestHelper.runInThreadPool(new Runnable() {

            @Override
            public void run() {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    //1.单独查询VPN运行的状态
                    params.put("cmd", "1");

                    String data = RequestHelper.httpGet(proxyUrl, params);

                    AppLog.log(tag, "data=" + data);

                    if (data != null) {
                        JSONObject json = new JSONObject(data);
                        // Only a code of "200" counts as success; any other code, or a missing
                        // one, sends msgQueryFail carrying the reply's msg text.
                        String code = JsonUtils.getString("code", json);

                        if ("200".equals(code)) {
                            JSONObject jsonData = JsonUtils.getJSONObject("data", json);
                            // A missing status falls back to 0, which shows the proxy as stopped.
                            proxyState = JsonUtils.optInt("status", jsonData, 0);
                            handler.sendEmptyMessage(msgQuerySuccess);
                        } else {
                            Message msg = handler.obtainMessage();
                            msg.what = msgQueryFail;
                            msg.obj = JsonUtils.getString("msg", json);
                            handler.sendMessage(msg);
                        }
                        // Returning here keeps the fallback below from sending a second message;
                        // only a null reply or an exception reaches it, and its message has no
                        // text, so the default failure string is shown.
                        return;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(msgQueryFail);
            }
        });
    }

    /**
     * Needs no extras, because the form is refilled from preferences.
     */
    public static void start(Activity act) {
        Intent intent = new Intent(act, NetPorxyAcivity.class);
        act.startActivity(intent);
    }

    /**
     * Saves the form before sending, so the values are kept even if the start request fails; type
     * is "1", "2" or "" as chosen in onClick.
     */
    private void startProxy(final String host, final String port, final String user, final String pwd, final String type) {
        ////2:创建VPN代理链接
        AppLog.log(tag, "startProxy");
        alertDialog = DialogUtils.showLoadingDialog(this);

        final Context applicationContext = getApplicationContext();
        RequestHelper.runInThreadPool(new Runnable() {

            @Override
            public void run() {
                try {
                    PreferencesUtils.putPreference(applicationContext, prefsName, hostKey, host);
                    PreferencesUtils.putPreference(applicationContext, prefsName, portKey, port);
                    PreferencesUtils.putPreference(applicationContext, prefsName, userKey, user);
                    PreferencesUtils.putPreference(applicationContext, prefsName, pwdKey, pwd);
                    PreferencesUtils.putPreference(applicationContext, prefsName, typeKey, type);


                    Map<String, String> params = new HashMap<String, String>();
                    params.put("cmd", "2");

                    params.put("type", type);
                    params.put("ip", host);
                    params.put("port", port);
                    params.put("usr", user);
                    params.put("pwd", pwd);

                    String data = RequestHelper.httpGet(proxyUrl, params);

                    AppLog.log(tag, "data=" + data);

                    if (data != null) {
                        JSONObject json = new JSONObject(data);
                        String code = JsonUtils.getString("code", json);

                        if ("200".equals(code)) {
                            // The state is set from the reply instead of being queried again, so
                            // the toggle offers stop after a successful start.
                            proxyState = 1;
                            handler.sendEmptyMessage(msgStartSuccess);
                        } else {
                            Message msg = handler.obtainMessage();
                            msg.what = msgStartFail;
                            msg.obj = JsonUtils.getString("msg", json);
                            handler.sendMessage(msg);
                        }
                        return;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(msgStartFail);
            }
        });


    }

    /**
     * Same flow as queryProxyState but with cmd "3"; on success proxyState becomes 0, so the next
     * toggle click starts the proxy again.
     */
    private void stopProxy() {
        AppLog.log(tag, "stopProxy");
        alertDialog = DialogUtils.showLoadingDialog(this);
        RequestHelper.runInThreadPool(new Runnable() {

            @Override
            public void run() {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("cmd", "3");

                    String data = RequestHelper.httpGet(proxyUrl, params);

                    AppLog.log(tag, "data=" + data);

                    if (data != null) {
                        JSONObject json = new JSONObject(data);
                        String code = JsonUtils.getString("code", json);

                        if ("200".equals(code)) {
                            proxyState = 0;
                            handler.sendEmptyMessage(msgStopSuccess);
                        } else {
                            Message msg = handler.obtainMessage();
                            msg.what = msgStopFail;
                            msg.obj = JsonUtils.getString("msg", json);
                            handler.sendMessage(msg);
                        }
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(msgStopFail);
            }
        });

    }


    /**
     * Shows the current state in stateText and offers the opposite action on the button: red with
     * the off label while running, blue with the run label otherwise.
     */
    private void updateToggleButton() {
        try {
            if (isProxyRunning()) {
                toggleButton.setVisibility(View.VISIBLE);
                stateText.setText(R.string.net_proxy_state_run);
                toggleButton.setBackgroundResource(R.drawable.common_button_bg_selector_red);
                toggleButton.setText(R.string.net_proxy_state_off);
            } else {
                toggleButton.setVisibility(View.VISIBLE);
                stateText.setText(R.string.net_proxy_state_off);
                toggleButton.setBackgroundResource(R.drawable.common_button_bg_selector_blue);
                toggleButton.setText(R.string.net_proxy_state_run);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns early if the activity is already destroyed, so a late reply does not touch its
     * dialog or views.
     */
    @Override
    public void handleMessage(Message msg) {
        try {
            if (AppUtils.isActivityDestroyed(this)) {
                return;
            }
            // Every result, success or failure, closes the loading dialog opened by the request
            // that produced it.
            DialogUtils.dismissDialog(alertDialog);
            Toast toast;
            switch (msg.what) {
                case msgQuerySuccess:
                    updateToggleButton();
                    break;
                case msgQueryFail:
                    // obj is a String only when the server replied with a code other than "200"
                    // and a msg text; otherwise the default query-failure string is shown.
                    if (msg.obj instanceof String) {

                        toast = Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT);
                    } else {
                        toast = Toast.makeText(getApplicationContext(), R.string.query_net_proxy_status_fail, Toast.LENGTH_SHORT);
                    }
                    toast.show();
                    break;
                case msgStopSuccess:
                    updateToggleButton();
                    break;
                case msgStartSuccess:
                    updateToggleButton();

                    break;
                case msgStopFail:
                    if (msg.obj instanceof String) {

                        toast = Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT);
                    } else {
                        toast = Toast.makeText(getApplicationContext(), R.string.operate_fail, Toast.LENGTH_SHORT);
                    }
                    toast.show();
                    break;
                case msgStartFail:
                    if (msg.obj instanceof String) {

                        toast = Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT);
                    } else {
                        toast = Toast.makeText(getApplicationContext(), R.string.operate_fail, Toast.LENGTH_SHORT);
                    }
                    toast.show();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.button:
                    // The same button starts or stops depending on the last known state, and
                    // updateToggleButton keeps its label in step with proxyState.
                    if (isProxyRunning()) {

                        stopProxy();

                    } else {
                        String host = ipEditText.getText().toString().trim();
                        String port = portEditText.getText().toString().trim();
                        String user = userEditText.getText().toString().trim();
                        String pwd = pwdEditText.getText().toString().trim();

                        // The type sent is "1" or "2" from the selected choice, or "" when neither
                        // is selected.
                        String code = "";
                        if (choiceImageView1.isSelected()) {
                            code = "1";
                        } else if (choiceImageView2.isSelected()) {
                            code = "2";
                        }

                        // Host and port are required, but user and password may be empty;
                        // returning here skips both saving and the request.
                        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(port)) {
                            Toast.makeText(getApplicationContext(), R.string.host_ip_or_port_must, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        startProxy(host, port, user, pwd, code);

                    }
                    break;
                // The two choices work as a radio pair that can also be cleared: tapping the
                // selected one unselects it, and tapping the other moves the selection.
                case R.id.choice1:
                    if (choiceImageView1.isSelected()) {
                        choiceImageView1.setSelected(false);
                    } else {
                        choiceImageView1.setSelected(true);
                        choiceImageView2.setSelected(false);
                    }


                    break;
                case R.id.choice2:
                    if (choiceImageView2.isSelected()) {
                        choiceImageView2.setSelected(false);
                    } else {
                        choiceImageView1.setSelected(false);
                        choiceImageView2.setSelected(true);
                    }

                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Views must be bound before queryProxyState, because its result reaches updateToggleButton,
     * which uses stateText and toggleButton.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_net_proxy);

        initViews();
        queryProxyState();
    }


}
