package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.autorunmarket.config.RequestHelper;
import com.pelvevik.autorunmarket.tool.JsonUtils;
import com.pelvevik.market.R;

import app.handler.MessageTarget;
import app.handler.WeakHandler;
import app.model.AppInfo;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Uploads the chosen app or file to the server with the device id (multipart POST to
 * the server's /upload, parts "device_id" and "file"), shows the progress and the result, and
 * returns RESULT_UPLOADED to the select screen when the server took the file.
 */
public class FileUploadingActivity extends Activity implements MessageTarget {
    private static final String TAG = FileUploadingActivity.class.getSimpleName();
    private static final String DEVICE_ID_KEY = "device_id";
    private static final String PATH_KEY = "path";
    private static final String NAME_KEY = "name";
    /**
     * Request code for startActivityForResult. RESULT_UPLOADED is a result code, which is a
     * separate value space, so both being 101 does not clash.
     */
    public static final int REQUEST_UPLOAD = 101;
    public static final int RESULT_UPLOADED = 101;
    private static final int MSG_PROGRESS = 1;
    private static final int MSG_SUCCESS = 2;
    private static final int MSG_FAILED = 3;
    /**
     * Fixed for the life of the process and used alike in the Content-Type header, the head and
     * the tail. The time suffix makes it unlikely to occur inside the file bytes.
     */
    private static final String BOUNDARY = "----AutorunUpload" + System.currentTimeMillis();

    private Handler handler = new WeakHandler(this);
    private TextView nameView;
    private ProgressBar progressBar;
    private TextView progressView;
    private String deviceId;
    private String path;
    private String fileName;
    /**
     * Volatile because onDestroy sets it on the main thread while the upload thread reads it.
     */
    private volatile boolean cancelled = false;

    /**
     * Starts the upload of file for deviceId; the result comes back to activity under
     * REQUEST_UPLOAD. An app is sent as its APK, named after its label.
     */
    public static void start(Activity activity, AppInfo file, String deviceId) {
        try {
            String name;
            // A plain file keeps its own name. An app is named label + ".apk", or package name +
            // ".apk" when the label is empty, e.g. "com.example.game.apk".
            if (file.isFile) {
                name = new File(file.path).getName();
            } else {
                name = (TextUtils.isEmpty(file.name) ? file.packageName : file.name) + ".apk";
            }
            Intent intent = new Intent(activity, FileUploadingActivity.class);
            intent.putExtra(DEVICE_ID_KEY, deviceId);
            intent.putExtra(PATH_KEY, file.path);
            intent.putExtra(NAME_KEY, name);
            activity.startActivityForResult(intent, REQUEST_UPLOAD);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports value for deviceId to the server on a worker thread (GET /upload with device_id
     * and value); the answer is only logged.
     */
    public static void reportUploadResult(final String deviceId, final String value) {
        RequestHelper.runInThreadPool(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    // Null values are sent as empty strings, and both are URL-encoded as UTF-8.
                    String url = uploadUrl() + "?device_id=" + URLEncoder.encode(deviceId == null ? "" : deviceId, "UTF-8")
                            + "&value=" + URLEncoder.encode(value == null ? "" : value, "UTF-8");
                    AppLog.log(TAG, "reportUploadResult url=" + url);
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    // getResponseCode sends the request. The status is not acted on; the code and
                    // body are only logged.
                    AppLog.log(TAG, "reportUploadResult code=" + conn.getResponseCode() + " data=" + readBody(conn));
                } catch (Exception e) {
                    AppLog.error(TAG, e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_uploading);
        Intent intent = getIntent();
        deviceId = intent.getStringExtra(DEVICE_ID_KEY);
        path = intent.getStringExtra(PATH_KEY);
        fileName = intent.getStringExtra(NAME_KEY);

        ((TextView) findViewById(R.id.head_title)).setText(R.string.upload_file);
        findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        nameView = findViewById(R.id.nameView);
        progressBar = findViewById(R.id.progressBar);
        progressView = findViewById(R.id.progressView);
        nameView.setText(fileName);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressView.setText(getString(R.string.upload_file_progress, 0));
        // Every onCreate starts its own upload thread.
        startUpload();
    }

    @Override
    protected void onDestroy() {
        // The upload loop checks this before writing each chunk and aborts with an IOException,
        // which ends as MSG_FAILED.
        cancelled = true;
        super.onDestroy();
    }

    private void startUpload() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Failure is the default result. Every path that does not return after MSG_SUCCESS
                // falls through to sendToTarget below, and obj is set only when the server
                // answered with a "msg".
                Message msg = handler.obtainMessage(MSG_FAILED);
                HttpURLConnection conn = null;
                try {
                    String response = null;
                    File file = new File(path);
                    // Encoded to bytes up front, since the fixed length counts bytes, not
                    // characters. Quotes in the name become "_" so the filename value stays
                    // closed.
                    byte[] head = ("--" + BOUNDARY + "\r\n"
                            + "Content-Disposition: form-data; name=\"device_id\"\r\n\r\n"
                            + (deviceId == null ? "" : deviceId) + "\r\n"
                            + "--" + BOUNDARY + "\r\n"
                            + "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName.replace("\"", "_") + "\"\r\n"
                            + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8");
                    // The CRLF ends the file data, and the closing boundary carries the extra
                    // "--".
                    byte[] tail = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");
                    long total = file.length();
                    AppLog.log(TAG, "upload " + path + " as " + fileName + " to " + uploadUrl());
                    conn = (HttpURLConnection) new URL(uploadUrl()).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(60000);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                    // The body is streamed without being buffered, so this length must match what
                    // is written exactly. For example, a 200-byte head, a 1,000,000-byte file and
                    // a 40-byte tail give 1,000,240. A file that changes size meanwhile makes the
                    // request fail.
                    conn.setFixedLengthStreamingMode(head.length + total + tail.length);
                    OutputStream out = conn.getOutputStream();
                    InputStream in = new FileInputStream(file);
                    try {
                        out.write(head);
                        byte[] buffer = new byte[16 * 1024];
                        long sent = 0;
                        int percent = 0;
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            if (cancelled) {
                                throw new IOException("upload cancelled");
                            }
                            out.write(buffer, 0, len);
                            sent += len;
                            // Whole percent of the file bytes sent, e.g. 500,000 of 1,000,000
                            // gives 50. A message goes out only when the value changes, so there
                            // are at most about 100. The zero check keeps an empty file from
                            // dividing by zero.
                            int now = total > 0 ? (int) (sent * 100 / total) : 100;
                            if (now != percent) {
                                percent = now;
                                handler.obtainMessage(MSG_PROGRESS, percent, 0).sendToTarget();
                            }
                        }
                        out.write(tail);
                    } finally {
                        // Both streams are closed even when the copy throws, including on cancel.
                        in.close();
                        out.close();
                    }
                    int code = conn.getResponseCode();
                    response = readBody(conn);
                    AppLog.log(TAG, "upload code=" + code + " data=" + response);
                    // Success needs both HTTP 200 and a JSON "code" of "200". A body that is not
                    // JSON throws and ends as a plain failure.
                    if (code == HttpURLConnection.HTTP_OK && response != null) {
                        JSONObject json = new JSONObject(response);
                        if ("200".equals(JsonUtils.getString("code", json))) {
                            handler.sendEmptyMessage(MSG_SUCCESS);
                            return;
                        }
                        msg.obj = JsonUtils.optString("msg", json, null);
                    }
                } catch (Exception e) {
                    AppLog.error(TAG, e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                msg.sendToTarget();
            }
        }).start();
    }

    private static String uploadUrl() {
        return AppConfig.serverBase + "/upload";
    }

    private static String readBody(HttpURLConnection conn) throws IOException {
        // Codes of 400 and above are read from the error stream, which can be null; then null is
        // returned.
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, len);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages that arrive after finish() are dropped.
        if (isFinishing()) {
            return;
        }
        switch (msg.what) {
            case MSG_PROGRESS:
                progressBar.setProgress(msg.arg1);
                progressView.setText(getString(R.string.upload_file_progress, msg.arg1));
                break;
            case MSG_SUCCESS:
                progressBar.setProgress(100);
                progressView.setText(R.string.upload_file_succ);
                Toast.makeText(getApplicationContext(), R.string.upload_file_succ, Toast.LENGTH_SHORT).show();
                // Only a successful upload sets a result. Leaving with back gives the caller
                // RESULT_CANCELED.
                setResult(RESULT_UPLOADED);
                finish();
                break;
            case MSG_FAILED:
                String failedMsg = (String) msg.obj;
                // Shows the server's "msg" when there is one, else the generic failure text. The
                // screen stays open.
                progressView.setText(TextUtils.isEmpty(failedMsg) ? getString(R.string.upload_file_fail) : failedMsg);
                break;
        }
    }
}
