/*
 * Lists MarketApp entries with icon, name, size and a download button. It also holds the static
 * helpers that turn a DownloadTask into button text, colours, progress and a hint line.
 * handleDownloadClick maps the task's DownloadManager state to one action: restart, cancel,
 * resume, launch, install or open. bindDownloadState is the shared entry used by this adapter and
 * the platform adapters; it calls setDownloadState for the button and bar, then setInstallHint for
 * the hint, through a DownloadViewHolder. getView binds whole rows, while updateDownloadView
 * rebinds only the download views of the visible row for one task id.
 */
package com.pelvevik.autorunmarket.adapter;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.download.manager.DownloadManager2;
import com.download.manager.DownloadTask;
import com.pelvevik.autorunmarket.bean.MarketApp;
import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.autorunmarket.config.GameLauncher;
import com.pelvevik.autorunmarket.config.GameNoticeLoader;
import com.pelvevik.autorunmarket.tool.ActionHelper;
import com.pelvevik.autorunmarket.tool.AppUtils;
import com.pelvevik.autorunmarket.tool.ImageLoadHelper;
import com.pelvevik.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import handler.ItemClickListener;

import java.util.List;

public class AppListAdapter extends BaseAdapter {

    private static final String TAG = AppListAdapter.class.getSimpleName();

    /**
     * Stores the application context and the caller's list by reference, so later changes to that
     * list show on the next bind. Image options show the default corner icon while loading, for an
     * empty URI and on failure, cache on disk only and decode as RGB_565.
     */
    public AppListAdapter(Activity context, List<MarketApp> appListData, ListView listView) {
        this.context = context.getApplicationContext();
        this.apps = appListData;
        this.listView = listView;

        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.app_default_icon_corner) // 加载图片时候显示的图片
                .showImageForEmptyUri(R.drawable.app_default_icon_corner) // 空图片显示的图片
                .showImageOnFail(R.drawable.app_default_icon_corner) // 加载失败显示的图片
                .cacheInMemory(false) // 缓存内存
                .cacheOnDisk(true) // 缓存硬盘
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        inflater = LayoutInflater.from(this.context);
    }

    /**
     * 处理ui按钮响应事件
     */
    public static void handleDownloadClick(final Activity context, final DownloadTask downloadTask) {
        // Runs when the download button is tapped, and the branch depends only on
        // downloadTask.state; a state outside the five handled ones does nothing. Null arguments
        // only log and return, and exceptions are caught and printed.
        try {
            if (context == null || downloadTask == null) {
                AppLog.log(TAG, "doDownloadClick has param is null");
                return;
            }

            // A failed task is restarted under its existing id.
            if (downloadTask.state == DownloadManager.STATUS_FAILED) {
                AppConfig.getDownloadManager().restartDownload(downloadTask.downloadId, downloadTask);

            } else if (DownloadManager.STATUS_RUNNING == downloadTask.state) {
                AppConfig.getDownloadManager().cancelTasks(downloadTask.downloadId);

            } else if (DownloadManager.STATUS_PENDING == downloadTask.state) {
                AppConfig.getDownloadManager().cancelTasks(downloadTask.downloadId);

            } else if (DownloadManager.STATUS_PAUSED == downloadTask.state) {
                AppConfig.getDownloadManager().resumeDownload(downloadTask, downloadTask.downloadId);

            } else if (DownloadManager.STATUS_SUCCESSFUL == downloadTask.state) {
                // A finished APK is launched if its package is installed, or has its install file
                // opened if not. Any other finished file goes to ActionHelper.openFile.
                if (downloadTask.isApk()) {
                    if (AppUtils.isAppInstalled(context, downloadTask.packageName)) {
                        // An installed package whose task is not yet supported ignores the tap;
                        // setDownloadState shows it as installing.
                        if (!downloadTask.isSupported()) {
                            AppLog.log(TAG, "installed but not finish, click start cancel");
                            return;
                        }

                        // 自定义类型任务或上传任务直接打开，其他任务需先检测更新
                        if (downloadTask.taskType == DownloadTask.TaskType.USER_TYPE.getCode() || DownloadManager2.isUploadTask(downloadTask)) {
                            GameLauncher.showStartingToast(context);
                            GameLauncher.startTask(context, downloadTask);

                        } else {
                            // Other installed tasks go through an update check first. Only the
                            // no-update callback is handled here; it requests the game notice
                            // using the task's pack name and package name.
                            GameLauncher.launchGameChecked(context, downloadTask, new GameLauncher.LaunchCallback() {

                                @Override
                                public void onNoUpdate() { // 没有更新时处理公告
                                    AppLog.log(TAG, "检测更新后发现不需要更新，去请求公告");
                                    GameNoticeLoader.requestGamePublicNotice(context, downloadTask.getPackName(), downloadTask.packageName);
                                }
                            });
                        }

                    } else { // 可以去调用安装
                        // Skipped while an install is already in progress, so a second tap does
                        // not open the installer again.
                        if (!downloadTask.isInstalling()) {
                            downloadTask.openInstallFile(context);
                        }
                    }

                } else {
                    ActionHelper.openFile(context, downloadTask.filePath);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 设置下载状态相关显示，如果downloadTask=null,则去除状态显示
     */
    public static void setDownloadState(Context context, TextView downloadStateTV, ProgressBar progressBar, DownloadTask downloadTask) {
        // In each state this sets the progress bar's visibility and value, the button text, and
        // the background and text colour. A null context or view logs and returns, leaving the
        // views as they were.
        try {
            if (context == null || downloadStateTV == null || progressBar == null) {
                AppLog.log(TAG, "setDownloadState has param is null");
                return;
            }

            // No task means a fresh download button, with the bar removed from the layout.
            if (downloadTask == null) {
                downloadStateTV.setText(R.string.download);
                downloadStateTV.setBackgroundResource(R.drawable.listview_download_button_no_task_bg);
                downloadStateTV.setTextColor(context.getResources().getColor(R.color.white));
                progressBar.setVisibility(View.GONE); // 不可见就不占位

            } else {
                switch (downloadTask.state) {
                    case DownloadManager.STATUS_PAUSED:
                        // Paused keeps the last progress visible and labels the button to
                        // continue.
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(downloadTask.getProgressPercent());
                        downloadStateTV.setText(R.string.download_again);
                        downloadStateTV.setBackgroundResource(R.drawable.listview_download_button_has_task_bg);
                        downloadStateTV.setTextColor(context.getResources().getColor(R.color.white));
                        break;

                    // Pending falls through to share the running layout and its pause label.
                    case DownloadManager.STATUS_PENDING:
                    case DownloadManager.STATUS_RUNNING:
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(downloadTask.getProgressPercent());
                        downloadStateTV.setText(R.string.download_pause);
                        downloadStateTV.setBackgroundResource(R.drawable.listview_download_button_has_task_bg);
                        downloadStateTV.setTextColor(context.getResources().getColor(R.color.white));
                        break;

                    case DownloadManager.STATUS_SUCCESSFUL:
                        // A finished task hides the bar but keeps its space. It uses the open
                        // colours even when the label ends up as install or installing.
                        progressBar.setVisibility(View.INVISIBLE);
                        downloadStateTV.setBackgroundResource(R.drawable.listview_download_button_open_bg);
                        downloadStateTV.setTextColor(context.getResources().getColor(R.color.download_state_open_font_color));

                        // 针对非apk情况，不会有安装相关逻辑，直接显示open
                        if (downloadTask.isApk()) {
                            // 安装完成后显示打开，没有安装完成，如果安装没有失败就显示安装中，失败显示安装
                            if (!downloadTask.isInstalled() && !AppUtils.isAppInstalled(context, downloadTask.packageName)) {
                                if (!downloadTask.isInstallFailed() && downloadTask.isBusy()) {
                                    downloadStateTV.setText(R.string.button_installing);

                                } else {
                                    downloadStateTV.setText(R.string.button_install);
                                }
                                return; // 未安装时不显示打开
                            }

                            // Installed but not yet supported stays labelled installing, matching
                            // handleDownloadClick, which ignores taps in that state.
                            if (!downloadTask.isSupported()) {
                                downloadStateTV.setText(R.string.button_installing);
                                return;
                            }
                        }

                        downloadStateTV.setText(R.string.button_open);
                        break;

                    case DownloadManager.STATUS_FAILED: // 下载任务异常
                        // Failed removes the bar and reuses the no-task button look, with the fail
                        // label.
                        progressBar.setVisibility(View.GONE);
                        downloadStateTV.setText(R.string.fail);
                        downloadStateTV.setBackgroundResource(R.drawable.listview_download_button_no_task_bg);
                        downloadStateTV.setTextColor(context.getResources().getColor(R.color.white));
                        break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Binds both parts of a row's download area from one task; a null task resets the button and
     * clears the hint. Any DownloadViewHolder subclass can be passed.
     */
    public static void bindDownloadState(Context context, DownloadViewHolder holder, DownloadTask downloadTask) {
        setDownloadState(context, holder.stateText, holder.progressBar, downloadTask);
        setInstallHint(context, holder.downloadLayout, holder.stateDesView, downloadTask); // 绑定安装提示
    }


    /**
     * Formats a byte count with the platform formatter into a localized size string; a null
     * TextView is ignored.
     */
    public static void setFileSize(Context context, long fileSize, TextView tv) {
        if (tv != null) {
            tv.setText(Formatter.formatFileSize(context, fileSize));
        }
    }


    /**
     * The size arrives as text and must be a whole number of bytes, because Long.parseLong throws
     * on anything else. That exception propagates to the caller, whose getView catch absorbs it.
     * Empty or null text clears the view, which must then be non-null.
     */
    public static void setFileSizeText(Context context, String fileSize, TextView tv) {
        if (!TextUtils.isEmpty(fileSize)) {
            AppListAdapter.setFileSize(context, Long.parseLong(fileSize), tv);

        } else {
            tv.setText("");
        }
    }

    /**
     * 如果downloadTask=null,则去除安装提示，让它不显示
     */
    private static void setInstallHint(Context context, View downloadLayout, TextView stateDesView, DownloadTask downloadTask) {
        // Every branch makes the download area visible. The hint is cleared at the end unless an
        // early return has already written a message, which happens in only two cases: an APK
        // whose install failed, and a failed download.
        try {
            if (downloadTask == null) {
                downloadLayout.setVisibility(View.VISIBLE);

            } else {
                switch (downloadTask.state) {
                    case DownloadManager.STATUS_SUCCESSFUL:
                        if (downloadTask.taskType == DownloadTask.TaskType.USER_TYPE.getCode()) { // 自定义类型任务
                            downloadLayout.setVisibility(View.VISIBLE);

                        } else if (downloadTask.isApk()) { // apk展示安装相关信息
                            downloadLayout.setVisibility(View.VISIBLE);

                            if (!downloadTask.isInstalled()) {
                                // A failed install shows the low-space message when the task was
                                // aborted. Otherwise it shows the install_fail string with
                                // installFailCode appended directly, so code -3 appears right
                                // after that text.
                                if (downloadTask.isInstallFailed()) {
                                    if (downloadTask.isTaskAborted()) {
                                        stateDesView.setText(R.string.download_fail_error_space);

                                    } else {
                                        stateDesView.setText(context.getString(R.string.install_fail) + downloadTask.installFailCode);
                                    }
                                    return; // 安装失败才显示提示，其他情况则不显示
                                }
                            }

                        } else { // 其他类型
                            downloadLayout.setVisibility(View.VISIBLE);
                        }
                        break;

                    case DownloadManager.STATUS_FAILED:
                        // A failed download takes its text from DownloadAdapter.bindErrorText and
                        // returns, so the clearing step at the end does not erase it.
                        downloadLayout.setVisibility(View.VISIBLE);

                        // 下载失败显示失败原因
                        DownloadAdapter.bindErrorText(downloadTask, stateDesView);
                        return;

                    case DownloadManager.STATUS_PAUSED:
                        downloadLayout.setVisibility(View.VISIBLE);
                        break;

                    default:
                        downloadLayout.setVisibility(View.VISIBLE);
                        break;
                }
            }

            stateDesView.setText(""); // 不显示提示直接清除提示

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return apps == null ? 0 : apps.size();
    }

    @Override
    public Object getItem(int position) {
        // No item or stable id is exposed: getItem gives null and getItemId gives 0 for every
        // position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            if (apps.size() == 0) {
                return null;
            }

            if (inflater == null) {
                inflater = LayoutInflater.from(context);
            }

            AppViewHolder holder;
            // A recycled view is reused only if it carries a holder. Otherwise
            // listview_game_common_item is inflated and a new AppViewHolder is stored as its tag,
            // which updateDownloadView depends on.
            if (convertView != null && convertView.getTag() != null) {
                holder = (AppViewHolder) convertView.getTag();

            } else {
                convertView = inflater.inflate(R.layout.listview_game_common_item, parent, false);
                holder = new AppViewHolder(convertView);
                convertView.setTag(holder);
            }

            final MarketApp appInfo = apps.get(position);
            holder.name.setText(appInfo.name);

            ImageLoadHelper.displayImage(appInfo.iconUrl, holder.icon, imageOptions); // 图片加载

            // Non-numeric size text throws here and skips the rest of the bind, including the
            // download state and click listener.
            setFileSizeText(context, appInfo.size, holder.size); // 文件大小

            bindDownloadState(context, holder, appInfo.downloadTask); // 更新状态显示

            // The listener is reattached on each bind so it reports the current position; taps
            // before setListener is called are ignored.
            holder.downloadLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(v, position);
                    }
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }


    /**
     * 更新界面任务状态显示
     */
    public void updateDownloadView(long downloadId) {
        // Scans for the first non-null app whose task matches downloadId, then rebinds only that
        // row's download views if the row is on screen. With no match, or a match whose task is
        // null, nothing changes.
        try {
            AppLog.log(TAG, "adapter updateview downid=" + downloadId);

            int index = -1;
            DownloadTask updateTask = null;

            // 通过任务id查找相关映射
            for (int i = 0; i < apps.size(); i++) {
                MarketApp appInfo = apps.get(i);
                if (appInfo != null) {
                    if (appInfo.isSameTask(downloadId, null)) {
                        index = i;
                        updateTask = appInfo.downloadTask;
                        break;
                    }
                }
            }

            // 查找相关映射不成功直接返回
            if (index == -1 || updateTask == null) {
                return;
            }

            // 找到相关映射后刷新界面
            int position = index + 1;// 列表位置偏移1
            // The child index is the data index plus one, minus the first visible position: index
            // 4 with first visible 3 gives child 2. An off-screen row gives null and only writes a
            // log line.
            int first = listView.getFirstVisiblePosition();
            int realPostion = position - first;
            View v = listView.getChildAt(realPostion);
            if (v != null) {
                AppViewHolder holder = (AppViewHolder) v.getTag();
                if (holder != null) {
                    bindDownloadState(context, holder, updateTask); // 刷新下载状态显示
                }

            } else {
                AppLog.log(TAG, "view is null");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 列表点击回调监听
     */
    private ItemClickListener listener = null;

    private LayoutInflater inflater = null;
    private Context context;
    private List<MarketApp> apps;
    private DisplayImageOptions imageOptions;
    private ListView listView;

    /**
     * Holds the four views that bindDownloadState writes: the tappable download area, the state
     * button text, the progress bar and the hint line. The no-argument constructor leaves all of
     * them null.
     */
    public static class DownloadViewHolder {

        // 下载进度状态相关
        public View downloadLayout;
        public TextView stateText;
        public ProgressBar progressBar;
        TextView stateDesView; // 下载文案

        public DownloadViewHolder() {}

        public DownloadViewHolder(View view) {
            downloadLayout = view.findViewById(R.id.downloadLay);
            progressBar = view.findViewById(R.id.progressBar);
            stateText = view.findViewById(R.id.downloadState);
            stateDesView = view.findViewById(R.id.stateDesView);
        }
    }

    /**
     * 基本item展示容器
     */
    static class AppViewHolder extends DownloadViewHolder {

        ImageView icon;
        TextView name;
        TextView size;
        View lineView;

        /**
         * Looks up the row's own views by id, after the parent constructor has found the download
         * views in the same inflated layout.
         */
        public AppViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.gameIco);
            name = view.findViewById(R.id.gameName);
            size = view.findViewById(R.id.sizeView);
            lineView = view.findViewById(R.id.lineView);
        }
    }

}
