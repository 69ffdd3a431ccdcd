package com.pelvevik.autorunmarket.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.download.manager.DownloadManager2;
import com.pelvevik.autorunmarket.MainActivity;
import com.pelvevik.autorunmarket.TestEnv;
import com.pelvevik.autorunmarket.view.PullToRefreshListView;
import com.pelvevik.market.R;

import de.greenrobot.event.EventBus;

import event.InstallEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameToolFragmentTest {
    private static final long WAIT = 20000;

    @Before
    public void setUp() {
        TestEnv.market();
        TestEnv.bindInstallService(RuntimeEnvironment.getApplication());
        // getInstance can be null when no manager exists yet. An existing one is released before
        // each test.
        if (DownloadManager2.getInstance() != null) {
            DownloadManager2.getInstance().release();
        }
    }

    /** The list of the market's tab at index, once the menu has come. */
    public static PullToRefreshListView tabList(MainActivity main, int index) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        // The pager adapter and the page's view exist only after the menu has loaded, so both are
        // waited for before they are read.
        TestEnv.waitFor(() -> pager.getAdapter() != null
                && ((FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView() != null, WAIT);
        // getItem is called again here, and the test relies on it giving the same fragment whose
        // view the wait saw.
        View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView();
        return (PullToRefreshListView) page.findViewById(R.id.listView);
    }

    /** The names the rows show. */
    static List<String> names(ListView list) {
        // Unwrapping leaves out header and footer rows, so only game rows are named. The cast
        // holds because ListView wraps its adapter in a HeaderViewListAdapter when headers or
        // footers exist.
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < rows.getCount(); i++) {
            // Each row is built fresh with no convertView, so its name comes from the adapter's
            // binding, not from what is on screen.
            names.add(((TextView) rows.getView(i, null, list).findViewById(R.id.gameName)).getText().toString());
        }
        return names;
    }

    /** The user scrolls to the end; true when the list then shows its "loading more" row. */
    static boolean scrollToEnd(PullToRefreshListView list) {
        // Selects the last game row. For example, 1 header, 4 games and 1 footer give a count of
        // 6, and 6 - 1 - 1 = 4, the fourth game.
        list.setSelection(list.getCount() - 1 - list.getFooterViewsCount());
        // Lets the selection lay out for 100 ms of looper time before the scroll state is
        // reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The idle scroll state is what makes the list look at its end and ask for the next page.
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        ListAdapter all = list.getAdapter();
        // The last adapter row is the footer. Its first child has a height above zero only while
        // "loading more" shows.
        LinearLayout footer = (LinearLayout) all.getView(all.getCount() - 1, null, list);
        return footer.getChildAt(0).getLayoutParams().height > 0;
    }

    @Test
    public void toolTabsPageUntilTheLastPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 网游: six games on two pages of four
        PullToRefreshListView online = tabList(main, 2);
        List<String> all = Arrays.asList("热血传奇 官方版", "热血传奇 九游版", "王者飞车", "三国志战略版", "欢乐斗地主", "斗地主 单机版");
        assertTrue(TestEnv.waitFor(() -> names(online).size() == 4, WAIT));
        assertTrue(TestEnv.waitFor(() -> {
            scrollToEnd(online);
            return names(online).size() == 6;
        }, WAIT));
        assertEquals(all, names(online));
        // past the last page the end shows no "loading more" any more
        scrollToEnd(online);
        // Lets any late load finish before checking that the end shows nothing more.
        TestEnv.waitFor(() -> false, 1000);
        assertFalse(scrollToEnd(online));
        // Still six: scrolling past the last page must not append or repeat rows.
        assertEquals(6, names(online).size());

        // 工具: one page, nothing more to load
        PullToRefreshListView tools = tabList(main, 3);
        assertTrue(TestEnv.waitFor(() -> names(tools).size() == 4, WAIT));
        assertEquals(Arrays.asList("手柄助手", "清理大师", "屏幕录像", "游戏攻略合集"), names(tools));
        // Four games fit one page, so the end shows no loading row even without waiting.
        assertFalse(scrollToEnd(tools));
    }

    @Test
    public void serverMessageOnAFailedCodeAndTheFailView() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        GameToolFragment fragment = new GameToolFragment();
        Bundle args = new Bundle();
        args.putString(GameToolFragment.KEY_TID, "99");
        args.putString(GameToolFragment.KEY_STYPE, "olgame");
        fragment.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        // For tid 99 the request fails, and the toast must show the server's text for that tid.
        assertTrue(TestEnv.waitFor(() -> "分类不存在: 99".equals(ShadowToast.getTextOfLatestToast()), WAIT));
        assertTrue(TestEnv.waitFor(() -> fragment.getView().findViewById(R.id.common_loadfail).isShown(), WAIT));
        // On failure the list is INVISIBLE, not GONE, while the fail view shows.
        assertEquals(View.INVISIBLE, fragment.getView().findViewById(R.id.listView).getVisibility());
    }

    @Test
    public void anInstallReloadsTheListFromItsFirstPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PullToRefreshListView online = tabList(main, 2);
        assertTrue(TestEnv.waitFor(() -> {
            scrollToEnd(online);
            return names(online).size() == 6;
        }, WAIT));
        scrollToEnd(online);
        // Lets the last page finish before the install event arrives.
        TestEnv.waitFor(() -> false, 1000);

        // An InstallEvent on the default EventBus must drop the loaded pages and start again from
        // the first page of four.
        EventBus.getDefault().post(new InstallEvent("com.demo.sgz", true));
        assertTrue(TestEnv.waitFor(() -> names(online).size() == 4, WAIT));
        // the second page loads again
        assertTrue(TestEnv.waitFor(() -> {
            scrollToEnd(online);
            return names(online).size() == 6;
        }, WAIT));
    }
}
