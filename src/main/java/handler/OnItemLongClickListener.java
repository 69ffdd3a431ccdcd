package handler;

import android.view.View;

/**
 * Long click (or delete action) on a list row; position is the row's index in the adapter's data.
 */
public interface OnItemLongClickListener {
    /**
     * v is the long-clicked row's view.
     */
    void onItemLongClick(View v, int position);
}
