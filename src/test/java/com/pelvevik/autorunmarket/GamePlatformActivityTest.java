package com.pelvevik.autorunmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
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

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GamePlatformActivityTest {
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

    /**
     * The intent is made by start() itself and then used to build the activity.
     */
    private GamePlatformActivity open(String gameName) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        GamePlatformActivity.start(caller, gameName);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        return Robolectric.buildActivity(GamePlatformActivity.class, intent).setup().get();
    }

    @Test
    public void listsTheBuildsOfTheNamedGameWithDownloadButtons() {
        GamePlatformActivity activity = open("热血传奇");
        // The title is the game name passed in.
        assertEquals("热血传奇", ((TextView) activity.findViewById(R.id.head_title)).getText().toString());
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // Waits for the last row to be laid out, because row() sees only rows on screen.
        assertTrue(TestEnv.waitFor(() -> GameSearchActivityTest.row(list, "热血传奇 九游版") != null, WAIT));
        assertEquals(Arrays.asList("热血传奇 官方版", "热血传奇 九游版"), GameSearchActivityTest.names(list));
        View row = GameSearchActivityTest.row(list, "热血传奇 九游版");
        // The platform label is the build name without the game name: "热血传奇 九游版" shows "九游版".
        assertEquals("九游版", ((TextView) row.findViewById(R.id.platformName)).getText().toString());

        row.findViewById(R.id.downloadLay).performClick();
        DownloadTask task = AppConfig.getDownloadManager().getTaskByPack("pack_1002");
        assertNotNull(task);
        // The task's fileTag is the APK URL from the server.
        assertEquals(AppConfig.serverBase + "/files/1002.apk", task.fileTag);
        assertTrue(TestEnv.waitFor(() -> task.state == 8, WAIT));
        // the activity hands the progress to the fragment, whose row follows the task
        TextView state = (TextView) row.findViewById(R.id.downloadState);
        assertTrue(TestEnv.waitFor(() -> !app.getString(R.string.download).equals(state.getText().toString()), WAIT));
    }

    @Test
    public void unknownGameShowsEmptyView() {
        // An unknown name gives the empty view, not the load failure view.
        GamePlatformActivity activity = open("没有这个游戏");
        TextView empty = (TextView) activity.findViewById(R.id.common_loadnothing);
        assertTrue(TestEnv.waitFor(() -> empty.isShown(), WAIT));
        // The empty view's text is the data_is_empty string.
        assertEquals(app.getString(R.string.data_is_empty), empty.getText().toString());
    }
}
