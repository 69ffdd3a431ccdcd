package com.pelvevik.autorunmarket.tool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.pelvevik.autorunmarket.config.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class AppUtils {
    private static final String TAG = "AppUtils";
    private static final int TIMEOUT = 15000;

    /**
     * true when the activity is gone or going, so a callback must not touch it any more.
     */
    public static boolean isActivityDestroyed(Activity activity) {
        // Callbacks that arrive after finish() also get true here, not only after onDestroy.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    public static int dpToPx(Context context, int dp) {
        // Adding 0.5 rounds to the nearest pixel, e.g. 20dp at density 2.625 is 52.5, which
        // becomes 53.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Requires a connected network, not one that is still connecting.
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Mobile and other network types give false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // Flags 0: this only tests whether the package exists.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void launchApp(Activity activity, String packageName) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        // Null when the package is not installed or has no launcher activity.
        if (intent == null) {
            AppLog.log(TAG, "no launch intent for " + packageName);
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * Hands the APK to the system installer.
     */
    public static void installApk(Context context, String apkPath) {
        ActionHelper.openFile(context, apkPath);
    }

    public static String generateFileName() {
        // 32 lower-case hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * @param seconds true for seconds since the epoch, false for milliseconds
     */
    public static String getTimestamp(boolean seconds) {
        long now = System.currentTimeMillis();
        // e.g. 1700000000123 ms gives "1700000000" in seconds mode.
        return String.valueOf(seconds ? now / 1000 : now);
    }

    /**
     * Joins the params as name=value pairs with "&", without a leading "?". Values are
     * URL-encoded with the given charset, or left as they are when it is null.
     */
    public static String buildQuery(Map<String, String> params, String charset) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // A null value is sent as an empty one ("name=").
                String value = entry.getValue() == null ? "" : entry.getValue();
                if (charset != null) {
                    // Only values are encoded; keys are appended as they are.
                    value = URLEncoder.encode(value, charset);
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(entry.getKey()).append('=').append(value);
            }
        } catch (Exception e) {
            // An unsupported charset is logged, and the pairs joined so far are returned.
            AppLog.logError(TAG, e);
        }
        return sb.toString();
    }

    /**
     * MD5 (lower-case hex) of the params sorted by name and joined as a query, then the separator,
     * then the key.
     */
    public static String sign(Map<String, String> params, String key, String separator) {
        // TreeMap orders the pairs by name so the signature does not depend on map order. Values
        // are signed unencoded.
        String text = buildQuery(new TreeMap<String, String>(params), null) + separator + key;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The & 0xff keeps negative bytes at two hex digits, giving 32 characters in all.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            AppLog.logError(TAG, e);
            // "" on failure, never null.
            return "";
        }
    }

    /**
     * GETs the url and returns the body, or null on a failure or a status other than 200.
     */
    public static String httpGet(String url) {
        return request(url, null);
    }

    /**
     * POSTs the params form-encoded and returns the body, or null as httpGet does.
     */
    public static String httpPost(String url, Map<String, String> params) {
        return request(url, buildQuery(params, "UTF-8"));
    }

    private static String request(String url, String postBody) {
        HttpURLConnection conn = null;
        try {
            // The escaped form is requested; the log lines show the url as passed in.
            conn = (HttpURLConnection) new URL(escapeUrl(url)).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (postBody != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(postBody.getBytes("UTF-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            // Any status other than 200, including other 2xx codes, gives null.
            if (code != HttpURLConnection.HTTP_OK) {
                AppLog.log(TAG, "request failed code=" + code + " url=" + url);
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, len);
            }
            in.close();
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return bytes.toString("UTF-8");
        } catch (Exception e) {
            AppLog.logError(TAG, e);
            return null;
        } finally {
            if (conn != null) {
                // Runs on every path, including the early return on a bad status.
                conn.disconnect();
            }
        }
    }

    /**
     * Percent-encodes the characters a URL may not hold (the detail request sends its id as
     * ["id"]), as Android's own HTTP stack does; escapes already in the url stay as they are.
     */
    private static String escapeUrl(String url) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Works on UTF-8 bytes, so a non-ASCII character becomes several escapes, e.g. 'é' gives
        // "%C3%A9". ["id"] becomes %5B%22id%22%5D. '%' passes through, so existing escapes are
        // kept.
        for (byte b : url.getBytes("UTF-8")) {
            char c = (char) (b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "-._~!$&'()*+,;=:@/?#%".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append(String.format("%%%02X", b & 0xff));
            }
        }
        return sb.toString();
    }

    /**
     * Hands the body on as the server sent it.
     */
    public static String decodeResponse(String response) {
        return response;
    }
}
