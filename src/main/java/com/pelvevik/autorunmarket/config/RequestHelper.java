/*
 * Thin wrappers that send GET and POST requests through AppUtils, log the URL and return the
 * decoded response. A helper runs a task on the app's shared executor, or on a new thread when
 * that executor is unavailable.
 */
package com.pelvevik.autorunmarket.config;

import com.pelvevik.autorunmarket.BaseApplication;
import com.pelvevik.autorunmarket.tool.AppUtils;

import java.util.Map;
import java.util.concurrent.ExecutorService;

public class RequestHelper {
    private static final String LOG_TAG = RequestHelper.class.getSimpleName();

    public static String httpGet(String url, Map<String, String> params) {
        // The query string is appended directly to url, so url must end where the query begins.
        String request = url + AppUtils.buildQuery(params, null);
        AppLog.log(LOG_TAG, "request get url=" + request);
        return AppUtils.decodeResponse(AppUtils.httpGet(request));
    }

    public static String httpPost(String url, Map<String, String> params) {
        AppLog.log(LOG_TAG, "request post url=" + url);
        // Only the URL is logged, not the parameters.
        return AppUtils.decodeResponse(AppUtils.httpPost(url, params));
    }

    public static String httpPostSimple(String url, Map<String, String> params) {
        // Behaves exactly like httpPost.
        return httpPost(url, params);
    }

    public static void runInThreadPool(Runnable runnable) {
        runOnExecutor(BaseApplication.getExecutorService(), runnable);
    }

    public static void runOnExecutor(ExecutorService service, Runnable runnable) {
        // A null or shut-down executor falls back to a new thread, so the task still runs.
        if (service == null || service.isShutdown()) {
            AppLog.log(LOG_TAG, "run in new thread");
            new Thread(runnable).start();
            return;
        }
        AppLog.log(LOG_TAG, "run in threadpool");
        // The Future from submit is discarded, so an exception thrown by the task is held in it
        // and never reported here.
        service.submit(runnable);
    }
}
