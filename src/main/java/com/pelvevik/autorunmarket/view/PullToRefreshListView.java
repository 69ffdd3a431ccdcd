package com.pelvevik.autorunmarket.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevik.market.R;

/**
 * ListView with a pull-to-refresh header and a load-more footer. The header is always row 0, so
 * adapter row i is list position i + 1. Pulling the header down past its height and letting go
 * calls OnRefreshListener; scrolling to the last row calls OnLoadMoreListener.
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    // the finger moves this many times as far as the header grows
    private static final float PULL_RESISTANCE = 2.0f;

    private TextView headerText;
    private TextView footerText;
    private int refreshHeight;

    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean refreshEnabled = true;
    private boolean loadMoreEnabled = true;
    private boolean refreshing = false;
    private boolean loadingMore = false;
    private boolean noMoreData = false;

    private float startY = -1;
    private boolean pulling = false;
    private int lastVisibleItem = -1;

    public PullToRefreshListView(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // 60dp, e.g. 120px at density 2. This is both the pull distance that triggers a refresh
        // and the height of the visible header and footer.
        refreshHeight = (int) (60 * context.getResources().getDisplayMetrics().density);

        // The rows are wrapped in a LinearLayout: a list row of height 0 is measured at its
        // natural height, a child of height 0 inside the wrapper is not.
        LinearLayout header = new LinearLayout(context);
        headerText = new TextView(context);
        headerText.setGravity(Gravity.CENTER);
        headerText.setText(R.string.pull_to_refresh);
        header.addView(headerText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        // Not selectable, so the header never reacts as a row click.
        addHeaderView(header, null, false);

        LinearLayout footer = new LinearLayout(context);
        footerText = new TextView(context);
        footerText.setGravity(Gravity.CENTER);
        footerText.setText(R.string.loading_more);
        footer.addView(footerText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        addFooterView(footer, null, false);

        // The list listens to its own scrolling. An outside setOnScrollListener would replace this
        // and disable load-more.
        super.setOnScrollListener(this);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    public void setRefreshEnabled(boolean enabled) {
        this.refreshEnabled = enabled;
        // While refreshing, the header stays until finishRefresh.
        if (!enabled && !refreshing) {
            setRowHeight(headerText, 0);
        }
    }

    public void setLoadMoreEnabled(boolean enabled) {
        this.loadMoreEnabled = enabled;
    }

    /**
     * Ends a refresh and hides the header; success only tells whether the data came.
     */
    public void finishRefresh(boolean success) {
        refreshing = false;
        pulling = false;
        headerText.setText(R.string.pull_to_refresh);
        setRowHeight(headerText, 0);
    }

    /**
     * Ends a load-more and hides the footer. With noMore true, load-more stays off until a later
     * call passes false.
     */
    public void stopLoadMore(boolean noMore) {
        loadingMore = false;
        noMoreData = noMore;
        setRowHeight(footerText, 0);
    }

    private void setRowHeight(TextView row, int height) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) row.getLayoutParams();
        // Only a real change requests a layout, not every move event.
        if (params.height != height) {
            params.height = height;
            row.setLayoutParams(params);
        }
    }

    private boolean isAtTop() {
        // Row 0 must be fully in view. An empty list counts as at the top.
        return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Recorded here too, because when a row takes the down, onTouchEvent may not see it.
            startY = ev.getY();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!refreshEnabled || refreshing || refreshListener == null) {
                    break;
                }
                // Until the list reaches the top, the start point follows the finger, so the pull
                // counts from there.
                if (!pulling && !isAtTop()) {
                    startY = ev.getY();
                    break;
                }
                // -1 means no down was seen for this gesture.
                if (startY < 0) {
                    startY = ev.getY();
                }
                // e.g. a 300px drag gives a 150px header. At density 2 that passes the 120px
                // refreshHeight, so the text switches to release.
                int pull = (int) ((ev.getY() - startY) / PULL_RESISTANCE);
                if (pull > 0) {
                    pulling = true;
                    setRowHeight(headerText, pull);
                    headerText.setText(pull >= refreshHeight ? R.string.release_to_refresh : R.string.pull_to_refresh);
                    // Consumed so the list does not scroll while the header grows.
                    return true;
                }
                // Dragging back above the start point collapses the header and hands moves back to
                // the list.
                if (pulling) {
                    pulling = false;
                    setRowHeight(headerText, 0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                startY = -1;
                if (pulling) {
                    pulling = false;
                    // A cancel never starts a refresh, however far the header was pulled.
                    boolean release = ev.getActionMasked() == MotionEvent.ACTION_UP
                            && headerText.getLayoutParams().height >= refreshHeight;
                    // The list saw the down but not the pull, so it is cancelled rather than
                    // taking the release as a tap on a row.
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(ev);
                    if (release) {
                        refreshing = true;
                        // The header is held at refreshHeight until finishRefresh.
                        setRowHeight(headerText, refreshHeight);
                        headerText.setText(R.string.refreshing);
                        refreshListener.onRefresh();
                    } else {
                        setRowHeight(headerText, 0);
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Coming to rest on the last row also loads more, e.g. after a fling.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && isLastRowVisible(getLastVisiblePosition())) {
            loadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A list position, counting the header and footer rows.
        int last = firstVisibleItem + visibleItemCount - 1;
        // Only a move towards the end loads more, so a failed load is not retried by every layout.
        if (visibleItemCount > 0 && last > lastVisibleItem && isLastRowVisible(last)) {
            loadMore();
        }
        lastVisibleItem = last;
    }

    private boolean isLastRowVisible(int lastVisiblePosition) {
        // e.g. count 12 with header and footer is 10 rows, and the last data row is at position
        // 10. An empty list never loads more.
        int rows = getCount() - getHeaderViewsCount() - getFooterViewsCount();
        return rows > 0 && lastVisiblePosition >= getHeaderViewsCount() + rows - 1;
    }

    private void loadMore() {
        // At most one load at a time, none during a refresh, and none after stopLoadMore(true).
        if (!loadMoreEnabled || noMoreData || loadingMore || refreshing || loadMoreListener == null) {
            return;
        }
        loadingMore = true;
        // The footer reuses refreshHeight and stays shown until stopLoadMore.
        setRowHeight(footerText, refreshHeight);
        loadMoreListener.onLoadMore();
    }
}
