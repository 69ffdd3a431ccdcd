/*
 * Shows the user's upload records from a signed server query in a list, and lets the user start a
 * transfer for a record or delete it. loadRecords, deleteRecord and updateAllDownloadState each do
 * their network or lookup work on a new thread and report back by sending a message through
 * handler to handleMessage. handleMessage copies loadedRecords into records, refreshes the adapter
 * and switches the load animation. Every resume starts a load, and each finished delete, whether
 * it worked or not, starts another one. The proxy server and port from the last successful load
 * are handed to the download manager when createUploadTask registers a transfer.
 */
package com.pelvevik.autorunmarket.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.download.manager.DownloadTask;
import com.pelvevik.autorunmarket.adapter.AppListAdapter;
import com.pelvevik.autorunmarket.adapter.AppListAdapter2;
import com.pelvevik.autorunmarket.bean.UploadTask;
import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.autorunmarket.tool.AppUtils;
import com.pelvevik.autorunmarket.tool.DialogUtils;
import com.pelvevik.autorunmarket.tool.JsonUtils;
import com.pelvevik.autorunmarket.view.CommonLoadAnimView;
import com.pelvevik.market.R;

import app.handler.MessageTarget;
import app.handler.WeakHandler;
import event.DownloadAddedEvent;

import handler.ItemClickListener;
import handler.MessageCallback;
import handler.OnItemLongClickListener;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

//上传文件记录列表
public class UploadFileRecordListFragment extends Fragment implements MessageCallback, MessageTarget {
    private final String TAG = UploadFileRecordListFragment.class.getSimpleName();
    /**
     * Set in onAttach and used as the context for toasts, dialogs and config lookups, including
     * from worker threads.
     */
    public Activity activity;
    public View rootView;
    private CommonLoadAnimView loadAnimView;
    private ListView listView;
    private AppListAdapter2 adapter;
    /**
     * The list the adapter displays; only handleMessage changes it, by clearing it and refilling
     * it from loadedRecords.
     */
    private List<UploadTask> records = new ArrayList<UploadTask>();
    /**
     * Staging list that the load worker fills; it reaches the screen only when msgDataLoaded is
     * handled.
     */
    private List<UploadTask> loadedRecords = new ArrayList<UploadTask>();
    /**
     * Set before a load worker starts and cleared in its finally block, so overlapping loadRecords
     * calls are dropped.
     */
    private boolean loading = false;
    /**
     * These codes select the branch in handleMessage and must stay distinct from one another.
     */
    private final int msgLoadFailed = 1;
    private final int msgDataLoaded = 2;
    private final int msgRefresh = 3;
    private final int msgDeleteSuccess = 4;
    private final int msgDeleteFailed = 5;
    /**
     * Built with this fragment as its target; the messages the worker threads send come back
     * through handleMessage.
     */
    private Handler handler = new WeakHandler(this);
    /**
     * Shown while a delete request runs and dismissed and nulled on both the success and the
     * failure message.
     */
    private AlertDialog progressDialog = null;
    private boolean updatingStates = false;
    /**
     * Both stay null until a successful load returns a proxy object, and null is passed on as is
     * to addTaskWithProxy.
     */
    private String proxyHost = null;
    private String proxyPort = null;

    //下载
    private void createUploadTask(UploadTask task, String appName) {
        // Reuses an existing transfer found by savePath (the record's sha1) and creates a new
        // upload-type task only when none exists; exactly one of three toasts reports the outcome.
        try {
            AppLog.debug(TAG, "createUploadDownloadTask");
            //启动下载
            DownloadTask downTask = null;
            downTask = AppConfig.getDownloadManager().getTaskByIcon(task.savePath);
            Toast toast = null;
            if (downTask == null) {
                AppLog.debug(TAG, "addDownloadTask downUrl=" + task.packageName);
                // Record fields are passed in the order filePath, key from UploadTask.keyFor,
                // savePath, packageName (the server's cos_url), fileKey (filelen), followed by the
                // display name and the proxy pair.
                downTask = AppConfig.getDownloadManager().addTaskWithProxy(task.filePath, UploadTask.keyFor(task), task.savePath, task.packageName, task.fileKey, DownloadTask.TaskType.UPLOAD_TYPE, appName, proxyHost, proxyPort);
                if (downTask != null) {
                    // Listeners are told about the new task only when addTaskWithProxy returns
                    // non-null.
                    EventBus.getDefault().post(new DownloadAddedEvent());
                    downTask.scheduleUpdateNow();
                    toast = Toast.makeText(activity, R.string.start_download, Toast.LENGTH_SHORT);
                } else {
                    AppLog.debug(TAG, "createUploadDownloadTask fail");
                    toast = Toast.makeText(activity, R.string.add_download_task_fail, Toast.LENGTH_SHORT);
                }
            } else {
                toast = Toast.makeText(activity, R.string.already_exists_same_download_task, Toast.LENGTH_SHORT);
            }
            // Every branch above assigns toast, so it is never null here.
            toast.show();
            // If the add failed this stores null, so the next click on the row calls
            // createUploadTask again instead of handleDownloadClick.
            task.downloadTask = downTask;
        } catch (Exception ex) {
            ex.printStackTrace();
            AppLog.error(TAG, ex);
        }
    }

    //删除上传记录
    private void deleteRecord(final UploadTask task) {
        // The network check comes before any dialog, so an offline tap shows only the toast.
        if (!AppUtils.isNetworkAvailable(activity.getApplicationContext())) {
            Toast.makeText(activity.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        // Any earlier loading dialog is dismissed first, so that only one is tracked in
        // progressDialog.
        DialogUtils.dismissDialog(progressDialog);
        progressDialog = DialogUtils.showLoadingDialog(activity, R.string.please_wait);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The message is obtained up front so the failure path can carry the server's
                // error text in obj.
                Message msg = handler.obtainMessage();
                try {
                    Map<String, String> parameters = new HashMap<>();
                    parameters.put("taskid", task.id);
                    parameters.put("pid", AppConfig.PID);
                    parameters.put("_ts", String.valueOf(System.currentTimeMillis()));
                    String query = AppUtils.buildQuery(parameters, null);
                    // The signature covers the same parameter map that built the query, including
                    // the _ts timestamp.
                    String url = AppConfig.REMOVE_UPLOAD_RECORD_URL + query + "&_sign=" + AppUtils.sign(parameters, "SIGN_KEY_PLACEHOLDER", "#");
                    if (AppConfig.isDebug()) {
                        AppLog.debug(TAG, "remove upload record url=" + url);
                    }
                    String response = AppUtils.decodeResponse(AppUtils.httpGet(url));
                    AppLog.debug(TAG, "remove upload record data=" + response);
                    // A null response, a code other than "200", or an exception all fall through
                    // to msgDeleteFailed, and only a non-200 reply fills msg.obj.
                    if (response != null) {
                        JSONObject dataObject = new JSONObject(response);
                        String code = JsonUtils.getString("code", dataObject);
                        if ("200".equals(code)) {
                            // The return skips the failure message below.
                            handler.sendEmptyMessage(msgDeleteSuccess);
                            return;
                        } else {
                            msg.obj = JsonUtils.optString("msg", dataObject, "");
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                msg.what = msgDeleteFailed;
                handler.sendMessage(msg);
            }
        }).start();
    }

    //加载上传记录
    private void loadRecords(boolean loadImmediately) {
        if (this.loading) {
            AppLog.debug(TAG, "another loading");
            return;
        }
        // This flag only decides whether the loading animation is shown; every caller in this
        // class passes true.
        if (loadImmediately) {
            showLoadingAnim();
        }
        // loading is set before the worker starts, so a second call is rejected by the check above.
        loading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Clearing here, on the worker, drops the rows from the previous load before
                    // new ones are added.
                    if (loadedRecords != null) {
                        loadedRecords.clear();
                    } else {
                        loadedRecords = new ArrayList<UploadTask>();
                    }
                    Map<String, String> parameters = new HashMap<>();
                    parameters.put("plat", AppConfig.platform);
                    parameters.put("_ts", String.valueOf(System.currentTimeMillis()));
                    parameters.put("spid", AppConfig.getSpid(activity));
                    parameters.put("pid", AppConfig.PID);
                    String query = AppUtils.buildQuery(parameters, null);
                    String url = AppConfig.UPLOAD_RECORD_URL + query + "&_sign=" + AppUtils.sign(parameters, "SIGN_KEY_PLACEHOLDER", "#");
                    if (AppConfig.isDebug()) {
                        AppLog.debug(TAG, "getUploadRecord url=" + url);
                    }
                    String response = AppUtils.decodeResponse(AppUtils.httpGet(url));
                    AppLog.debug(TAG, "getUploadRecord data:" + response);
                    if (response != null) {
                        JSONObject dataObject = new JSONObject(response);
                        // The code is compared as the string "200", so an error code or a missing
                        // code sends msgLoadFailed.
                        String code = JsonUtils.getString("code", dataObject);
                        if ("200".equals(code)) {
                            // A proxy lookup that throws is caught here, so the records still load
                            // and the earlier proxy values stay in place.
                            try {
                                JSONObject proxyObject = JsonUtils.getJSONObject("proxy", dataObject);
                                // These values are passed to addTaskWithProxy when the user starts
                                // a transfer, so they reflect the latest successful load.
                                proxyHost = JsonUtils.optString("server", proxyObject, null);
                                proxyPort = JsonUtils.optString("port", proxyObject, null);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            AppLog.info(TAG, String.format("proxyHost=%s,proxyPort=%s", proxyHost, proxyPort));
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            JSONArray array = JsonUtils.getJsonArray("data", dataObject);
                            // A missing data array gives zero records, which handleMessage shows
                            // as the empty state, not as a failure.
                            for (int i = 0; array != null && i < array.length(); i++) {
                                JSONObject item = array.optJSONObject(i);
                                UploadTask task = new UploadTask();
                                task.id = JsonUtils.getString("taskid", item);
                                task.url = JsonUtils.getString("sha1", item);
                                task.filePath = JsonUtils.getString("fname", item);
                                task.packageName = JsonUtils.getString("cos_url", item);
                                task.fileKey = JsonUtils.getString("filelen", item);
                                // savePath gets the same sha1 value as url, so getTaskByIcon in
                                // createUploadTask looks the task up by that sha1 key.
                                task.savePath = JsonUtils.getString("sha1", item);
                                // ctime is in seconds and Date needs milliseconds; for example a
                                // ctime of 60 becomes 60000.
                                long createDateSeconds = JsonUtils.getLong("ctime", item);
                                task.name = sdf.format(new Date(createDateSeconds * 1000));
                                // Matching by url (the sha1) reattaches a transfer that already
                                // exists, so its row shows that transfer's state.
                                task.downloadTask = UploadTask.findDownloadTask(activity, task.url);
                                task.selected = AppListAdapter2.isTaskFileExists(task.downloadTask);
                                loadedRecords.add(task);
                            }
                            // The message is sent before the finally block clears loading.
                            handler.sendEmptyMessage(msgDataLoaded);
                            return;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    loading = false;
                }
                // Reached after a null response, a non-200 code or an exception, with loading
                // already cleared.
                handler.sendEmptyMessage(msgLoadFailed);
            }
        }).start();
    }

    //初始化视图
    private void initViews() {
        try {
            loadAnimView = rootView.findViewById(R.id.common_loadview);
            // The retry button on the failure view starts a new load with the animation.
            loadAnimView.inflateWithRetry(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadRecords(true);
                }
            });
            listView = rootView.findViewById(R.id.listView);
            // The adapter is given the same records list, so refilling it and calling
            // notifyDataSetChanged updates the rows.
            adapter = new AppListAdapter2(activity, records, listView, true, true);
            adapter.setItemClickListener(new ItemClickListener() {
                @Override
                public void onItemClick(View view, int index) {
                    try {
                        // The index refers to records, the list the adapter was built on.
                        UploadTask uploadTask = records.get(index);
                        DownloadTask downloadTask = uploadTask.downloadTask;
                        if (downloadTask != null) {
                            // A record with a known transfer is handled by the shared download
                            // click handler; otherwise a transfer is created, with filePath as its
                            // name.
                            AppListAdapter.handleDownloadClick(activity, downloadTask);
                        } else {
                            createUploadTask(uploadTask, uploadTask.filePath);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            adapter.setDeleteClickListener(new OnItemLongClickListener() {
                @Override
                public void onItemLongClick(View view, int index) {
                    final UploadTask record = records.get(index);
                    // The delete happens only after the user confirms, and the prompt quotes the
                    // record's filePath.
                    DialogUtils.showConfirmDialog(activity, "删除上传记录[" + record.filePath + "]?", new DialogUtils.ConfirmCancelListener() {
                        @Override
                        public void onConfirm(View v, AlertDialog dialog) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            // The dialog is closed before deleteRecord, which may open its own
                            // loading dialog.
                            deleteRecord(record);
                        }

                        @Override
                        public void onCancel(View v, AlertDialog dialog) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    });
                }
            });
            listView.setAdapter(adapter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Android needs a public no-argument constructor to recreate the fragment.
     */
    public UploadFileRecordListFragment() {
        super();
    }

    //显示等待动画
    private void showLoadingAnim() {
        AppLog.debug(TAG, "startLoadingAnim");
        if (loadAnimView != null) {
            loadAnimView.showLoading();
        }
    }

    //隐藏加载动画
    private void hideLoadingAnim() {
        AppLog.debug(TAG, "stopLoadingAnim");
        if (loadAnimView != null) {
            loadAnimView.hideLoading();
        }
    }

    //刷新全部下载状态
    @Override
    public void updateAllDownloadState(boolean callFromMain) {
        AppLog.debug(TAG, "updateAllDownloadState isFromMain=" + callFromMain);
        // A refresh that is still running makes this call a no-op.
        if (updatingStates) {
            return;
        }
        // With no records nothing happens, and no animation is shown.
        if (records != null && records.size() > 0) {
            // Any message that handleMessage receives hides this animation, msgRefresh included.
            showLoadingAnim();
            updatingStates = true;
            // The worker walks a copy, so a load that refills records meanwhile is not disturbed.
            final List<UploadTask> shownRecords = new ArrayList<UploadTask>(records);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (int i = 0; i < shownRecords.size(); i++) {
                            UploadTask task = shownRecords.get(i);
                            // Each record is matched again to a transfer by its url, which picks
                            // up tasks created or removed since the load.
                            task.downloadTask = UploadTask.findDownloadTask(activity, task.url);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        updatingStates = false;
                    }
                    // If handler is null, the repaint is posted to the activity's UI thread
                    // instead.
                    if (handler != null) {
                        handler.sendEmptyMessage(msgRefresh);
                    } else if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }
            }).start();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // Messages that arrive after the activity is destroyed are dropped before any view is
            // touched.
            if (AppUtils.isActivityDestroyed(activity)) {
                return;
            }
            // Every message type ends the loading animation, whichever worker sent it.
            hideLoadingAnim();
            switch (msg.what) {
                case msgLoadFailed: {
                    loadAnimView.showLoadFail();
                    break;
                }
                case msgDataLoaded: {
                    try {
                        // records is replaced only on this thread, so the adapter never sees a
                        // list that is half filled.
                        if (records != null) {
                            records.clear();
                            records.addAll(loadedRecords);
                        }
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        // An empty result switches the load view to its empty state, after the
                        // adapter has been refreshed.
                        if (records.size() <= 0) {
                            loadAnimView.showDataEmpty();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
                case msgRefresh: {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }
                case msgDeleteSuccess: {
                    DialogUtils.dismissDialog(progressDialog);
                    progressDialog = null;
                    // A successful delete reloads the list from the server rather than removing
                    // the row locally.
                    loadRecords(true);
                    break;
                }
                case msgDeleteFailed: {
                    DialogUtils.dismissDialog(progressDialog);
                    progressDialog = null;
                    String msgString = null;
                    // obj is set only when the server answered with a code other than "200".
                    if (msg.obj != null) {
                        msgString = (String) msg.obj;
                    }
                    (TextUtils.isEmpty(msgString)
                            ? Toast.makeText(activity.getApplicationContext(), R.string.remove_share_record_fail, Toast.LENGTH_SHORT)
                            : Toast.makeText(activity.getApplicationContext(), msgString, Toast.LENGTH_SHORT)
                    ).show();
                    // The list is reloaded after a failure as well, so the rows match the server.
                    loadRecords(true);
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDownloadComplete(long downId) {
        AppLog.debug(TAG, "有文件下载完成, downid=" + downId);
        if (handler != null) {
            handler.sendEmptyMessage(msgRefresh);
        }
    }

    @Override
    public void onDownloadProgress(long downId) {
        // The progress event is passed to the adapter, which finds the row by the task id.
        updateProgress(downId);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored here so that the view setup and the workers have a context before onCreateView
        // runs.
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView has to be set before initViews, which looks up its child views.
        rootView = inflater.inflate(R.layout.fragment_upload_file_layout, container, false);
        initViews();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            // Lets the adapter release what it holds when the fragment is destroyed.
            adapter.release();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads the list; if a load is already running, the loading flag makes this
        // call a no-op.
        loadRecords(true);
    }

    public void refreshList() {
        // Public entry point for a reload with the animation, subject to the same loading guard.
        AppLog.debug(TAG, "need refresh upload list");
        loadRecords(true);
    }

    //更新下载任务进度
    public void updateProgress(final long taskId) {
        AppLog.debug(TAG, "UploadFileRecordListFragment updateProgess downid=" + taskId);
        try {
            // Before onCreateView the adapter is null and progress updates are ignored.
            if (adapter != null) {
                adapter.updateDownloadProgress(taskId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
