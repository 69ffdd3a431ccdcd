/*
 * Backs a ListView of download tasks. Each row shows the task's name, icon, total size and
 * download state, plus a delete button. getView binds a row through a DownloadHolder stored in the
 * row's tag, and updateItemView later finds that holder by download id to refresh only the visible
 * row. Row taps and delete taps go, with the row position, to the listeners set through
 * setRowClickListener and setDeleteListener. State binding is delegated to
 * AppListAdapter.bindDownloadState; this class adds a single-instance dialog for a completed APK
 * whose install failed and was aborted, and static helpers that map DownloadManager error reasons
 * to string resources.
 */
package com.pelvevik.autorunmarket.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.download.manager.DownloadTask;
import com.pelvevik.autorunmarket.bean.SelectableTask;
import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.autorunmarket.fragment.DownLoadFragment;
import com.pelvevik.autorunmarket.tool.DialogUtils;
import com.pelvevik.autorunmarket.tool.ImageLoadHelper;
import com.pelvevik.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import handler.ItemClickListener;
import handler.OnItemLongClickListener;

import java.util.List;

/**
 * 下载列表适配器
 * 
 */
public class DownloadAdapter extends BaseAdapter {

	private static final String TAG = DownloadAdapter.class.getSimpleName();

	/**
	 * Used as the owner of the install-failure dialog; release() sets it to null.
	 */
	private Activity activity;
	
	/**
	 * Application context taken from the activity, used for inflation and resource lookups.
	 */
	private Context context;
	
	private ListView listView;

	/**
	 * The same corner icon is shown while loading, for an empty uri and on failure; images are
	 * cached on disk only and decoded as RGB_565.
	 */
	private DisplayImageOptions imageOptions;

	private LayoutInflater inflater = null;

	/**
	 * The caller's list is stored as given, not copied, so the caller's changes appear after
	 * notifyDataSetChanged.
	 */
	private List<SelectableTask> items;
	
	/**
	 * Holds the last dialog opened by updateDownloadState so a second one is not opened while it
	 * is still showing.
	 */
	private AlertDialog dialog = null;
	
	private ItemClickListener rowClickListener = null;
	
	private OnItemLongClickListener deleteListener = null;

	public DownloadAdapter(Activity activity,
			List<SelectableTask> items, ListView listView) {
		this.activity = activity;
		this.context = activity.getApplicationContext();
		this.items = items;
		this.listView = listView;
		inflater = LayoutInflater.from(context);

		imageOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.app_default_icon_corner)
				.showImageForEmptyUri(R.drawable.app_default_icon_corner)
				.showImageOnFail(R.drawable.app_default_icon_corner)
				.cacheInMemory(false).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * Returns a message for the download's DownloadManager error reason. It returns null when the
	 * reason is not one of the three accepted by isKnownErrorCode, and also when the lookup
	 * throws.
	 */
	private static String getErrorMessage(Context context, long downloadId) {
		String errorMessage = null;
		try {
			int errorCode = AppConfig.getDownloadManager().getErrorReason(downloadId);
			if (isKnownErrorCode(errorCode)) {
				Resources res = context.getResources();
				if (errorCode == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
					errorMessage = res
							.getString(R.string.download_fail_error_space);
				} else if (errorCode == DownloadManager.ERROR_DEVICE_NOT_FOUND) {
					errorMessage = res
							.getString(R.string.download_fail_error_device_not_found);
				} else if (errorCode == DownloadManager.ERROR_FILE_ALREADY_EXISTS) {
					errorMessage = res
							.getString(R.string.download_fail_error_file_already_exists);
				} else if (errorCode == DownloadManager.ERROR_FILE_ERROR) {
					errorMessage = res
							.getString(R.string.download_fail_error_file_error);
				} else if (errorCode == DownloadManager.ERROR_UNKNOWN) {
					errorMessage = res.getString(R.string.download_fail_unknown);
				} else {
					errorMessage = res.getString(R.string.download_fail_unknown);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return errorMessage;
	}

	// 1006: 空间不足, 1007: 设备未找到, 1009: 文件已存在
	private static boolean isKnownErrorCode(int errorCode) {
		switch (errorCode) {
		case DownloadManager.ERROR_INSUFFICIENT_SPACE:
		case DownloadManager.ERROR_DEVICE_NOT_FOUND:
		case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
			return true;
		}
		return false;
	}

	/**
	 * Writes the failure text for a task into textView. Insufficient space and device not found
	 * always show their message. Every other reason shows a message only while isDownloadFailed is
	 * true; otherwise the text is set to an empty string. For example, ERROR_FILE_ERROR on a task
	 * that has not failed gives "". A null task leaves the view untouched, and any exception is
	 * printed and swallowed.
	 */
	public static void bindErrorText(DownloadTask aDownloadTask,
			TextView textView) {
		if (aDownloadTask != null) {
			try {
				int errorCode = AppConfig.getDownloadManager()
						.getErrorReason(aDownloadTask.downloadId);
				if (errorCode == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
					setTextResource(textView, R.string.download_fail_error_space);
				} else if (errorCode == DownloadManager.ERROR_DEVICE_NOT_FOUND) {
					setTextResource(textView, R.string.download_fail_error_device_not_found);
				} else if (errorCode == DownloadManager.ERROR_FILE_ALREADY_EXISTS) {
					if (aDownloadTask.isDownloadFailed()) {
						setTextResource(textView, R.string.download_fail_error_file_already_exists);
					} else {
						setTextIfPresent(textView, "");
					}
				} else if (errorCode == DownloadManager.ERROR_FILE_ERROR) {
					if (aDownloadTask.isDownloadFailed()) {
						setTextResource(textView, R.string.download_fail_error_file_error);
					} else {
						setTextIfPresent(textView, "");
					}
				} else if (errorCode == DownloadManager.ERROR_UNKNOWN) {
					if (aDownloadTask.isDownloadFailed()) {
						setTextResource(textView, R.string.download_fail_unknown);
					} else {
						setTextIfPresent(textView, "");
					}
				} else {
					if (aDownloadTask.isDownloadFailed()) {
						setTextResource(textView, R.string.download_fail_unknown);
					} else {
						setTextIfPresent(textView, "");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A null view or a resource id of -1 leaves the view unchanged.
	 */
	private static void setTextResource(TextView aTV, int aResId) {
		if (aTV != null) {
			if (aResId != -1) {
				aTV.setText(aResId);
			}
		}
	}

	/**
	 * A null view or null text leaves the view unchanged.
	 */
	private static void setTextIfPresent(TextView aTV, String aText) {
		if (aTV != null) {
			if (aText != null) {
				aTV.setText(aText);
			}
		}
	}

	/**
	 * 附加下载信息到控件
	 * 
	 * @param holder
	 * @param downloadTask
	 */
	private void updateDownloadState(DownloadHolder holder,
			DownloadTask downloadTask) {
		// A null task is only logged. Otherwise the row's state is bound, and exceptions are
		// printed rather than thrown.
		try {
			if (downloadTask == null) {
				AppLog.log(TAG, "setDownLoadState task is null");
				return;
			}

			AppListAdapter.bindDownloadState(context, holder, downloadTask);
			// Only a successful APK download whose install failed and whose task was aborted opens
			// the no-space install dialog.
			if (downloadTask.state == DownloadManager.STATUS_SUCCESSFUL && downloadTask.isApk()) {
				if (downloadTask.isInstallFailed()
						&& downloadTask.isTaskAborted()) {
					// The dialog opens only when none is showing, so repeated state updates for
					// the same task do not stack dialogs.
					if (dialog == null || !dialog.isShowing()) {
						dialog = DialogUtils
								.showMessageDialog(activity, downloadTask.gameName,
										R.string.download_install_failed_no_space,
										null);
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops the reference to the activity so the adapter no longer keeps it alive.
	 */
	public void release() {
		this.activity = null;
	}
	
	public void setDeleteListener(OnItemLongClickListener listener){
		this.deleteListener = listener;
	}
	
	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the SelectableTask wrapper, not its DownloadTask; List.get throws for an
		// out-of-range position.
		if (items != null)
			return items.get(position);
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so an id follows the row slot, not the task.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		DownloadHolder holder = null;
		try {
			if (inflater == null)
				inflater = LayoutInflater.from(context);
			// A recycled view is reused only if it carries a holder tag. Otherwise a new row is
			// inflated and tagged, and updateItemView depends on that tag to reach the holder.
			if (convertView != null && convertView.getTag() != null) {
				holder = (DownloadHolder) convertView.getTag();
			} else {
				convertView = inflater.inflate(
						R.layout.listview_game_download_item, parent, false);
				holder = new DownloadHolder(convertView);
				convertView.setTag(holder);
			}
			SelectableTask selectableTask = items.get(position);
			DownloadTask downloadTask = selectableTask.task;
			holder.nameView.setText(downloadTask.gameName);
			
			//set icon
			if(DownLoadFragment.isRemovable(downloadTask)){
				AppListAdapter2.setTaskIcon(holder.iconView, downloadTask, selectableTask.icon);
				holder.iconView.setTag("");
			}else{
				ImageLoadHelper.displayImage(downloadTask.taskName,
						holder.iconView, imageOptions);
			}

			AppListAdapter.setFileSizeText(context, downloadTask.totalSize,
					holder.sizeView);

			updateDownloadState(holder, downloadTask);
			// Listeners are set again on every bind because the view may be recycled from another
			// position; the final position captured here is what the callbacks report.
			holder.downloadLayout.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					if(rowClickListener!=null){
						rowClickListener.onItemClick(v, position);
					}
				}
				
			});
			
			// The delete button is always visible in this list.
			if(holder.deleteView.getVisibility()!=View.VISIBLE){
				holder.deleteView.setVisibility(View.VISIBLE);
			}
			holder.deleteView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(deleteListener!=null){
						deleteListener.onItemLongClick(v, position);
					}
				}
			});

		} catch (Exception e) {
			// A failure during binding is printed, and the possibly partly bound view is still
			// returned.
			e.printStackTrace();
		}
		return convertView;
	}
	
	public void setRowClickListener(ItemClickListener l){
		this.rowClickListener = l;
	}

	/**
	 * downloadLayout is inherited from AppListAdapter.DownloadViewHolder, whose constructor also
	 * receives the row view.
	 */
	static class DownloadHolder extends AppListAdapter.DownloadViewHolder {
		TextView nameView;
		TextView sizeView;
		ImageView deleteView;
		ImageView iconView;
		View lineView;

		public DownloadHolder(View convertView) {
			super(convertView);
			iconView = convertView.findViewById(R.id.gameIco);
			nameView = convertView.findViewById(R.id.gameName);
			sizeView = convertView.findViewById(R.id.sizeView);
			deleteView = convertView.findViewById(R.id.deleteView);
			lineView = convertView.findViewById(R.id.lineView);
		}
	}

	/**
	 * Refreshes one on-screen row for a download id without rebinding the whole list. It takes the
	 * first item whose task has that downloadId and converts its adapter position into a ListView
	 * child index. Example: a match at position 12 with first visible position 10 updates child 2.
	 * If the row is scrolled off screen, getChildAt returns null and nothing is updated.
	 */
	public void updateItemView(long downId) {

		try {
			AppLog.log(TAG, "adapter updateview: downid=" + downId);
			int pos = -1;
			DownloadTask task = null;
			for (int i = 0; i < items.size(); i++) {
				task = items.get(i).task;
				if (task != null && task.downloadId == downId) {
					pos = i;
					break;
				}
			}

			if (pos >= 0) {
				View view = listView.getChildAt(pos
						- listView.getFirstVisiblePosition());
				if (view != null) {
					DownloadHolder holder = (DownloadHolder) view.getTag();
					if (holder != null) {
						AppLog.log(TAG,
								"DownLoadAdapter 进度回调: 设置下载状态");
						updateDownloadState(holder, task);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
