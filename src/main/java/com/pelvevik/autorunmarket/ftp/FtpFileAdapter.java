/*
 * Backs a list view of FTP entries, one row per FtpFileInfo in the list given to the constructor,
 * which is held by reference rather than copied. getView inflates or reuses a row, caching its
 * child views in a ViewHolder stored as the view's tag, then shows the name, either a folder label
 * or a formatted size, and the sync state in grey or red. Taps on a row's delete button pass that
 * row's position to the listener set through setDeleteListener, using OnItemLongClickListener as
 * the callback type. No listener means taps do nothing.
 */
package com.pelvevik.autorunmarket.ftp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.autorunmarket.adapter.AppListAdapter;
import com.pelvevik.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

import handler.OnItemLongClickListener;

public class FtpFileAdapter extends BaseAdapter {
	private final String TAG = FtpFileAdapter.class.getSimpleName();
	private Context context = null;
	private DisplayImageOptions imageOptions;
	private List<FtpFileInfo> files;
	private LayoutInflater inflater = null;
	private OnItemLongClickListener deleteListener = null;

	public FtpFileAdapter(Context context, List<FtpFileInfo> files) {
		this.context = context;
		this.files = files;
		imageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.app_default_icon_corner)
				.showImageOnFail(R.drawable.app_default_icon_corner)
				.cacheInMemory(false)
				.cacheOnDisk(false)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		inflater = LayoutInflater.from(context);
	}

	public void setDeleteListener(OnItemLongClickListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return files == null ? 0 : files.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		try {
			// An empty list returns no row view at all.
			if (files.size() == 0) {
				return null;
			}
			
			// The constructor already sets the inflater, so this only re-creates it if it was
			// lost.
			if (this.inflater == null) {
				this.inflater = LayoutInflater.from(this.context);
			}
			
			ViewHolder holder = null;
			// A recycled view without a holder tag is not cast; a fresh row is inflated instead.
			if (view == null || view.getTag() == null) {
				view = this.inflater.inflate(R.layout.listview_ftp_file_item, parent, false);
				holder = new ViewHolder(view);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			FtpFileInfo ftpFile = files.get(position);
			holder.name.setText(ftpFile.name);
			// The icon is reset on every bind so a recycled row never keeps an image from an
			// earlier entry.
			holder.icon.setImageResource(R.drawable.app_default_icon_corner);
			
			// Directories show a fixed folder label; files pass their byte count to
			// AppListAdapter.setFileSize to fill the size view.
			if (ftpFile.directory) {
				holder.size.setText(R.string.folder);
			} else {
				AppListAdapter.setFileSize(context, ftpFile.size, holder.size);
			}
			
			if (ftpFile.synced) {
				holder.stateDesc.setText(R.string.synchronous_succ);
				holder.stateDesc.setTextColor(Color.parseColor("#b7b7b7"));
				holder.deleteButton.setVisibility(View.INVISIBLE);
			} else {
				holder.stateDesc.setText(R.string.need_synchronous_fail);
				holder.stateDesc.setTextColor(Color.RED);
				holder.deleteButton.setVisibility(View.INVISIBLE);
			}
			
			// The listener is set again on every bind so it captures this position; a recycled
			// row's old listener is replaced.
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (deleteListener != null) {
						deleteListener.onItemLongClick(v, position);
					}
				}
			});

		} catch (Exception e) {
			// A failure while binding is only printed, and whatever view exists so far is still
			// returned.
			e.printStackTrace();
		}

		return view;
	}


	/**
	 * Looks up the row's child views once per inflated row so later binds skip findViewById.
	 */
	static class ViewHolder {
		ImageView icon;
		TextView name;
		TextView size;
		TextView stateDesc;
		ImageView deleteButton;
		View line;

		public ViewHolder(View view) {
			icon = view.findViewById(R.id.gameIco);
			name = view.findViewById(R.id.gameName);
			size = view.findViewById(R.id.sizeView);
			stateDesc = view.findViewById(R.id.stateDesView);
			deleteButton = view.findViewById(R.id.deleteView);
			line = view.findViewById(R.id.lineView);
		}
	}
}
