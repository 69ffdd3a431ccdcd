package handler;

import android.view.View;

/**
 * Click on a list row; position is the row's index in the adapter's data.
 */
public interface ItemClickListener {
    /**
     * v is the clicked row's view.
     */
    void onItemClick(View v, int position);
}
