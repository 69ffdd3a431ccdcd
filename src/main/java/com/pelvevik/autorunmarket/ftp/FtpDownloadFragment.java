/*
 * Fetches FTP credentials from the app's HTTP API, logs into that FTP server on a background
 * thread, lists the remote files and downloads the unsynced ones into a fixed local folder. Worker
 * threads never touch views: they post numbered messages to the handler, and handleMessage applies
 * them on the main thread with toasts, adapter refreshes and load-animation states. Normal flow is
 * onCreateView, then fetchFtpInfo, then MSG_INFO_READY, then loadFileList, then MSG_LIST_LOADED;
 * the host activity triggers downloadAll, which runs startFtpDownload and ends with
 * MSG_SYNC_COMPLETE. The credential fields, ftpClient, the two file lists and the loading flag are
 * shared between the main thread and these workers.
 */
package com.pelvevik.autorunmarket.ftp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.autorunmarket.config.RequestHelper;
import com.pelvevik.autorunmarket.tool.AppUtils;
import com.pelvevik.autorunmarket.tool.JsonUtils;
import com.pelvevik.autorunmarket.view.CommonLoadAnimView;
import com.pelvevik.market.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import app.handler.MessageTarget;
import app.handler.WeakHandler;

/**
 * Implements MessageTarget so the WeakHandler can dispatch every posted message to handleMessage
 * below.
 */
public class FtpDownloadFragment extends Fragment implements MessageTarget {
    public Activity hostActivity;
    public View rootView;
    private CommonLoadAnimView loadAnimView;
    private TextView tipsView;
    private ListView listView;
    private FtpFileAdapter fileAdapter;
    private FtpClient ftpClient;
    /**
     * All four stay null until fetchFtpInfo gets a "200" response; refreshList and the retry
     * listener test ftpServer to choose between re-requesting credentials and just re-listing.
     */
    private String ftpServer, ftpUser, ftpPassword, ftpPath;

    private final String TAG = FtpDownloadFragment.class.getSimpleName();
    /**
     * Message codes exchanged between the worker threads and handleMessage; each value from 1 to
     * 10 is used once.
     */
    private final int MSG_INFO_READY = 1;
    private final int MSG_REQUEST_FAILED = 2;
    private final int MSG_LIST_LOADED = 3;
    private final int MSG_LOGIN_FAILED = 4;
    private final int MSG_ADAPTER_REFRESH = 5;
    private final int MSG_SYNC_START = 6;
    private final int MSG_ITEM_DONE = 7;
    private final int MSG_ITEM_FAILED = 8;
    private final int MSG_SYNC_FAILED = 9;
    private final int MSG_SYNC_COMPLETE = 10;

    /**
     * fileList is the list the adapter was built on, replaced wholesale only in MSG_LIST_LOADED;
     * fetchedFiles is filled by the list thread and copied across there.
     */
    private List<FtpFileInfo> fileList = new ArrayList<FtpFileInfo>();
    private List<FtpFileInfo> fetchedFiles = new ArrayList<FtpFileInfo>();
    /**
     * Guards against overlapping list loads: set on the main thread before the list thread starts,
     * cleared in that thread's finally block.
     */
    private boolean loading = false;
    private Handler handler = new WeakHandler(this);

    @Override
    public void handleMessage(Message msg) {
        try {
            // Drops every message once the host activity is destroyed, so late worker results do
            // not toast or touch views after teardown.
            if (AppUtils.isActivityDestroyed(hostActivity)) {
                return;
            }
            // Runs for every message, so the load animation is hidden on per-item and sync-start
            // messages too, not only on final results.
            hideLoading();
            String errMsg;
            switch (msg.what) {
                // obj is an optional server-supplied text; when absent, the generic load_data_fail
                // string is shown instead.
                case MSG_REQUEST_FAILED:
                    errMsg = null;
                    if (msg.obj != null) {
                        errMsg = (String) msg.obj;
                    }
                    if (errMsg != null) {
                        Toast.makeText(hostActivity.getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(hostActivity.getApplicationContext(), R.string.load_data_fail, Toast.LENGTH_SHORT).show();
                    }
                    loadAnimView.showLoadFail();
                    break;
                // Credentials are now set, so the list is loaded with the loading animation shown.
                case MSG_INFO_READY: {
                    loadFileList(true);
                    break;
                }

                // Copies the worker's result into the adapter's own list on the main thread, then
                // shows the empty state when nothing was listed.
                case MSG_LIST_LOADED:
                    try {
                        if (fileList != null) {
                            fileList.clear();
                            fileList.addAll(fetchedFiles);
                        }
                        if (fileAdapter != null) {
                            fileAdapter.notifyDataSetChanged();
                        }
                        if (fileList.size() <= 0) {
                            loadAnimView.showDataEmpty();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // obj is set only when login() returned false; exceptions from the list thread
                // send this code with no obj, giving the generic text.
                case MSG_LOGIN_FAILED:
                    errMsg = null;
                    if (msg.obj != null) {
                        errMsg = (String) msg.obj;
                    }
                    if (errMsg != null) {
                        Toast.makeText(hostActivity.getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(hostActivity.getApplicationContext(), R.string.load_data_fail, Toast.LENGTH_SHORT).show();
                    }
                    loadAnimView.showLoadFail();
                    break;
                case MSG_SYNC_START: {
                    Toast.makeText(hostActivity.getApplicationContext(), R.string.start_synchronous, Toast.LENGTH_SHORT).show();
                    break;
                }
                case MSG_SYNC_FAILED:
                    errMsg = null;
                    if (msg.obj != null) {
                        errMsg = (String) msg.obj;
                    }
                    if (errMsg != null) {
                        Toast.makeText(hostActivity.getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(hostActivity.getApplicationContext(), R.string.synchronous_fail, Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Refreshes the adapter so rows show the synced flag the download thread just set
                // on the shared FtpFileInfo objects.
                case MSG_ITEM_DONE: {
                    if (msg.obj != null) {
                        Toast.makeText(hostActivity.getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                    }
                    fileAdapter.notifyDataSetChanged();
                    break;
                }

                // A failed item only toasts; its row is left as it was.
                case MSG_ITEM_FAILED: {
                    if (msg.obj != null) {
                        Toast.makeText(hostActivity.getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case MSG_ADAPTER_REFRESH:
                    if (fileAdapter != null) {
                        fileAdapter.notifyDataSetChanged();
                    }
                    break;

                case MSG_SYNC_COMPLETE:
                    hideLoading();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_ftp_download_file_layout, container, false);
        initViews();
        fetchFtpInfo();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disconnects on a separate thread so the client's network shutdown stays off the main
        // thread.
        if (ftpClient != null) {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    ftpClient.disconnect();
                    ftpClient = null;
                }
            })).start();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        AppLog.debug(TAG, "onHiddenChanged hidden=" + hidden);
        if (!hidden) {
            AppLog.debug(TAG, "need refresh list");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Needs a client, which exists only after a first list load, and at least one listed entry;
     * otherwise it toasts or logs and does nothing.
     */
    protected void downloadAll() {
        AppLog.debug(TAG, "clickDownload");
        if (this.ftpClient != null) {
            if (fileList != null && fileList.size() > 0) {
                startFtpDownload();
            } else {
                Toast.makeText(hostActivity, R.string.no_find_ftp_file, Toast.LENGTH_SHORT).show();
            }
        } else {
            AppLog.debug(TAG, "还未连接");
        }
    }

    /**
     * Ignored while a load is running or before initViews set the load view; without credentials
     * it repeats the API request instead of listing.
     */
    protected void refreshList() {
        AppLog.debug(TAG, "startFresh");
        if (loadAnimView != null && !loading) {
            if (ftpServer != null) {
                loadFileList(true);
            } else {
                fetchFtpInfo();
            }
        } else {
            AppLog.debug(TAG, "another loading");
        }
    }

    /**
     * Lists the remote path on a new thread, marking each entry synced if download records say so;
     * results come back as MSG_LIST_LOADED or MSG_LOGIN_FAILED.
     */
    private void loadFileList(boolean showLoading) {
        if (loading) {
            AppLog.debug(TAG, "another loading");
            return;
        }
        if (showLoading) {
            showLoading();
        }
        // Taken on the main thread before the worker starts; the worker uses it for record
        // lookups.
        final Context context = getActivity();
        // Set before the thread starts, so a second call in the same main-thread turn returns at
        // the check above.
        loading = true;

        Thread ftpListThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    fetchedFiles.clear();
                    // The first load creates the client from the fetched credentials; later loads
                    // disconnect the existing session and log in again on the same client.
                    if (ftpClient == null) {
                        ftpClient = new FtpClient(ftpServer, FTP_PORT, ftpUser, ftpPassword);
                    } else {
                        ftpClient.disconnect();
                    }
                    boolean login = ftpClient.login();
                    if (!login) {
                        Message handlerMsg = handler.obtainMessage(MSG_LOGIN_FAILED);
                        handlerMsg.obj = "ftp 登录失败";
                        handlerMsg.sendToTarget();
                        return;
                    }
                    List<FtpFileInfo> files = ftpClient.listFiles(ftpPath, true);
                    AppLog.debug(TAG, "ftp file size:" + files.size());
                    // Past download records are read once; each entry's synced flag is derived
                    // from them and the sync folder, which lets startFtpDownload skip finished
                    // entries.
                    List<String> fileNames = FtpDownloadRecordTool.getAllRecords(context);
                    for (int i = 0; i < files.size(); i++) {
                        FtpFileInfo info = files.get(i);
                        AppLog.debug(TAG, "ftp file:" + info.name + "," + info.path);
                        info.synced = info.verifyRecord(context, fileNames, getSyncDirectory());
                    }
                    fetchedFiles.addAll(files);
                    handler.sendEmptyMessage(MSG_LIST_LOADED);
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.error(TAG, e);
                    // Any exception, including a failed listing, is reported as a login failure
                    // with no text, giving the generic toast.
                    handler.sendEmptyMessage(MSG_LOGIN_FAILED);
                } finally {
                    // Clears the guard on every exit path, including the early return after a
                    // failed login.
                    loading = false;
                }
            }
        });

        ftpListThread.start();
    }

    /**
     * Standard FTP control port, used when the client is first created.
     */
    final private int FTP_PORT = 21;

    /**
     * Requests FTP credentials from the API on the shared thread pool; success stores them and
     * posts MSG_INFO_READY, every other outcome posts MSG_REQUEST_FAILED.
     */
    private void fetchFtpInfo() {
        showLoading();
        RequestHelper.runInThreadPool(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> jsonParams = new HashMap<String, String>();
                    // Timestamp, action, user id and device token are signed before _sign is
                    // added, so the signature covers those four entries only.
                    jsonParams.put("_ts", String.valueOf(System.currentTimeMillis()));
                    jsonParams.put("act", "sync_ftp");
                    jsonParams.put("tid", AppConfig.userId);
                    jsonParams.put("sid", AppConfig.deviceToken);
                    String sign = AppUtils.sign(jsonParams, "YOUR_SIGN_SECRET", "#");
                    jsonParams.put("_sign", sign);

                    String response = RequestHelper.httpGet(AppConfig.apiBaseUrl, jsonParams);
                    AppLog.debug(TAG, "request ftp data:" + response);
                    if (response != null) {
                        JSONObject json = new JSONObject(response);
                        String code = JsonUtils.getString("code", json);
                        // Only code "200" is accepted; any other code forwards the server's "msg"
                        // text to the failure toast.
                        if ("200".equals(code)) {
                            JSONObject data = JsonUtils.getJSONObject("data", json);
                            ftpServer = JsonUtils.getString("server", data);
                            ftpUser = JsonUtils.getString("user", data);
                            ftpPassword = JsonUtils.getString("pwd", data);
                            ftpPath = JsonUtils.getString("path", data);
                            handler.sendEmptyMessage(MSG_INFO_READY);
                            // Returning here skips the generic failure message sent at the end.
                            return;
                        } else {
                            Message handlerMsg = handler.obtainMessage();
                            handlerMsg.what = MSG_REQUEST_FAILED;
                            handlerMsg.obj = JsonUtils.getString("msg", json);
                            handler.sendMessage(handlerMsg);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached when the response is null or parsing throws: a failure with no text, so
                // the default string is used.
                handler.sendEmptyMessage(MSG_REQUEST_FAILED);
            }
        });
    }

    /**
     * Downloads every unsynced entry in the current list on a new thread; folders download their
     * direct children and report once, plain files report individually.
     */
    private void startFtpDownload() {
        final Context context = getActivity();
        AppLog.debug(TAG, "startFtpDownload");
        showLoading();
        Thread downTh = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.sendEmptyMessage(MSG_SYNC_START);
                    // Snapshot copy so the loop does not iterate the same list object that a list
                    // reload replaces on the main thread.
                    List<FtpFileInfo> fileDownloadList = new ArrayList<FtpFileInfo>();
                    fileDownloadList.addAll(fileList);
                    String syncDirectory = getSyncDirectory();
                    File directory = new File(syncDirectory);
                    if (!directory.exists() || directory.isFile()) {
                        directory.mkdirs();
                    }
                    AppLog.debug(TAG, "ftp save:" + directory.getAbsolutePath());
                    for (FtpFileInfo info : fileDownloadList) {
                        // Entries marked synced at listing time or by an earlier run are skipped.
                        if (info.synced) {
                            continue;
                        }
                        if (info.directory) {    // 是目录
                            // The folder path is built from the remote name, so it is checked
                            // first: a name such as "../x" canonicalises to /sdcard/x, which lacks
                            // the /sdcard/syncfile/ prefix and is reported as failed.
                            File localFolder = new File(syncDirectory + info.name);
                            if (!isInsideSyncDirectory(localFolder)) {
                                Message failMsg = handler.obtainMessage(MSG_ITEM_FAILED);
                                failMsg.obj = info.name + "同步失败";
                                failMsg.sendToTarget();
                                continue;
                            }
                            localFolder.mkdirs();
                            List<FtpFileInfo> children = info.children;
                            // Starts true, so a folder with no children, or whose children are all
                            // already synced, is recorded as finished.
                            boolean subSynced = true;
                            if (children != null && children.size() > 0) {
                                for (FtpFileInfo subFile : info.children) {
                                    if (!subFile.synced) {
                                        // Passes singleFile false so children raise no individual
                                        // toasts; the folder gets one summary message below.
                                        boolean subResult = downloadFile(context, subFile, syncDirectory + info.name + "/",
                                                ftpPath + "/" + info.name + "/", false);
                                        if (!subResult) {
                                            subSynced = false;
                                        }
                                    }
                                }
                            }
                            info.synced = subSynced;
                            Message handlerMsg;
                            if (info.synced) {
                                // The folder's own record is written only when every child it
                                // tried downloaded successfully.
                                FtpDownloadRecordTool.markFinished(context, info.getPath());
                                handlerMsg = handler.obtainMessage(MSG_ITEM_DONE);
                                handlerMsg.obj = info.name + "同步完成";
                            } else {
                                handlerMsg = handler.obtainMessage(MSG_ITEM_FAILED);
                                handlerMsg.obj = info.name + "同步失败";
                            }
                            handlerMsg.sendToTarget();
                        } else {
                            // A top-level file reports its own success or failure through
                            // downloadFile.
                            downloadFile(context, info, syncDirectory + "/", ftpPath + "/", true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.error(TAG, e);
                    // An exception stops the remaining entries; MSG_SYNC_FAILED is followed by
                    // MSG_SYNC_COMPLETE below.
                    handler.sendEmptyMessage(MSG_SYNC_FAILED);
                }
                // Sent after the loop finishes or fails, so the main thread always hides the
                // loading animation at the end.
                handler.sendEmptyMessage(MSG_SYNC_COMPLETE);
            }
        });
        downTh.start();
    }

    /**
     * Stores and returns the result in file.synced; a target that resolves outside the sync folder
     * fails without calling the client, and success is recorded via markFinished; singleFile
     * decides whether a per-file toast is posted.
     */
    private boolean downloadFile(Context context, FtpFileInfo file, String localDir, String remoteDir, boolean singleFile) {
        if (isInsideSyncDirectory(new File(localDir, file.name))) {
            file.synced = ftpClient.download(file.name, localDir, remoteDir);
        } else {
            file.synced = false;
        }
        if (file.synced) {
            FtpDownloadRecordTool.markFinished(context, file.getPath());
            if (singleFile) {
                Message handlerMsg = handler.obtainMessage(MSG_ITEM_DONE);
                handlerMsg.obj = file.name + "同步完成";
                handlerMsg.sendToTarget();
            }
        } else {
            if (singleFile) {
                Message handlerMsg = handler.obtainMessage(MSG_ITEM_FAILED);
                handlerMsg.obj = file.name + "同步失败";
                handlerMsg.sendToTarget();
            }
        }
        return file.synced;
    }

    private void showLoading() {
        if (loadAnimView != null) {
            loadAnimView.showLoading();
        }
    }

    private void hideLoading() {
        if (loadAnimView != null) {
            loadAnimView.hideLoading();
        }
    }

    /**
     * Fixed folder with a trailing slash; callers append entry names to it directly, which relies
     * on that separator.
     */
    protected static String getSyncDirectory() {
        return "/sdcard/syncfile/";
    }

    /**
     * Both paths are canonicalised, so ".." segments and duplicate separators are resolved before
     * comparing.
     */
    private static boolean isInsideSyncDirectory(File target) {
        try {
            // Appending the separator means /sdcard/syncfile2/a does not match the prefix, and the
            // sync folder itself does not count as inside it.
            String base = new File(getSyncDirectory()).getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be canonicalised is treated as outside, so the download is
            // refused.
            return false;
        }
    }

    /**
     * The adapter wraps fileList itself, so changing that list and calling notifyDataSetChanged is
     * enough to update the rows; view lookup failures are caught and printed.
     */
    private void initViews() {
        try {
            loadAnimView = rootView.findViewById(R.id.common_loadview);
            // Retry re-requests credentials if they never arrived, otherwise it only reloads the
            // list.
            loadAnimView.inflateWithRetry(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ftpServer != null) {
                        loadFileList(true);
                    } else {
                        fetchFtpInfo();
                    }
                }
            });

            tipsView = rootView.findViewById(R.id.tips);
            // Shows the localised label followed by the local sync path.
            tipsView.setText(getResources().getText(R.string.ftp_file_path) + getSyncDirectory());

            listView = rootView.findViewById(R.id.listView);
            Context appContext = hostActivity.getApplicationContext();
            fileAdapter = new FtpFileAdapter(appContext, fileList);
            listView.setAdapter(fileAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
