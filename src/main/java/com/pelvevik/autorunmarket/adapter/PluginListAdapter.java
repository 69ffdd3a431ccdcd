/*
 * Backs a ListView of AppCommand entries; each row shows the command's name, an icon loaded from
 * its icon value, and its desc text. getView reuses a PluginHolder stored in the row's tag and
 * reports row taps with the position through ClickThrottle to the ItemClickListener. Whether the
 * delete button appears is fixed by the showDelete flag passed to the constructor. When it is
 * shown, its taps go with the position to the OnItemLongClickListener set through
 * setDeleteListener.
 */
package com.pelvevik.autorunmarket.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevik.autorunmarket.bean.AppCommand;
import com.pelvevik.autorunmarket.tool.ImageLoadHelper;
import com.pelvevik.autorunmarket.view.listener.ClickThrottle;
import com.pelvevik.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import handler.ItemClickListener;
import handler.OnItemLongClickListener;

import java.util.List;

/**
 * 插件列表适配器
 * 
 */
public class PluginListAdapter extends BaseAdapter {

	private final String TAG = PluginListAdapter.class.getSimpleName();
	private Context context;
	private ListView listView;

	private DisplayImageOptions imageOptions;

	private LayoutInflater inflater = null;

	private List<AppCommand> items;

	private ItemClickListener rowClickListener = null;

	private OnItemLongClickListener deleteListener = null;
	private boolean showDelete = false;

	public PluginListAdapter(Activity activity, List<AppCommand> items,
			ListView listView, boolean showDelete) {
		this.context = activity.getApplicationContext();
		this.items = items;
		this.listView = listView;
		this.showDelete = showDelete;
		inflater = LayoutInflater.from(context);

		// Empty uri, failure and loading all show the same corner icon; images are cached on disk
		// only and decoded as RGB_565.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.app_default_icon_corner)
				.showImageOnFail(R.drawable.app_default_icon_corner)
				.showImageOnLoading(R.drawable.app_default_icon_corner)
				.cacheInMemory(false).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	public void release() {
	}

	public void setDeleteListener(OnItemLongClickListener listener) {
		this.deleteListener = listener;
	}

	public void setRowClickListener(ItemClickListener l) {
		this.rowClickListener = l;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		// Always returns null; the listeners receive only the view and the position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		PluginHolder holder = null;
		try {
			if (inflater == null)
				inflater = LayoutInflater.from(context);
			if (convertView != null && convertView.getTag() != null) {
				holder = (PluginHolder) convertView.getTag();
			} else {
				convertView = inflater.inflate(
						R.layout.listview_plugin_list_item, parent, false);
				holder = new PluginHolder(convertView);
				// timeView is looked up here rather than in PluginHolder, so it is assigned only
				// on fresh inflation; a recycled row brings back a holder that already has it.
				holder.timeView = convertView.findViewById(R.id.timeView);
				convertView.setTag(holder);
			}
			AppCommand appCommand = items.get(position);
			holder.nameView.setText(appCommand.name);
			ImageLoadHelper.displayImage(appCommand.icon, holder.iconView, imageOptions);

			// A null desc sets empty text, so a recycled row does not keep the previous entry's
			// description.
			if (appCommand.desc != null) {
				holder.timeView.setText(appCommand.desc);
			} else {
				holder.timeView.setText("");
			}

			// The row listener is wrapped by ClickThrottle.createWithInterval with 1000 as the
			// interval and is replaced on each bind, so the captured position matches the current
			// entry.
			holder.downloadLayout
					.setOnClickListener(ClickThrottle.createWithInterval(
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									if (rowClickListener != null) {
										rowClickListener.onItemClick(v, position);
									}
								}

							}, 1000));

			// INVISIBLE hides the button but still reserves its space in the layout.
			if (this.showDelete) {
				holder.deleteView.setVisibility(View.VISIBLE);
				holder.deleteView
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (deleteListener != null) {
									deleteListener.onItemLongClick(v, position);
								}
							}
						});
			} else {
				holder.deleteView.setVisibility(View.INVISIBLE);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * Uses the same view ids as the download row; timeView is assigned by getView after
	 * construction.
	 */
	static class PluginHolder extends AppListAdapter.DownloadViewHolder {
		TextView nameView;
		TextView timeView;
		TextView sizeView;
		ImageView deleteView;
		ImageView iconView;
		View lineView;

		public PluginHolder(View convertView) {
			super(convertView);
			iconView = convertView.findViewById(R.id.gameIco);
			nameView = convertView.findViewById(R.id.gameName);
			sizeView = convertView.findViewById(R.id.sizeView);
			deleteView = convertView.findViewById(R.id.deleteView);
			lineView = convertView.findViewById(R.id.lineView);
		}
	}

}
