package com.pelvevik.autorunmarket.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A two-column grid of 100 px cells: a long press picks a cell up, moves carry it over the others
 * and past the top or bottom fifth scroll the grid.
 */
@RunWith(RobolectricTestRunner.class)
public class DragGridViewTest {

    private DragGridView grid;
    private List<String> items;
    /**
     * Counts smoothScrollBy calls made by the grid's auto-scroll.
     */
    private int scrollSteps;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        items = new ArrayList<String>();
        // 60 items make 30 rows of 100 px, enough for the grid to scroll.
        for (int i = 0; i < 60; i++) {
            items.add(String.valueOf(i));
        }
        grid = new DragGridView(activity) {
            @Override
            public void smoothScrollBy(int distance, int duration) {
                scrollSteps++;
                super.smoothScrollBy(distance, duration);
            }
        };
        grid.setNumColumns(2);
        // The adapter works on the same list, so a reorder during the drag is visible in items.
        grid.setAdapter(new DragGridView.DragGridAdapter<String>(activity, items) {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public void onDragEnd() {
            }

            @Override
            public View createItemView(int position, View convertView, ViewGroup parent) {
                TextView cell = new TextView(context);
                cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                cell.setText(items.get(position));
                return cell;
            }
        });
        activity.setContentView(grid);
        // Runs the pending layout so child views exist.
        idle(0);
    }

    private void idle(long ms) {
        // Advances the main looper clock, which runs delayed callbacks such as the long press and
        // the scroll steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void touch(int action, View cell) {
        touch(action, (cell.getLeft() + cell.getRight()) / 2, (cell.getTop() + cell.getBottom()) / 2);
    }

    private void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        grid.dispatchTouchEvent(event);
        event.recycle();
    }

    /** presses the shown cell and holds it until the drag starts */
    private View pickUp(int child) {
        View cell = grid.getChildAt(child);
        touch(MotionEvent.ACTION_DOWN, cell);
        // Held for 1 s so the long press fires and the drag starts.
        idle(1000);
        // The picked cell stays hidden while it is carried.
        assertEquals(View.INVISIBLE, cell.getVisibility());
        return cell;
    }

    @Test
    public void twoMovesBeforeTheNextDrawCarryTheDraggedItem() {
        pickUp(0);
        View second = grid.getChildAt(1);
        View third = grid.getChildAt(2);
        touch(MotionEvent.ACTION_MOVE, second);
        touch(MotionEvent.ACTION_MOVE, third);
        // Item 0 passed over 1, then over 2, with no draw in between. Both moves count: [1, 2, 0,
        // 3].
        assertEquals(Arrays.asList("1", "2", "0", "3"), items.subList(0, 4));
        touch(MotionEvent.ACTION_UP, third);
        // Lets the drop finish before the test ends.
        idle(500);
    }

    @Test
    public void cancelledDragShowsTheItemAgain() {
        View cell = pickUp(0);
        touch(MotionEvent.ACTION_CANCEL, cell);
        idle(500);
        assertEquals(View.VISIBLE, cell.getVisibility());
    }

    @Test
    public void movesInTheBottomZoneScrollAtOneStepPer25Ms() {
        // Starting at position 10 makes child 2 item "12".
        grid.setSelection(10);
        idle(0);
        pickUp(2);
        int x = grid.getChildAt(0).getRight() / 2;
        for (int i = 0; i < 5; i++) {
            // Five moves within 5 px of the bottom, all inside the bottom fifth.
            touch(MotionEvent.ACTION_MOVE, x, grid.getHeight() - 5 - i);
        }
        // Reset after the moves, so only the steps during the idle are counted.
        scrollSteps = 0;
        long start = SystemClock.uptimeMillis();
        idle(500);
        long took = SystemClock.uptimeMillis() - start;
        // Repeated moves must not add scrolls of their own: 500 ms allows at most 500 / 25 + 1 =
        // 21 steps.
        assertTrue(scrollSteps + " steps in " + took + " ms", scrollSteps <= took / 25 + 1);
    }

    @Test
    public void dropOntoAShownCellAfterTheDraggedSlotScrolledAway() {
        grid.setSelection(10);
        idle(0);
        pickUp(2);
        int x = grid.getChildAt(0).getRight() / 2;
        touch(MotionEvent.ACTION_MOVE, x, grid.getHeight() - 5);
        idle(100);
        int slot = items.indexOf("12");
        // Idle in 100 ms steps, at most 100 times, until the dragged item's original slot has
        // scrolled above the first shown cell.
        for (int i = 0; i < 100 && grid.getFirstVisiblePosition() <= slot; i++) {
            idle(100);
        }
        assertTrue(grid.getFirstVisiblePosition() > slot);
        View target = grid.getChildAt(grid.getChildCount() / 2);
        int position = grid.getPositionForView(target);
        touch(MotionEvent.ACTION_MOVE, target);
        idle(500);
        // The drag still moves the item even though its starting slot is no longer on screen.
        assertEquals("12", items.get(position));
        touch(MotionEvent.ACTION_UP, target);
        idle(500);
    }
}
