package com.pelvevik.autorunmarket.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.download.manager.DownloadManager2;
import com.download.manager.DownloadTask;
import com.pelvevik.autorunmarket.GamePlatformActivity;
import com.pelvevik.autorunmarket.MainActivity;
import com.pelvevik.autorunmarket.TestEnv;
import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.market.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HotFragmentTest {
    private static final long WAIT = 20000;

    private Application app;

    @Before
    public void setUp() {
        TestEnv.market();
        app = RuntimeEnvironment.getApplication();
        TestEnv.bindInstallService(app);
        // The manager is released so the download below starts in a manager with no earlier tasks.
        if (DownloadManager2.getInstance() != null) {
            DownloadManager2.getInstance().release();
        }
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    @Test
    public void hotTabListsSectionsOfUpToFourGames() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The sections are added once the data arrives. Waiting on the count of three avoids
        // reading a half-built layout.
        assertTrue(TestEnv.waitFor(() -> ((ViewGroup) main.findViewById(R.id.contentLay)).getChildCount() == 3, WAIT));
        ViewGroup sections = (ViewGroup) main.findViewById(R.id.contentLay);

        // a section without a name shows no title; every section shows at most four games
        String[][] shown = {
                { "", "热血传奇 官方版", "欢乐斗地主", "王者飞车", "开心消消乐" },
                { "热门游戏", "热血传奇", "斗地主", "三国志", "象棋" },
                { "新游上架", "三国志战略版", "天天象棋", "斗地主 单机版", "热血传奇 九游版" } };
        for (int s = 0; s < 3; s++) {
            View section = sections.getChildAt(s);
            TextView title = (TextView) section.findViewById(R.id.typeName);
            // Only the first section has an empty name, so its title is GONE and the others are
            // VISIBLE.
            assertEquals(s == 0 ? View.GONE : View.VISIBLE, title.getVisibility());
            assertEquals(shown[s][0], title.getText().toString());
            ViewGroup items = (ViewGroup) section.findViewById(R.id.layout);
            // Each section here is filled to its limit of four games.
            assertEquals(4, items.getChildCount());
            for (int i = 0; i < 4; i++) {
                assertEquals(shown[s][i + 1], text(items.getChildAt(i), R.id.gameName));
                assertEquals("下载", text(items.getChildAt(i), R.id.downloadState));
            }
        }

        // a game name opens the platform list of that name
        ((ViewGroup) sections.getChildAt(1).findViewById(R.id.layout)).getChildAt(0).performClick();
        Intent platform = shadowOf(app).getNextStartedActivity();
        assertEquals(GamePlatformActivity.class.getName(), platform.getComponent().getClassName());
        assertEquals("热血传奇", platform.getStringExtra(GamePlatformActivity.EXTRA_GAME_NAME));

        // a game's button starts its download and follows it through the silent install
        View racer = ((ViewGroup) sections.getChildAt(0).findViewById(R.id.layout)).getChildAt(2);
        racer.findViewById(R.id.downloadLay).performClick();
        DownloadTask task = AppConfig.getDownloadManager().getTaskByPack("pack_1005");
        assertNotNull(task);
        // The button reads "打开" only after the silent install has run, and at that point the task
        // must report installed.
        assertTrue(TestEnv.waitFor(() -> "打开".equals(text(racer, R.id.downloadState)), WAIT));
        assertTrue(task.isInstalled());
    }
}
