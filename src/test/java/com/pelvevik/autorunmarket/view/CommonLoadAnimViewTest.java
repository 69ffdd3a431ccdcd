package com.pelvevik.autorunmarket.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.TextView;

import com.pelvevik.market.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The loading overlay as the list screens use it: inflateWithRetry with the screen's reload
 * listener, then one of loading, load-fail or empty at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonLoadAnimViewTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void showsOneStateAtATimeAndFailTapRetries() {
        CommonLoadAnimView view = new CommonLoadAnimView(activity);
        activity.setContentView(view);
        // An array, so the anonymous listener can count the clicks.
        final int[] retries = {0};
        // The child views exist only after inflateWithRetry, so they are looked up after it.
        view.inflateWithRetry(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retries[0]++;
            }
        });
        View loading = view.findViewById(R.id.common_loading);
        View fail = view.findViewById(R.id.common_loadfail);
        TextView empty = (TextView) view.findViewById(R.id.common_loadnothing);

        // each state hides the other two, whichever was shown before
        view.showLoading();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertStates(loading, fail, empty, View.VISIBLE, View.INVISIBLE, View.INVISIBLE);
        // The loading view's background is the animation, and it runs only while loading shows.
        AnimationDrawable anim = (AnimationDrawable) loading.getBackground();
        assertTrue(anim.isRunning());
        view.showLoadFail();
        assertStates(loading, fail, empty, View.INVISIBLE, View.VISIBLE, View.INVISIBLE);
        view.showDataEmpty();
        assertStates(loading, fail, empty, View.INVISIBLE, View.INVISIBLE, View.VISIBLE);
        assertEquals(activity.getString(R.string.data_is_empty), empty.getText().toString());
        view.showLoadFail();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertStates(loading, fail, empty, View.INVISIBLE, View.VISIBLE, View.INVISIBLE);
        // performClick returns true only when a listener is attached, here the retry listener.
        assertTrue(fail.performClick());
        assertEquals(1, retries[0]);
        view.showLoading();
        assertStates(loading, fail, empty, View.VISIBLE, View.INVISIBLE, View.INVISIBLE);
        // showText reuses the empty view with a custom message.
        view.showText("没有找到");
        assertStates(loading, fail, empty, View.INVISIBLE, View.INVISIBLE, View.VISIBLE);
        assertEquals("没有找到", empty.getText().toString());
        view.showLoading();
        assertStates(loading, fail, empty, View.VISIBLE, View.INVISIBLE, View.INVISIBLE);

        // Hiding also stops the animation and makes the whole overlay invisible.
        view.hideLoading();
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertEquals(View.INVISIBLE, loading.getVisibility());
        assertFalse(anim.isRunning());

        view.showLoadFail();
        view.hideLoadFail();
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertEquals(View.INVISIBLE, fail.getVisibility());
    }

    @Test
    public void showAndHideBeforeInflatingDoNotThrow() {
        // Never inflated, so every show and hide call must do nothing, and the view stays
        // invisible with no children.
        CommonLoadAnimView view = new CommonLoadAnimView(activity);
        view.showLoading();
        view.showLoadFail();
        view.showDataEmpty();
        view.hideLoading();
        view.hideLoadFail();
        view.hideEmpty();
        assertEquals(0, view.getChildCount());
        assertEquals(View.INVISIBLE, view.getVisibility());
    }

    private static void assertStates(View loading, View fail, View empty, int l, int f, int e) {
        assertEquals("loading", l, loading.getVisibility());
        assertEquals("fail", f, fail.getVisibility());
        assertEquals("empty", e, empty.getVisibility());
    }
}
