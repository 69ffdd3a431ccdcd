/*
 * Feeds a ListView with MarketApp rows from listview_game_platform_item, showing name, an optional
 * remark line, icon, size and download state. Row rendering and the state refresh use the static
 * helpers of AppListAdapter. PlatformRowHolder inherits the download views from
 * AppListAdapter.DownloadViewHolder so those helpers can bind it. The list and ListView given to
 * the constructor are kept by reference, and updateDownloadView reads both to redraw one visible
 * row in place. Taps on a row's download area go to the listener set through setListener.
 */
package com.pelvevik.autorunmarket.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.download.manager.DownloadTask;
import com.pelvevik.autorunmarket.bean.MarketApp;
import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.autorunmarket.tool.ImageLoadHelper;
import com.pelvevik.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import handler.ItemClickListener;

import java.util.List;

public class AltPlatformListAdapter extends BaseAdapter {
    private final String TAG = PlatformListAdapter.class.getSimpleName();

    /**
     * Keeps the application context rather than the Activity for inflating, formatting and
     * resources. The image options show the default corner icon while loading, for an empty URI
     * and on failure, cache on disk only, and decode as RGB_565.
     */
    public AltPlatformListAdapter(Activity context, List<MarketApp> platforms, ListView listView) {
        this.context = context.getApplicationContext();
        this.platforms = platforms;
        this.listView = listView;

        imageOptions = new DisplayImageOptions.Builder().showStubImage(
                R.drawable.app_default_icon_corner) // 加载图片时候显示的图片
                .showImageForEmptyUri(R.drawable.app_default_icon_corner) // 空图片显示的图片
                .showImageOnFail(R.drawable.app_default_icon_corner) // 加载失败显示的图片
                .cacheInMemory(false) // 缓存内存
                .cacheOnDisk(true) // 缓存硬盘
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        inflater = LayoutInflater.from(this.context);
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * 更新界面任务状态显示
     */
    public void updateDownloadView(long downloadId) {
        // Finds the first non-null entry whose task matches downloadId and rebinds only that row's
        // download views, instead of notifying the whole adapter. Every exception is caught and
        // printed, so a failed refresh leaves the row as it was.
        try {
            AppLog.log(TAG, "adapter updateview");

            int index = -1;
            DownloadTask updateTask = null;

            // 通过任务id查找相关映射
            for (int i = 0; i < platforms.size(); i++) {
                MarketApp appInfo = platforms.get(i);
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
            // The child index is the data index plus one, minus the first visible position. For
            // example, index 2 with first visible 0 rebinds child 3. A row scrolled off screen
            // gives null from getChildAt and only writes a log line.
            int first = listView.getFirstVisiblePosition();
            int realPostion = position - first;
            View v = listView.getChildAt(realPostion);
            if (v != null) {
                // The tag is the holder stored in getView, so the cast expects a
                // PlatformRowHolder.
                PlatformRowHolder holder = (PlatformRowHolder) v.getTag();
                if (holder != null) {
                    AppListAdapter.bindDownloadState(context, holder, updateTask); // 刷新下载状态显示
                }

            } else {
                AppLog.log(TAG, "view is null");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return platforms == null ? 0 : platforms.size();
    }

    /**
     * No item or stable id is exposed: getItem gives null and getItemId gives 0 for every
     * position.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            if (platforms.size() == 0) {
                return null;
            }

            // The inflater is set in the constructor; this only re-creates it if it is null.
            if (inflater == null) {
                inflater = LayoutInflater.from(context);
            }

            PlatformRowHolder holder;
            // A recycled view is reused only if it carries a holder. Otherwise the row is inflated
            // and its holder is stored as the tag, so updateDownloadView can find it later.
            if (convertView != null && convertView.getTag() != null) {
                holder = (PlatformRowHolder) convertView.getTag();

            } else {
                convertView = inflater.inflate(R.layout.listview_game_platform_item, parent, false);
                holder = new PlatformRowHolder(convertView);
                convertView.setTag(holder);
            }

            // 界面标题、图标等展示
            final MarketApp appInfo = platforms.get(position);
            holder.name.setText(appInfo.name);

            // An empty or null remark hides the line but keeps its space, so the row height stays
            // the same.
            if (TextUtils.isEmpty(appInfo.remark)) {
                holder.platformName.setVisibility(View.INVISIBLE);

            } else {
                holder.platformName.setVisibility(View.VISIBLE);
                holder.platformName.setText(appInfo.remark);
            }

            ImageLoadHelper.displayImage(appInfo.iconUrl, holder.icon, imageOptions);

            // 文件大小
            AppListAdapter.setFileSizeText(context, appInfo.size, holder.sizeView);

            // 下载状态控制
            AppListAdapter.bindDownloadState(context, holder, appInfo.downloadTask);

            // A new listener is set on each bind, so the callback reports the position this view
            // shows now, not the one it held before recycling. Taps before setListener is called
            // are ignored.
            holder.downloadLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(v, position);
                    }
                }
            });

        } catch (Exception e) {
            // Any binding error is printed, and the view is still returned as far as it was bound.
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * 列表点击回调监听
     */
    private ItemClickListener listener = null;

    private LayoutInflater inflater = null;
    private Context context;
    private List<MarketApp> platforms;
    private DisplayImageOptions imageOptions;
    private ListView listView;

    /**
     * Adds the icon, title, remark, size and divider views to the download views that the parent
     * constructor finds in the same layout.
     */
    static class PlatformRowHolder extends AppListAdapter.DownloadViewHolder {

        ImageView icon;

        TextView name;
        TextView platformName;
        TextView sizeView;
        View lineView;

        public PlatformRowHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.gameIco);
            name = view.findViewById(R.id.gameName);
            platformName = view.findViewById(R.id.platformName);
            sizeView = view.findViewById(R.id.sizeView);
            lineView = view.findViewById(R.id.lineView);
        }
    }

}
