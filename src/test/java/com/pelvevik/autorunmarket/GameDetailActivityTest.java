package com.pelvevik.autorunmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.download.manager.DownloadTask;
import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.market.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameDetailActivityTest {
    private static final long WAIT = 20000;

    private Application app;

    @Before
    public void setUp() {
        TestEnv.market();
        app = RuntimeEnvironment.getApplication();
        TestEnv.bindInstallService(app);
        TestEnv.freshDownloadManager(app);
    }

    @After
    public void tearDown() {
        AppConfig.getDownloadManager().release();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void detailShowsServerFieldsAndScreenshotOpensAtTappedPosition() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The id selects the game on the server. The name is passed along with it.
        GameDetailActivity.start(caller, "1001", "热血传奇 官方版");
        Intent intent = shadowOf(caller).getNextStartedActivity();
        GameDetailActivity detail = Robolectric.buildActivity(GameDetailActivity.class, intent).setup().get();

        // The name shown is compared once the server's detail has arrived.
        assertTrue(TestEnv.waitFor(() -> "热血传奇 官方版".equals(text(detail, R.id.gameName)), WAIT));
        assertEquals("12580人在玩", text(detail, R.id.gamedetail_playNum));
        // g_score "4.5" on the 5-star bar: the progress is the score cut to a whole star
        RatingBar rating = (RatingBar) detail.findViewById(R.id.game_ratingbar);
        assertEquals(4, rating.getProgress());
        assertEquals("经典传奇，原汁原味的三职业对战。", text(detail, R.id.gamedetail_text));
        assertEquals("841 B", text(detail, R.id.gamedetail_size));
        ViewGroup shots = (ViewGroup) detail.findViewById(R.id.imageList);
        assertEquals(3, shots.getChildCount());

        // The second shot, index 1, is tapped.
        shots.getChildAt(1).performClick();
        Intent viewer = shadowOf(detail).getNextStartedActivity();
        ImageDetailActivity images = Robolectric.buildActivity(ImageDetailActivity.class, viewer).setup().get();
        // The position text is 1-based: item 1 of 3 shows as "2/3".
        assertEquals("2/3", text(images, R.id.posView));
        ViewPager pager = (ViewPager) images.findViewById(R.id.viewPager);
        assertEquals(1, pager.getCurrentItem());
        // The viewer gets every shot URL, and index 1 is the tapped one.
        assertEquals(AppConfig.serverBase + "/shot/2.png", viewer.getStringArrayListExtra("intent_image_url").get(1));
        pager.setCurrentItem(2);
        // Changing the page updates the position text right away, with no wait.
        assertEquals("3/3", text(images, R.id.posView));
        images.findViewById(R.id.back).performClick();
        assertTrue(images.isFinishing());

        detail.findViewById(R.id.search).performClick();
        assertEquals(GameSearchActivity.class.getName(),
                shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        // the download button starts the shared download and follows its state
        detail.findViewById(R.id.download).performClick();
        DownloadTask task = AppConfig.getDownloadManager().getTaskByPack("pack_1001");
        assertNotNull(task);
        assertTrue(TestEnv.waitFor(() -> task.state == 8, WAIT));
        // After the download, the button changes to the open label.
        assertTrue(TestEnv.waitFor(() -> app.getString(R.string.button_open).equals(text(detail, R.id.download)), WAIT));
    }

    @Test
    public void unknownGameShowsLoadFailure() {
        // Built by hand with the id and name extras. The server knows no game with this id.
        Intent intent = new Intent(app, GameDetailActivity.class).putExtra("id", "424242").putExtra("name", "x");
        GameDetailActivity detail = Robolectric.buildActivity(GameDetailActivity.class, intent).setup().get();
        View fail = detail.findViewById(R.id.common_loadfail);
        assertTrue(TestEnv.waitFor(() -> fail.isShown(), WAIT));
        // The content is hidden with INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.scrollView).getVisibility());
    }
}
