package com.pelvevik.autorunmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.download.manager.DownloadTask;
import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.autorunmarket.fragment.CustomGameFragment;
import com.pelvevik.market.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CustomMarketActivityTest {
    private static final long WAIT = 20000;
    /** the device's local market file, as CustomGameFragment reads it */
    private static final File LOCAL_GAMES = new File("/system/local_game.txt");

    private boolean madeDir;
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestEnv.market();
        app = RuntimeEnvironment.getApplication();
        TestEnv.bindInstallService(app);
        TestEnv.freshDownloadManager(app);
        // mkdirs is true only if this run created the directory. tearDown removes it only then.
        madeDir = LOCAL_GAMES.getParentFile().mkdirs();
        // the file as the device holds it, its links pointed at the stand-in's port of this run
        String games = new String(Files.readAllBytes(new File("stubs/device/local_game.txt").toPath()), "UTF-8");
        // Every fixed host and port in the device file is repointed, so icons and APKs load from
        // this run's server.
        Files.write(LOCAL_GAMES.toPath(), games.replace("http://127.0.0.1:8090", AppConfig.serverBase).getBytes("UTF-8"));
    }

    @After
    public void tearDown() {
        // Released after every test. setUp gives the next test a fresh manager.
        AppConfig.getDownloadManager().release();
        LOCAL_GAMES.delete();
        if (madeDir) {
            LOCAL_GAMES.getParentFile().delete();
        }
    }

    private CustomMarketActivity open() {
        // A plain caller, so the intent start() builds can be read back from its shadow.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        CustomMarketActivity.start(caller);
        return Robolectric.buildActivity(CustomMarketActivity.class, shadowOf(caller).getNextStartedActivity())
                .setup().get();
    }

    @Test
    public void listsTheGamesOfTheLocalFileWithDownloadButtons() {
        assertTrue(CustomGameFragment.hasLocalGameFile());
        CustomMarketActivity activity = open();
        ListView list = (ListView) activity.findViewById(R.id.listView);
        assertTrue(TestEnv.waitFor(() -> GameSearchActivityTest.row(list, "Local Puzzle") != null, WAIT));
        // Rows keep the order the file lists the games in.
        assertEquals(Arrays.asList("Local Racer", "Local Puzzle", "Local Chess"), GameSearchActivityTest.names(list));

        View row = GameSearchActivityTest.row(list, "Local Puzzle");
        row.findViewById(R.id.downloadLay).performClick();
        DownloadTask task = AppConfig.getDownloadManager().getTaskByPack("pack_9002");
        assertNotNull(task);
        assertTrue(TestEnv.waitFor(() -> task.state == 8, WAIT));
        // the activity hands the progress to the fragment, whose row follows the task
        TextView state = (TextView) row.findViewById(R.id.downloadState);
        // Passes once the row's state text is no longer the plain download label.
        assertTrue(TestEnv.waitFor(() -> !app.getString(R.string.download).equals(state.getText().toString()), WAIT));
    }

    @Test
    public void chineseNameAcrossTheReadBufferShowsWhole() throws Exception {
        // the name starts at byte 1023, so the file's first kilobyte ends inside its first character
        String game = "{\"id\":\"9001\",\"name\":\"本地赛车\",\"sname\":\"赛车\",\"icon\":\"" + AppConfig.serverBase
                + "/icon/9001.png\",\"down_url\":\"" + AppConfig.serverBase + "/files/9001.apk\",\"bsize\":\"834\"}";
        // 1 byte for "[" plus 1001 spaces plus 21 bytes of the JSON before the name makes 1023.
        // The first character takes 3 UTF-8 bytes, 1023 to 1025.
        Files.write(LOCAL_GAMES.toPath(), ("[" + new String(new char[1001]).replace('\0', ' ') + game + "]").getBytes("UTF-8"));
        ListView list = (ListView) open().findViewById(R.id.listView);
        assertTrue(TestEnv.waitFor(() -> GameSearchActivityTest.names(list).size() == 1, WAIT));
        assertEquals("本地赛车", GameSearchActivityTest.names(list).get(0));
    }

    @Test
    public void missingFileShowsLoadFailure() {
        LOCAL_GAMES.delete();
        // With the file gone, the fragment has nothing to read.
        assertTrue(!CustomGameFragment.hasLocalGameFile());
        CustomMarketActivity activity = open();
        assertTrue(TestEnv.waitFor(() -> activity.findViewById(R.id.common_loadfail).isShown(), WAIT));
        // On failure the list stays empty.
        assertEquals(0, GameSearchActivityTest.names((ListView) activity.findViewById(R.id.listView)).size());
    }
}
