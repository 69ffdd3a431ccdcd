/*
 * List adapter that shows AppSummary entries as rows with a title, an icon, a file size and a
 * visible download area. getView recycles rows through a ViewHolder stored as the view's tag and
 * binds the entry at the given position. It loads the icon through ImageLoadHelper, using options
 * built once in the constructor. AppListAdapter.setFileSizeText formats each row's size text.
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
import android.widget.TextView;

import com.pelvevik.autorunmarket.bean.AppSummary;
import com.pelvevik.autorunmarket.tool.ImageLoadHelper;
import com.pelvevik.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class GameListAdapter extends BaseAdapter {
	private static final String TAG = GameListAdapter.class.getSimpleName();
	private Context context;
	private LayoutInflater inflater = null;
	private List<AppSummary> games;
	private DisplayImageOptions imageOptions;
	public GameListAdapter(Activity activity, List<AppSummary> games) {
		// Keeps the application context, not the activity, for inflating rows and formatting
		// sizes.
		this.context = activity.getApplicationContext();
		this.games = games;
		// The stub, empty-URI and failure cases all show the same default icon. Images are cached
		// on disk but not in memory, and RGB_565 uses 2 bytes per pixel instead of the 4 that
		// ARGB_8888 uses.
		this.imageOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.app_default_icon_corner)
				.showImageForEmptyUri(R.drawable.app_default_icon_corner)
				.showImageOnFail(R.drawable.app_default_icon_corner).cacheInMemory(false).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list asks for no rows.
		return this.games == null ? 0 : this.games.size();
	}

	@Override
	public Object getItem(int i) {
		return null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View contentView = convertView;
		try {
			if (this.games.size() == 0) {
				return null;
			}

			ViewHolder holder;
			if (this.inflater == null) {
				this.inflater = LayoutInflater.from(this.context);
			}
			// A recycled view that carries no ViewHolder tag is treated as if there were no view,
			// and a fresh row is inflated.
			if (contentView == null || contentView.getTag() == null) {
				contentView = this.inflater.inflate(R.layout.listview_game_common_item, parent, false);

				holder = new ViewHolder(contentView);
				contentView.setTag(holder);
			} else {
				holder = (ViewHolder) contentView.getTag();
			}

			AppSummary game = this.games.get(position);
			holder.name.setText(game.title);
			ImageLoadHelper.displayImage(game.iconUrl, holder.icon, this.imageOptions);
			// The entry's size is passed together with the context and the target TextView, and
			// the helper sets the text itself.
			AppListAdapter.setFileSizeText(this.context, game.size, holder.size);
			holder.downloadLayout.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			// A binding failure is only printed, and the row is returned bound as far as it got.
			e.printStackTrace();
		}

		return contentView;
	}

	/**
	 * The downloadLayout shown in getView is inherited from AppListAdapter.DownloadViewHolder.
	 */
	static class ViewHolder extends AppListAdapter.DownloadViewHolder {
		ImageView icon;
		TextView name;
		TextView size;
		View divider;

		public ViewHolder(View convertView) {
			super(convertView);
			icon = convertView.findViewById(R.id.gameIco);
			name = convertView.findViewById(R.id.gameName);
			size = convertView.findViewById(R.id.sizeView);
			divider = convertView.findViewById(R.id.lineView);
		}
	}
}
