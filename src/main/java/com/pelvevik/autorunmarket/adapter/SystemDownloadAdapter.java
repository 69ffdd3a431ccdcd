/*
 * Backs a list of InstalledApp entries, showing each one's name, icon, size, last-modified time
 * and a delete button. getView reuses a SystemDownloadHolder stored in the row's tag. The icon
 * comes from the entry's preloaded drawable, or else from the file at its path through the image
 * loader, and modifiedTime is formatted with one SimpleDateFormat held by the adapter. Delete taps
 * go with the row position to the listener set through setDeleteListener; the class defines no row
 * click listener.
 */
package com.pelvevik.autorunmarket.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.autorunmarket.bean.InstalledApp;
import com.pelvevik.autorunmarket.tool.ActionHelper;
import com.pelvevik.autorunmarket.tool.ImageLoadHelper;
import com.pelvevik.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import handler.OnItemLongClickListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SystemDownloadAdapter extends BaseAdapter {

	private static final String TAG = SystemDownloadAdapter.class
			.getSimpleName();
	private Context context;
	private List<InstalledApp> items;

	private LayoutInflater inflater = null;
	private DisplayImageOptions imageOptions;
	private OnItemLongClickListener deleteListener = null;
	/**
	 * The year-month-day hour:minute pattern uses the default time zone; this single instance is
	 * used for every row bound in getView.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");

	public SystemDownloadAdapter(Activity activity, List<InstalledApp> items) {
		this.context = activity.getApplicationContext();
		this.items = items;

		this.imageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.app_default_icon_corner)
				.showImageOnFail(R.drawable.app_default_icon_corner)
				.cacheInMemory(false).cacheOnDisk(false)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		inflater = LayoutInflater.from(context);
	}

	public void setDeleteListener(OnItemLongClickListener l) {
		this.deleteListener = l;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		SystemDownloadHolder holder = null;
		try {
			// An empty list returns null before any view is inflated.
			if (items.size() == 0) {
				return null;
			}
			if (inflater == null)
				inflater = LayoutInflater.from(context);
			// A recycled view is reused only if it carries a holder tag; otherwise a new row is
			// inflated and tagged.
			if (convertView != null && convertView.getTag() != null) {
				holder = (SystemDownloadHolder) convertView.getTag();
			} else {
				convertView = inflater.inflate(
						R.layout.listview_system_download_item, parent, false);
				holder = new SystemDownloadHolder(convertView);
				convertView.setTag(holder);
			}
			InstalledApp info = items.get(position);
			holder.nameView.setText(info.name);
			Drawable icon = info.icon;
			// A load started for the row's earlier item is dropped, so it cannot show up here later.
			ImageLoader.getInstance().cancelDisplayTask(holder.iconView);
			// The icon comes from the preloaded drawable first, then from the file at info.path if
			// ActionHelper.isPathValid accepts it, and otherwise from the default corner icon.
			if (icon != null) {
				holder.iconView.setImageDrawable(icon);
			} else {
				if (ActionHelper.isPathValid(info.path)) {
					ImageLoadHelper.displayImage("file://" + info.path,
							holder.iconView, imageOptions);
				} else {
					holder.iconView
							.setImageResource(R.drawable.app_default_icon_corner);
				}
			}

			AppListAdapter.setFileSize(context, info.size,
					holder.sizeView);
			// modifiedTime is passed to java.util.Date, which reads it as milliseconds since the
			// epoch.
			String time = dateFormat.format(new Date(
					info.modifiedTime));
			holder.stateView.setText(time);
			// The delete button is always shown, and its listener is replaced on each bind so the
			// captured position matches the current entry.
			holder.deleteView.setVisibility(View.VISIBLE);
			holder.deleteView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (deleteListener != null) {
						deleteListener.onItemLongClick(v, position);
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * Unlike the other adapters' holders, this one does not extend
	 * AppListAdapter.DownloadViewHolder; stateView shows the formatted modified time.
	 */
	static class SystemDownloadHolder {
		TextView nameView;
		TextView stateView;
		TextView sizeView;
		ImageView deleteView;
		ImageView iconView;
		View lineView;

		public SystemDownloadHolder(View convertView) {
			iconView = convertView.findViewById(R.id.gameIco);
			nameView = convertView.findViewById(R.id.gameName);
			sizeView = convertView.findViewById(R.id.sizeView);
			stateView = convertView.findViewById(R.id.stateDesView);
			deleteView = convertView.findViewById(R.id.deleteView);
			lineView = convertView.findViewById(R.id.lineView);
		}
	}

}
