package com.pelvevik.autorunmarket.fragment;

import static com.pelvevik.autorunmarket.fragment.GameToolFragmentTest.names;
import static com.pelvevik.autorunmarket.fragment.GameToolFragmentTest.scrollToEnd;
import static com.pelvevik.autorunmarket.fragment.GameToolFragmentTest.tabList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelvevik.autorunmarket.GamePlatformActivity;
import com.pelvevik.autorunmarket.MainActivity;
import com.pelvevik.autorunmarket.TestEnv;
import com.pelvevik.autorunmarket.view.PullToRefreshListView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameFragmentTest {
    /**
     * Upper bound passed to each TestEnv.waitFor while the list pages load.
     */
    private static final long WAIT = 20000;

    @Before
    public void setUp() {
        TestEnv.market();
        TestEnv.bindInstallService(RuntimeEnvironment.getApplication());
    }

    @Test
    public void nameListPagesAndARowOpensThePlatformList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PullToRefreshListView list = tabList(main, 1);
        // The first page shows four names. Scrolling to the end is retried until six appear,
        // because the second page loads after the scroll.
        assertTrue(TestEnv.waitFor(() -> names(list).size() == 4, WAIT));
        assertTrue(TestEnv.waitFor(() -> {
            scrollToEnd(list);
            return names(list).size() == 6;
        }, WAIT));
        assertEquals(Arrays.asList("热血传奇", "斗地主", "王者飞车", "三国志", "消消乐", "象棋"), names(list));
        scrollToEnd(list);
        // A condition that never holds just lets the full 1000 pass, so any late page load
        // finishes before the check that no loading row shows.
        TestEnv.waitFor(() -> false, 1000);
        assertFalse(scrollToEnd(list));

        // rows count after the list's header row
        list.performItemClick(null, 2 + list.getHeaderViewsCount(), 0);
        // Data position 2 is the third name, 王者飞车, which the started platform list must receive.
        Intent platform = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GamePlatformActivity.class.getName(), platform.getComponent().getClassName());
        assertEquals("王者飞车", platform.getStringExtra(GamePlatformActivity.EXTRA_GAME_NAME));
    }
}
