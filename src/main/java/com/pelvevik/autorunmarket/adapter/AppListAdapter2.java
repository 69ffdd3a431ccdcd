/*
 * Binds a ListView to two lists. Upload tasks come first, then optional installed-app rows:
 * positions below getAppCount() index items, and later positions index extraItems once that count
 * is subtracted. getView inflates one of two row layouts depending on uploadMode and caches a
 * ViewHolder under the layout id used as the tag key, then fills the name, icon, size, time, path
 * and download state. updateDownloadProgress finds the row for a download id and redraws only its
 * state through that same tag, so it relies on rows getView has already bound. The click callbacks
 * are read when a click happens, so the setters may be called after binding.
 */
package com.pelvevik.autorunmarket.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.download.manager.DownloadTask;
import com.pelvevik.autorunmarket.bean.InstalledApp;
import com.pelvevik.autorunmarket.bean.UploadTask;
import com.pelvevik.autorunmarket.config.AppLog;
import handler.ItemClickListener;
import handler.OnItemLongClickListener;
import com.pelvevik.autorunmarket.tool.ActionHelper;
import com.pelvevik.autorunmarket.tool.DialogUtils;
import com.pelvevik.autorunmarket.tool.ImageLoadHelper;
import com.pelvevik.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.util.List;

public class AppListAdapter2 extends BaseAdapter
{
	/**
	 * Log tag for the progress messages in updateDownloadProgress.
	 */
	private final String tag = AppListAdapter2.class.getSimpleName();

	private Activity activity;
	private Context context;
	private List<UploadTask> items;
	private List<InstalledApp> extraItems;
	private LayoutInflater inflater;
	private DisplayImageOptions imageOptions;
	private boolean showDelete;
	/**
	 * The last message dialog shown, kept so repeated state updates do not stack a second dialog
	 * while one is still showing.
	 */
	private AlertDialog dialog;
	private ItemClickListener itemClickListener;
	private OnItemLongClickListener deleteClickListener;
	/**
	 * Chooses the record layout, which has a time view, over the download layout, and also decides
	 * which tag key updateDownloadProgress reads.
	 */
	private boolean uploadMode;
	/**
	 * Used only to turn a data position into a visible child view.
	 */
	private ListView listView;

	public AppListAdapter2(Activity activity, List<UploadTask> items,
						   ListView listView, boolean showDelete) {
		this(activity, items, null, listView, showDelete, false);
	}

	public AppListAdapter2(Activity activity, List<UploadTask> items,
						   ListView listView, boolean showDelete, boolean uploadMode) {
		this(activity, items, null, listView, showDelete, uploadMode);
	}

	/**
	 * extraItems may be null, which leaves only task rows.
	 */
	public AppListAdapter2(Activity activity, List<UploadTask> items,
						   List<InstalledApp> extraItems,
						   ListView listView,
						   boolean showDelete, boolean uploadMode) {
		this.activity = activity;
		// The application context serves inflating, strings and resources, while the activity is
		// kept as the owner of dialogs.
		this.context = activity.getApplicationContext();
		this.items = items;
		this.extraItems = extraItems;
		this.listView = listView;
		this.showDelete = showDelete;
		this.uploadMode = uploadMode;
		this.inflater = LayoutInflater.from(context);
		// Local file icons are neither memory- nor disk-cached and are decoded as RGB_565; an
		// empty URI or a failed load falls back to the default app icon.
		this.imageOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.app_default_icon_corner)
			.showImageOnFail(R.drawable.app_default_icon_corner)
			.cacheInMemory(false)
			.cacheOnDisk(false)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
	}

	/**
	 * True only for a non-null task whose filePath names an existing regular file; a null task, a
	 * null path, a directory or any exception gives false.
	 */
	public static boolean isTaskFileExists(DownloadTask task) {
		if (task == null) {
			return false;
		}
		try {
			if (task.filePath == null) {
				return false;
			}

			final File file = new File(task.filePath);
			if (file != null && file.exists() && file.isFile()) {
				return true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Icon order: a given drawable wins; otherwise a null task, an apk task or a task not in a
	 * completed state gets the default app icon, and only a completed non-apk task gets the upload
	 * default icon.
	 */
	public static void setTaskIcon(ImageView iconView, DownloadTask task, Drawable iconDrawable) {
		try {
			if (iconDrawable != null) {
				iconView.setImageDrawable(iconDrawable);
			}
			else if (task == null || task.isApk() || !DownloadTask.isCompletedState(task.state)) {
				iconView.setImageResource(R.drawable.app_default_icon_corner);
			}
			else {
				iconView.setImageResource(R.drawable.upload_app_default_icon);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showDialog(Context ctx, String taskName, String dialogText) {
		// The dialog is stored so updateItemState can check isShowing before opening another.
		dialog = DialogUtils.showMessageDialog(activity, taskName, dialogText, null);
	}

	/**
	 * Shared by getView and updateDownloadProgress: the state drawing is delegated to
	 * AppListAdapter.bindDownloadState, and a message dialog may then be raised.
	 */
	private void updateItemState(ViewHolder holder, final DownloadTask downTask) {
		try {
			AppListAdapter.bindDownloadState(context, holder, downTask);

			// an apk task in state 8 whose install failed and was aborted
			if (downTask != null &&
				downTask.state == 8 &&
				downTask.isApk() &&
				downTask.isInstallFailed() &&
				downTask.isTaskAborted()) {
				// One dialog at a time: further state updates for the same failed task do nothing
				// while it is still on screen.
				if (dialog == null || !dialog.isShowing()) {
					showDialog(activity, downTask.gameName, "存储空间不足导致安装失败，请使用文件管理器清理");
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns an adapter position into an index in its own list; with 3 items, position 1 stays 1,
	 * and position 4 becomes 4 - 3 = 1 in extraItems.
	 */
	public int getExtraIndex(int position) {
		if (isAppPosition(position)) {
			return position;
		}
		else {
			return position - getAppCount();
		}
	}

	/**
	 * A null task list counts as zero rows, so every position then falls to extraItems.
	 */
	public int getAppCount() {
		return (items == null ? 0 : items.size());
	}

	public boolean isAppPosition(int position) {
		return position < getAppCount();
	}

	public void release() {
		activity = null;
	}

	@Override
	public int getCount() {
		// Total rows, e.g. 3 tasks plus 2 installed apps gives 5; a null extra list adds 0.
		return getAppCount() + (extraItems == null ? 0 : extraItems.size());
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		try {
			ViewHolder holder = null;

			// Recreates the inflater if it was cleared, using the application context.
			if (inflater == null) {
				inflater = LayoutInflater.from(context);
			}

			if (uploadMode) {
				// A recycled view is reused only if it holds a holder under this layout's key; a
				// view built for the other layout has nothing there and is inflated fresh.
				if (convertView == null || convertView.getTag(R.layout.listview_upload_record_item) == null) {
					convertView = inflater.inflate(R.layout.listview_upload_record_item,
							parent, false);
					holder = new ViewHolder(convertView);
					// timeView is looked up only for the record layout, so in the download layout
					// it stays null, which the time code below checks for.
					holder.timeView = convertView.findViewById(R.id.timeView);
					convertView.setTag(R.layout.listview_upload_record_item, holder);
				}
				else {
					holder = (ViewHolder) convertView.getTag(R.layout.listview_upload_record_item);
				}
			}
			else {
				if (convertView == null || convertView.getTag(R.layout.listview_upload_download_item) == null) {
					convertView = inflater.inflate(R.layout.listview_upload_download_item,
							parent, false);
					holder = new ViewHolder(convertView);
					convertView.setTag(R.layout.listview_upload_download_item, holder);
				}
				else {
					holder = (ViewHolder) convertView.getTag(R.layout.listview_upload_download_item);
				}
			}

			if (isAppPosition(position)) {
				final UploadTask item    = items.get(position);
				final DownloadTask   task    = item.downloadTask;

				// The row title is the item's filePath.
				holder.nameView.setText(item.filePath);

				if (task != null && ActionHelper.isPathValid(task.filePath)) {
					ImageLoadHelper.displayImage("file://" + task.filePath,
							holder.iconView, imageOptions);
				}
				else {
					setTaskIcon(holder.iconView, task, item.icon);
				}

				// The fileKey "-1" is shown as the unknown string, and any other value is
				// formatted by setFileSizeText.
				if ("-1".equals(item.fileKey)) {
					holder.sizeView.setText(R.string.unknown);
				}
				else {
					AppListAdapter.setFileSizeText(context, item.fileKey, holder.sizeView);
				}

				// With no name the text is cleared, so a recycled row does not keep the previous
				// row's time.
				if (holder.timeView != null && item.name != null) {
					holder.timeView.setText(context.getString(R.string.upload_time, item.name));
				}
				else if (holder.timeView != null) {
					holder.timeView.setText("");
				}

				updateItemState(holder, task);

				// The path line is shown only for selected items that have a task, and is hidden
				// otherwise so recycled rows do not keep it.
				if (!item.selected || task == null) {
					holder.pathView.setText("");
					holder.pathView.setVisibility(View.GONE);
				}
				else {
					holder.pathView.setText("位置: " + task.filePath);
					holder.pathView.setVisibility(View.VISIBLE);
				}
			}
			else {
				// Installed-app rows: the icon prefers the app's drawable, then its file path,
				// then the default icon.
				final InstalledApp app = extraItems.get(getExtraIndex(position));
				holder.nameView.setText(app.name);
				if (app.icon != null) {
					holder.iconView.setImageDrawable(app.icon);
				}
				else if (ActionHelper.isPathValid(app.path)) {
					ImageLoadHelper.displayImage("file://" + app.path, holder.iconView, imageOptions);
				}
				else {
					holder.iconView.setImageResource(R.drawable.app_default_icon_corner);
				}
				AppListAdapter.setFileSize(context, app.size, holder.sizeView);
				// Extra rows always use the open button style instead of a download state.
				holder.stateText.setBackgroundResource(R.drawable.listview_download_button_open_bg);
				holder.stateText.setTextColor(context.getResources().getColor(R.color.download_state_open_font_color));
				holder.stateText.setText(R.string.button_open);
				holder.pathView.setText("位置: " + app.path);
				holder.pathView.setVisibility(View.VISIBLE);
			}

			// Listeners are set again on every bind because rows are recycled; each one captures
			// this row's current position.
			holder.downloadLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					if (itemClickListener != null) {
						itemClickListener.onItemClick(v, position);
					}
				}
			});

			if (showDelete) {
				holder.deleteView.setVisibility(View.VISIBLE);
				holder.deleteView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						if (deleteClickListener != null) {
							deleteClickListener.onItemLongClick(v, position);
						}
					}
				});
			}
			else {
				// INVISIBLE keeps the delete view's space, so row width stays the same whether or
				// not delete is shown.
				holder.deleteView.setVisibility(View.INVISIBLE);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	public void setDeleteClickListener(OnItemLongClickListener clickListener) {
		this.deleteClickListener = clickListener;
	}

	public void setItemClickListener(ItemClickListener clickListener) {
		this.itemClickListener = clickListener;
	}

	/**
	 * Searches items in order for the first task with this downloadId and never searches extra
	 * rows. An id that is not found, or a row that is off screen and so has no child view, leaves
	 * the list unchanged.
	 */
	public void updateDownloadProgress(long downloadId) {
		try {
			int position = -1;
			DownloadTask task = null;
			AppLog.log(tag, "adapter updateview: downid=" + downloadId);

			for (int i = 0; i < items.size(); i++) {
				task = items.get(i).downloadTask;
				if (task != null && task.downloadId == downloadId) {
					position = i;
					break;
				}
			}

			if (position >= 0) {
				// The child index is relative to the first visible row: with position 12 and first
				// visible position 10, child 2 is redrawn.
				final View rowView = listView.getChildAt(position - listView.getFirstVisiblePosition());
				if (rowView != null) {
					// The tag key must match the one getView set for the current mode, or no
					// holder is found.
					ViewHolder holder = (ViewHolder) (uploadMode ?
										rowView.getTag(R.layout.listview_upload_record_item) :
										rowView.getTag(R.layout.listview_upload_download_item));

					if (holder != null) {
						AppLog.log(tag, "UploadFileAdapter 进度回调: 设置下载状态");
						updateItemState(holder, task);
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds this row's own views to the download holder base; timeView is not looked up here and is
	 * set by getView only for the record layout.
	 */
	static class ViewHolder extends AppListAdapter.DownloadViewHolder
	{
		ImageView iconView;
		TextView nameView;
		TextView timeView;
		TextView sizeView;
		ImageView deleteView;
		TextView pathView;
		View lineView;

		public ViewHolder(View view) {
			super(view);
			iconView = view.findViewById(R.id.gameIco);
			nameView = view.findViewById(R.id.gameName);
			sizeView = view.findViewById(R.id.sizeView);
			deleteView = view.findViewById(R.id.deleteView);
			pathView = view.findViewById(R.id.pathView);
			lineView = view.findViewById(R.id.lineView);
		}
	}
}
