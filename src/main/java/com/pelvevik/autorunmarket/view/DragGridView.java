/*
 * Extends GridView so an item can be long-pressed and dragged to a new place, reordering the
 * adapter's list as it moves. dispatchTouchEvent sees each touch first: on down it records the
 * item under the finger, snapshots it as a bitmap and schedules longPressRunnable; leaving the
 * item or lifting the finger cancels that. Once the runnable fires, the item is hidden and a
 * translucent copy is added to the window. onTouchEvent then consumes moves, dragging the copy,
 * reordering and animating the cells it crosses, and auto-scrolling near the edges. Lifting ends
 * the drag and reports onDragEnd if anything moved.
 */
package com.pelvevik.autorunmarket.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Service;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class DragGridView extends GridView {
    private static final int SCROLL_STEP = 20;
    /**
     * Milliseconds a finger must rest on an item before dragging starts; setLongPressDelay changes
     * it.
     */
    private long longPressDelay = 1000;
    private boolean isDragging = false;
    /**
     * downX and downY are the touch-down point and moveX and moveY the latest drag point, all in
     * this view's coordinates. dragPosition is the adapter position the dragged item currently
     * holds.
     */
    private int downX;
    private int downY;
    private int moveX;
    private int moveY;
    private int dragPosition;

    private Handler handler = new Handler();

    private View dragItemView = null;

    /**
     * Finger offset inside the touched item, so the floating copy keeps the same point under the
     * finger.
     */
    private int itemOffsetY;
    private int itemOffsetX;
    /**
     * Screen position minus view position of the touch, used to turn view coordinates into window
     * coordinates.
     */
    private int rawOffsetY;
    private int rawOffsetX;

    private int statusBarHeight;

    /**
     * Set on each touch-down to one fifth and four fifths of the grid height; above the first or
     * below the second the grid auto-scrolls.
     */
    private int upScrollBorder;
    private int downScrollBorder;


    private ImageView dragImage;
    private WindowManager.LayoutParams dragLayoutParams;

    private Bitmap dragBitmap;
    private WindowManager windowManager;
    private Vibrator vibrator;
    private DragGridAdapter dragAdapter;

    /**
     * canReorder is false while a reorder animation runs, so no new swap starts mid-animation.
     * hasPendingReorder records that at least one swap happened during the current drag.
     */
    private boolean canReorder = true;
    private boolean hasPendingReorder = false;

    /**
     * Copies of the grid's layout settings, kept by the overridden setters below because onMeasure
     * and animateReorder need them.
     */
    private int horizontalSpacing;
    private int verticalSpacing;
    private int numColumns;
    private int columnWidth;

    private boolean numColumnsSet;

    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            // Relies on dragItemView and dragBitmap, which were set on the touch-down that
            // scheduled it.
            isDragging = true;
            vibrator.vibrate(50);
            dragItemView.setVisibility(View.INVISIBLE);
            createDragImage(dragBitmap, downX, downY);
        }
    };

    private Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (getFirstVisiblePosition() == 0 || getLastVisiblePosition() == getCount() - 1) {
                handler.removeCallbacks(scrollRunnable);
            }

            // While the finger stays in the bottom or top fifth, this scrolls 20 px and reposts
            // itself every 25 ms. In the middle band it cancels itself.
            int scrollY = 0;
            if (moveY > downScrollBorder) {
                scrollY = SCROLL_STEP;
                handler.postDelayed(scrollRunnable, 25);
            } else if (moveY >= upScrollBorder) {
                scrollY = 0;
                handler.removeCallbacks(scrollRunnable);
            } else {
                scrollY = -SCROLL_STEP;
                handler.postDelayed(scrollRunnable, 25);
            }
            smoothScrollBy(scrollY, 100);
        }
    };

    public DragGridView(Context context) {
        this(context, null);
    }

    public DragGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        vibrator = (Vibrator)context.getSystemService(Service.VIBRATOR_SERVICE);
        windowManager = (WindowManager)context.getSystemService(Service.WINDOW_SERVICE);
        statusBarHeight = getStatusBarHeight(context);
        // numColumnsSet and numColumns have no field initializers, so a value stored by
        // setNumColumns during the superclass constructor survives to this check. Otherwise
        // AUTO_FIT is assumed.
        if (!numColumnsSet) {
            numColumns = AUTO_FIT;
        }
    }

    public void setLongPressDelay(long delay) {
        this.longPressDelay = delay;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int)event.getX();
                downY = (int)event.getY();

                dragPosition = pointToPosition(downX, downY);
                // With no item under the finger, no drag is prepared and the event goes straight
                // to the grid.
                if (dragPosition == AdapterView.INVALID_POSITION) {
                    return super.dispatchTouchEvent(event);
                }
                handler.postDelayed(longPressRunnable, longPressDelay);

                // Child indexes count from the first visible item, so the adapter position is
                // shifted to find the on-screen view.
                dragItemView = getChildAt(dragPosition - getFirstVisiblePosition());
                //手指所在的View相对于它本身的偏移量
                itemOffsetY = downY - dragItemView.getTop();
                itemOffsetX = downX - dragItemView.getLeft();
                //手机的坐标(相对于屏幕左上角的坐标)
                rawOffsetY = (int)(event.getRawY() - downY);
                rawOffsetX = (int)(event.getRawX() - downX);
                upScrollBorder = getHeight() / 5;
                downScrollBorder = getHeight() * 4 / 5;

                //开启View的缓存机制
                dragItemView.setDrawingCacheEnabled(true);
                // createBitmap copies the cache, so the snapshot stays valid after the cache is
                // destroyed.
                dragBitmap = Bitmap.createBitmap(dragItemView.getDrawingCache());
                //关闭View的缓存
                dragItemView.destroyDrawingCache();
                break;
            case MotionEvent.ACTION_MOVE:
                int currentX = (int)event.getX();
                int currentY = (int)event.getY();
                // Moving off the item before the delay cancels the pending long press; once a drag
                // has started, this no longer affects it.
                if (!isInView(dragItemView, currentX, currentY)) {
                    handler.removeCallbacks(longPressRunnable);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(longPressRunnable);
                handler.removeCallbacks(scrollRunnable);
                break;
        }
        // Every event still reaches the GridView, so taps and ordinary scrolling work when no drag
        // starts.
        return super.dispatchTouchEvent(event);
    }

    /**
     * True from the start of onMeasure until the next onLayout.
     */
    public boolean isMeasuring;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        isMeasuring = false;
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        isMeasuring = true;
        // Calculate the number of columns if needed.
        if (this.numColumns == AUTO_FIT) {
            // With a column width, as many columns as fit are used, dropping one at a time while
            // widths plus gaps overflow. For example, width 500, column 100 and spacing 20 give 5
            // columns at 580 px, cut to 4 at 460 px. Without a width, 2 columns are used.
            // numColumns then stops being AUTO_FIT, so this calculation runs only once.
            if (this.columnWidth > 0) {
                int gridWidth =
                        Math.max(MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight(), 0);
                this.numColumns = gridWidth / this.columnWidth;
                if (this.numColumns <= 0) {
                    this.numColumns = 1;
                } else  {
                    int totalColumnWidth =
                            (this.numColumns * this.columnWidth) + ((this.numColumns - 1) * this.horizontalSpacing);
                    while (this.numColumns != 1 && totalColumnWidth > gridWidth) {
                        this.numColumns--;
                        totalColumnWidth =
                                (this.numColumns * this.columnWidth) + ((this.numColumns - 1) * this.horizontalSpacing);
                    }
                }
            } else {
                this.numColumns = 2;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only an active drag with a floating copy is handled here, and each such event is
        // consumed so the grid neither scrolls nor clicks.
        if (isDragging && dragImage != null) {
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    moveX = (int)event.getX();
                    moveY = (int)event.getY();
                    updateDragPosition(moveX, moveY);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    stopDrag();
                    isDragging = false;
                    break;
            }
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // The check runs after super.setAdapter, so the grid already holds the adapter when the
        // exception is thrown.
        if (adapter instanceof DragGridAdapter) {
            this.dragAdapter = (DragGridAdapter)adapter;
        } else {
            throw new IllegalStateException("the adapter must be implements DragGridAdapter");
        }
    }

    private static int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        Resources res = context.getResources();
        // Reads the platform's status_bar_height dimension; getIdentifier returns 0 when it is
        // absent, which leaves the height at 0.
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = res.getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    private void createDragImage(Bitmap bitmap, int downX, int downY) {
        dragLayoutParams = new WindowManager.LayoutParams();
        dragLayoutParams.format = PixelFormat.TRANSLUCENT;
        dragLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        // This is the item's edge in view coordinates plus the view's screen offset, with the
        // status bar height taken off y. For example, an item top of 200 in a grid at screen y 300
        // with a 60 px status bar gives y 440.
        dragLayoutParams.x = downX - itemOffsetX + rawOffsetX;
        dragLayoutParams.y = downY - itemOffsetY + rawOffsetY - statusBarHeight;
        dragLayoutParams.alpha = 0.55f;

        dragLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        dragLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // FLAG_NOT_TOUCHABLE lets touches pass through the copy, so the grid keeps receiving the
        // drag's move and up events.
        dragLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

        dragImage = new ImageView(getContext());
        dragImage.setImageBitmap(bitmap);
        windowManager.addView(dragImage, dragLayoutParams);
    }

    private boolean isInView(View dragView, int moveX, int moveY) {
        if (dragView == null) {
            return false;
        }
        int x = dragView.getLeft();
        int y = dragView.getTop();
        if (moveX < x || moveX > x + dragView.getWidth()
                || moveY < y || moveY > y + dragView.getHeight()) {
            return false;
        }
        return true;
    }

    private void updateDragPosition(int moveX, int moveY) {
        dragLayoutParams.x = moveX - itemOffsetX + rawOffsetX;
        dragLayoutParams.y = moveY - itemOffsetY + rawOffsetY - statusBarHeight;
        windowManager.updateViewLayout(dragImage, dragLayoutParams);

        onDragOver(moveX, moveY);
        // Any pending scroll is removed before posting, so only one scroll loop runs at a time.
        handler.removeCallbacks(scrollRunnable);
        handler.post(scrollRunnable);
    }

    private void stopDrag() {
        // Each reorder updated dragPosition, so this finds the cell that now holds the dragged
        // item.
        View item = getChildAt(dragPosition - getFirstVisiblePosition());
        if (item != null) {
            item.setVisibility(View.VISIBLE);
        }
        // -1 matches no position, so the next getView pass shows every item.
        dragAdapter.setHoverPosition(-1);
        removeDragImage();

        if (hasPendingReorder) {
            hasPendingReorder = false;
            dragAdapter.onDragEnd();
        }
    }

    private void onDragOver(final int moveX, final int moveY) {
        final int position = pointToPosition(moveX, moveY);
        // A swap needs a real cell other than the dragged one, and no animation may be running.
        if (position != dragPosition && position != AdapterView.INVALID_POSITION && canReorder) {
            final int oldPosition = dragPosition;
            dragAdapter.reorderItem(dragPosition, position);
            dragAdapter.setHoverPosition(position);
            dragPosition = position;

            // The adapter has notified a data change, so cells move to their new places on the
            // next layout. The one-shot pre-draw listener then starts the animation from their old
            // places before that frame is drawn.
            ViewTreeObserver observer = getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    observer.removeOnPreDrawListener(this);
                    animateReorder(oldPosition, position);
                    return true;
                }
            });
            hasPendingReorder = true;
        }
    }

    private void removeDragImage() {
        if (dragImage != null){
            windowManager.removeView(dragImage);
            dragImage = null;
        }
    }

    private void animateReorder(int oldPosition, int newPosition) {
        // After a reorder, each cell in the range holds the item of its neighbour: one position
        // later for a forward move, one earlier for a backward move. Each cell is therefore
        // shifted back to that neighbour's spot and animated to zero, and the dragged item's own
        // cell is left out.
        final boolean isForward = newPosition > oldPosition;
        List<Animator> animationList = new LinkedList<Animator>();
        if (isForward) {
            for (int pos = oldPosition; pos < newPosition; pos++) {
                View view = getChildAt(pos - getFirstVisiblePosition());
                if (view == null) {
                    // an item scrolled out of sight has nothing to animate
                    continue;
                }
                // Here the neighbour at pos + 1 sits at the start of the next row. For example,
                // with 4 columns, pos 3 starts three cells to the left and one row down.
                if ((pos + 1) % numColumns == 0) {
                    int offsetX = -(view.getWidth() + horizontalSpacing) * (numColumns - 1);
                    int offsetY = view.getHeight() + verticalSpacing;
                    animationList.add(createTranslateAnimator(view, offsetX, 0, offsetY, 0));
                } else {
                    int offsetX = view.getWidth() + horizontalSpacing;
                    int offsetY = 0;
                    animationList.add(createTranslateAnimator(view, offsetX, 0, offsetY, 0));
                }
            }
        } else {
            for (int pos = oldPosition; pos > newPosition; pos--) {
                View view = getChildAt(pos - getFirstVisiblePosition());
                if (view == null) {
                    // an item scrolled out of sight has nothing to animate
                    continue;
                }
                // For non-negative pos this equals pos % numColumns; a cell in the first column
                // starts at the end of the row above.
                if ((pos + numColumns) % numColumns == 0) {
                    int offsetX = (view.getWidth() + horizontalSpacing) * (numColumns - 1);
                    int offsetY = -view.getHeight() - verticalSpacing;
                    animationList.add(createTranslateAnimator(view, offsetX, 0, offsetY, 0));
                } else {
                    int offsetX = -view.getWidth() - horizontalSpacing;
                    int offsetY = 0;
                    animationList.add(createTranslateAnimator(view, offsetX, 0, offsetY, 0));
                }
            }
        }

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animationList);
        // All translations run together for 300 ms, and reordering is blocked from start to end.
        animatorSet.setDuration(300);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                canReorder = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                canReorder = true;
            }
        });

        animatorSet.start();
    }

    private AnimatorSet createTranslateAnimator(View target, float startX, float endX, float startY, float endY) {
        ObjectAnimator translateX = ObjectAnimator.ofFloat(target, "translationX", startX, endX);
        ObjectAnimator translateY = ObjectAnimator.ofFloat(target, "translationY", startY, endY);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(translateX, translateY);
        return animatorSet;
    }

    @Override
    public void setHorizontalSpacing(int horizontalSpacing) {
        super.setHorizontalSpacing(horizontalSpacing);
        this.horizontalSpacing = horizontalSpacing;
    }

    @Override
    public void setVerticalSpacing(int verticalSpacing) {
        super.setVerticalSpacing(verticalSpacing);
        this.verticalSpacing = verticalSpacing;
    }

    @Override
    public void setColumnWidth(int columnWidth) {
        super.setColumnWidth(columnWidth);
        this.columnWidth = columnWidth;
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        this.numColumns = numColumns;
        numColumnsSet = true;
    }

    //删除点击项
    public void removeItem(int position) {
        dragAdapter.removeItem(position);
        // After the adapter drops the item, each later visible cell has moved back one position.
        // Using the forward case up to one past the last visible position animates them in from
        // one cell later.
        ViewTreeObserver observer = getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                observer.removeOnPreDrawListener(this);
                animateReorder(position, getLastVisiblePosition() + 1);
                return true;
            }
        });
    }

    /**
     * Calls the grid makes on its adapter during a drag or a removal.
     */
    public interface DragGridCallback {
        void reorderItem(int oldPosition, int newPosition);
        void removeItem(int position);
        void setHoverPosition(int position);
        void onDragEnd();
    }

    /**
     * Base adapter for DragGridView: it owns the item list, performs reorders and removals on it,
     * and hides the item at the hover position when views are built. Subclasses supply item views
     * through createItemView.
     */
    public static abstract class DragGridAdapter<T> extends BaseAdapter implements DragGridCallback {
        public List<T> items;
        public Context context;
        private int hoverPosition = -1;

        public DragGridAdapter(Context context, List<T> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public final void reorderItem(int oldPosition, int newPosition) {
            // Adjacent swaps carry the item at oldPosition to newPosition and shift the items
            // between by one. For example, [A,B,C,D] moved from 0 to 2 becomes [B,A,C,D] and then
            // [B,C,A,D].
            T temp = items.get(oldPosition);
            if (oldPosition < newPosition) {
                for (int i = oldPosition; i < newPosition; i++) {
                    Collections.swap(items, i, i + 1);
                }
            } else if (oldPosition > newPosition) {
                for (int i = oldPosition; i > newPosition; i--) {
                    Collections.swap(items, i, i - 1);
                }
            } // otherwise the positions are equal and nothing moves

            items.set(newPosition, temp);
        }

        @Override
        public final void setHoverPosition(int position) {
            // The rebind hides the new hover cell and shows the former one.
            this.hoverPosition = position;
            this.notifyDataSetChanged();
        }

        @Override
        public final void removeItem(int position) {
            items.remove(position);
            notifyDataSetChanged();
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // Because getView is final, subclasses cannot bypass the hover rule; convertView is
            // handed to the subclass for reuse.
            View view = createItemView(position, convertView, parent);

            // hide the item at the hover position while dragging
            if (view != null) {
                view.setVisibility(isVisiblePosition(position) ? View.VISIBLE : View.INVISIBLE);
            }
            return view;
        }

        private boolean isVisiblePosition(int position) {
            return position != this.hoverPosition;
        }

        public abstract View createItemView(int position, View convertView, ViewGroup parent);
    }
}
