package com.pelvevik.autorunmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevik.market.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameSearchActivityTest {
    private static final long WAIT = 20000;

    private GameSearchActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        TestEnv.market();
        activity = Robolectric.buildActivity(GameSearchActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.id.listview);
    }

    /** the names the result list shows, rows in order (header and footer rows left out) */
    static List<String> names(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<String>();
        // getCount includes header and footer rows. For 1 header, 6 games and 1 footer, the count
        // is 8 and indices 1 to 6 are read.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            // A null convertView makes a fresh row, so all rows are read, not just the ones on
            // screen.
            View row = adapter.getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.gameName)).getText().toString());
        }
        return names;
    }

    /** the shown row whose name is the given one, or null */
    static View row(ListView list, String name) {
        // Only children on screen are seen, so callers wait for the row before using it.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.gameName);
            if (text != null && name.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private void search(String keyword) {
        ((EditText) activity.findViewById(R.id.editText)).setText(keyword);
        // head_button runs the search for the current text.
        activity.findViewById(R.id.head_button).performClick();
    }

    @Test
    public void searchLoadsPageOneThenTwoThenSaysLastPage() {
        // An empty keyword only gets the toast. The list is not touched.
        search("");
        assertEquals("请先输入查找内容", ShadowToast.getTextOfLatestToast());

        search("经典");
        assertTrue(TestEnv.waitFor(() -> names(list).size() >= 4, WAIT));
        // Page one holds at least these four, in this order.
        assertEquals(Arrays.asList("热血传奇 官方版", "热血传奇 九游版", "欢乐斗地主", "王者飞车"), names(list).subList(0, 4));
        assertEquals(View.VISIBLE, list.getVisibility());
        // reaching the end of the list loads page 2
        assertTrue(TestEnv.waitFor(() -> row(list, "热血传奇 官方版") != null, WAIT));
        // With page one laid out, one list height of scrolling reaches its end.
        list.scrollListBy(list.getHeight());
        // Six rows are the four of page one plus the two of page two, appended.
        assertTrue(TestEnv.waitFor(() -> names(list).size() == 6, WAIT));
        assertEquals(Arrays.asList("天天象棋", "游戏攻略合集"), names(list).subList(4, 6));

        // the same keyword again asks past the last page
        search("经典");
        // A repeat search asks for the next page and gets the last-page toast. The six rows stay.
        assertTrue(TestEnv.waitFor(() -> "已经是最后一页了！".equals(ShadowToast.getTextOfLatestToast()), WAIT));
        assertEquals(6, names(list).size());
    }

    @Test
    public void searchTappedAgainBeforeThePageArrivesShowsItOnce() {
        search("传奇");
        // The second tap comes before the first page arrives. The wait below shows the page is not
        // added twice.
        activity.findViewById(R.id.head_button).performClick();
        assertTrue(TestEnv.waitFor(() -> names(list).size() >= 2, WAIT));
        // Two seconds with no third row show the duplicate tap added nothing.
        assertFalse(TestEnv.waitFor(() -> names(list).size() > 2, 2000));
        assertEquals(Arrays.asList("热血传奇 官方版", "热血传奇 九游版"), names(list));
    }

    @Test
    public void nothingFoundShowsEmptyViewAndHotWordSearches() {
        View hotLayout = activity.findViewById(R.id.all_search_lay);
        // The chip can be found only after the hot words have loaded.
        assertTrue(TestEnv.waitFor(() -> hotLayout.getVisibility() == View.VISIBLE, WAIT));
        View chip = chip((ViewGroup) activity.findViewById(R.id.allsearch), "斗地主");

        search("zzzz");
        assertTrue(TestEnv.waitFor(() -> activity.findViewById(R.id.searchFail).isShown(), WAIT));
        assertTrue(activity.findViewById(R.id.search_empty).isShown());
        // After an empty result, the list is hidden with INVISIBLE.
        assertEquals(View.INVISIBLE, list.getVisibility());

        // Tapping the chip fills in its word and searches at once.
        chip.performClick();
        assertEquals("斗地主", ((EditText) activity.findViewById(R.id.editText)).getText().toString());
        assertTrue(TestEnv.waitFor(() -> list.getVisibility() == View.VISIBLE, WAIT));
        assertEquals(Arrays.asList("欢乐斗地主", "斗地主 单机版"), names(list));

        activity.findViewById(R.id.clearView).performClick();
        assertEquals("", ((EditText) activity.findViewById(R.id.editText)).getText().toString());
    }

    @Test
    public void offlineShowsCachedHotWordsAndSearchFailsWithToast() {
        View hotLayout = activity.findViewById(R.id.all_search_lay);
        assertTrue(TestEnv.waitFor(() -> hotLayout.getVisibility() == View.VISIBLE, WAIT));
        // Turned off only after the first activity loaded the hot words, so the new one must show
        // them without the network.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        GameSearchActivity offline = Robolectric.buildActivity(GameSearchActivity.class).setup().get();
        // Runs all queued main-thread work, so no wait is needed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, offline.findViewById(R.id.all_search_lay).getVisibility());
        assertNotNull(chip((ViewGroup) offline.findViewById(R.id.allsearch), "飞车"));

        ((EditText) offline.findViewById(R.id.editText)).setText("经典");
        offline.findViewById(R.id.head_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(offline.findViewById(R.id.searchFail).isShown());
        assertEquals(offline.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startWithKeywordSearchesOnResume() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        GameSearchActivity.startWithKeyword(caller, "传奇");
        Intent intent = shadowOf(caller).getNextStartedActivity();
        GameSearchActivity search = Robolectric.buildActivity(GameSearchActivity.class, intent).setup().get();
        ListView results = (ListView) search.findViewById(R.id.listview);
        assertTrue(TestEnv.waitFor(() -> names(results).size() == 2, WAIT));
        assertEquals(Arrays.asList("热血传奇 官方版", "热血传奇 九游版"), names(results));
    }

    /** the hot-word chip showing the word */
    private static View chip(ViewGroup hotWords, String word) {
        // Each child of hotWords is a row and each row's child is a chip. A child that is not a
        // ViewGroup makes the cast throw.
        for (int r = 0; r < hotWords.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) hotWords.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                if (find((ViewGroup) row.getChildAt(i), word) != null) {
                    return row.getChildAt(i);
                }
            }
        }
        return null;
    }

    /**
     * Depth first, returning the first TextView whose whole text equals the given one.
     */
    static TextView find(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && text.equals(((TextView) child).getText().toString())) {
                return (TextView) child;
            }
            if (child instanceof ViewGroup) {
                TextView found = find((ViewGroup) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
