package com.pelvevik.autorunmarket.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvevik.market.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The hot-word chips of the search screen: setHistory(words, listener) as GameSearchActivity calls
 * it.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchHistoryLinearLayoutTest {

    @Test
    public void laysOutChipsInRowsAndClickGivesTheWord() {
        // setup() takes the activity through create, start and resume, so its resources and
        // display metrics are ready before the layout is built.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SearchHistoryLinearLayout layout = new SearchHistoryLinearLayout(activity);
        activity.setContentView(layout);
        // The list includes an empty string and a null, which must not give chips. It also
        // includes a 14-character word, which must be cut.
        List<String> words = new ArrayList<String>(Arrays.asList("王者荣耀", "", "和平精英", null,
                "一二三四五六七八九十十一十二", "原神", "我的世界", "穿越火线", "英雄联盟", "梦幻西游",
                "阴阳师", "崩坏星穹铁道", "蛋仔派对", "第五人格", "明日方舟", "光遇"));
        final List<String> clicked = new ArrayList<String>();
        layout.setHistory(words, new SearchHistoryLinearLayout.OnItemClickListener() {
            @Override
            public void onItemClick(View view, String keyword) {
                clicked.add(keyword);
            }
        });

        // The expected gap is 26 px on a 720-px-wide screen, scaled to the real width. On 1080 px
        // the scale is 1.5, giving a 39-px gap. The int cast drops any fraction.
        int screen = activity.getResources().getDisplayMetrics().widthPixels;
        float scale = screen / 720f;
        int gap = (int) (26 * scale);
        List<String> shown = new ArrayList<String>();
        List<SearchHistoryItemView> chips = new ArrayList<SearchHistoryItemView>();
        int rows = layout.getChildCount();
        assertTrue("wraps onto several rows", rows > 1);
        for (int r = 0; r < rows; r++) {
            ViewGroup row = (ViewGroup) layout.getChildAt(r);
            int width = 0;
            for (int i = 0; i < row.getChildCount(); i++) {
                SearchHistoryItemView chip = (SearchHistoryItemView) row.getChildAt(i);
                chips.add(chip);
                shown.add(((TextView) chip.findViewById(R.id.latest_name)).getText().toString());
                // A row of n chips has n - 1 gaps, since none comes before its first chip.
                width += chip.measureWidth() + (i == 0 ? 0 : gap);
            }
            // a row holds what fits the screen, and the next row's first chip did not fit
            assertTrue("row " + r + " fits", width <= screen);
            if (r + 1 < rows) {
                SearchHistoryItemView next = (SearchHistoryItemView) ((ViewGroup) layout.getChildAt(r + 1)).getChildAt(0);
                // Together with the check above, this pins each break to the first chip that would
                // overflow.
                assertTrue("row " + r + " is full", width + gap + next.measureWidth() > screen);
            }
        }
        // empty words are dropped, order kept, a word over 10 characters is cut with "..."
        assertEquals(Arrays.asList("王者荣耀", "和平精英", "一二三四五六七八九十...", "原神", "我的世界", "穿越火线",
                "英雄联盟", "梦幻西游", "阴阳师", "崩坏星穹铁道", "蛋仔派对", "第五人格", "明日方舟", "光遇"), shown);

        // a tap searches the whole word, also for a cut chip and one in a later row
        chips.get(2).performClick();
        // Chips are gathered row by row, so the last one is in the last row.
        chips.get(chips.size() - 1).performClick();
        assertEquals(Arrays.asList("一二三四五六七八九十十一十二", "光遇"), clicked);

        // new words replace the old rows
        layout.setHistory(new ArrayList<String>(Arrays.asList("原神", "光遇")), null);
        assertEquals(1, layout.getChildCount());
        assertEquals(2, ((ViewGroup) layout.getChildAt(0)).getChildCount());
        ((ViewGroup) layout.getChildAt(0)).getChildAt(0).performClick();
        // The count is still 2, so the earlier listener is not kept for the new chips.
        assertEquals(2, clicked.size());
    }
}
