/*
 * Binds a list of AppInfo items to rows that show an icon, a name, a formatted size and a selected
 * or unselected mark. The list is held by reference, so its owner changes it in place and then
 * calls a notify method. Rows are recycled through a ViewHolder stored in each view's tag.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.market.R;

import app.model.AppInfo;

import java.util.List;

public class UploadFileAdapter extends BaseAdapter {
    private static final String TAG = UploadFileAdapter.class.getSimpleName();
    private List<AppInfo> files;
    private Context context;

    public UploadFileAdapter(Context context, List<AppInfo> files) {
        this.context = context;
        // Keeps the caller's list object, so changes the owner makes to it appear after the next
        // notify call.
        this.files = files;

    }

    static class ViewHolder {
        ImageView icon;
        TextView nameView;
        TextView sizeView;
        ImageView selectView;
    }

    @Override
    public int getCount() {
        // A null list is shown as an empty list.
        if (files == null) {
            return 0;
        } else {
            return files.size();
        }
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The position also serves as the id, so ids stay stable only while the list order does
        // not change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        try {
            // A recycled view that has no ViewHolder tag is inflated again, so only views built
            // here are reused.
            if (convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.listview_select_upload_file_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.icon = convertView.findViewById(R.id.imageView);
                viewHolder.nameView = convertView.findViewById(R.id.nameView);
                viewHolder.sizeView = convertView.findViewById(R.id.sizeView);
                viewHolder.selectView = convertView.findViewById(R.id.selectView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            AppInfo file = files.get(position);
            // Items with no icon show the default icon.
            if (file.icon != null) {
                viewHolder.icon.setImageDrawable(file.icon);
            } else {
                viewHolder.icon.setImageResource(R.drawable.app_default_icon_corner);
            }
            viewHolder.nameView.setText(file.name);
            // Turns the byte count into short text with a unit, so 2048 bytes reads as about 2 kB.
            viewHolder.sizeView.setText(Formatter.formatFileSize(context, file.size));
            // The mark depends only on each item's selected flag. The owner must set the flags and
            // notify for the marks to change.
            if (file.selected) {
                viewHolder.selectView.setImageResource(R.drawable.listview_select_upload_file_item_select_icon);
            } else {
                viewHolder.selectView.setImageResource(R.drawable.listview_select_upload_file_item_unselect_icon);
            }
        } catch (Exception e) {
            // A binding error is printed, and the view is still returned even if it was only
            // partly bound.
            e.printStackTrace();
        }
        return convertView;
    }
}
