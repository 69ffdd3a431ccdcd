package com.pelvevik.autorunmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.app.slient.install.ShellCommand;
import com.download.manager.DownloadManager2;
import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.market.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The input method screen: each row sets the device's input type code (the property
 * persist.lgsys.input_type, through the getprop/setprop stand-ins) and the row of the code read
 * back is marked.
 */
@RunWith(RobolectricTestRunner.class)
public class InputMethodActivityTest {
    private static final long WAIT = 20000;
    /**
     * ROWS and ICONS are parallel: index i is the row clicked and the mark checked for it, and the
     * same index picks the expected code in the test.
     */
    private static final int[] ROWS = {R.id.functionLay1, R.id.functionLay2, R.id.functionLay3, R.id.functionLay4};
    private static final int[] ICONS = {R.id.imageView1, R.id.imageView2, R.id.imageView3, R.id.imageView4};

    private Path props;
    private byte[] saved;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestEnv.bindInstallService(app);
        if (DownloadManager2.getInstance() == null) {
            AppConfig.obtainDownloadManager(app);
        }
        // a device where no input type was set yet
        props = Paths.get(System.getenv("DEVICE_PROP_FILE"));
        // The whole file is kept so tearDown can restore it byte for byte, including the line
        // removed below.
        saved = Files.readAllBytes(props);
        // (?m) lets ^ match at each line start, and the optional \n drops the line break as well,
        // so no blank line is left where the property was.
        String kept = new String(saved, StandardCharsets.UTF_8).replaceAll("(?m)^persist\\.lgsys\\.input_type=.*\\n?", "");
        Files.write(props, kept.getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() throws Exception {
        Files.write(props, saved);
    }

    /**
     * Returns the index of the one selected icon, or -1 when none is selected. It fails at once if
     * a second icon is selected, so two marks can never pass as the later one.
     */
    private static int marked(Activity screen) {
        int found = -1;
        for (int i = 0; i < ICONS.length; i++) {
            if (screen.findViewById(ICONS[i]).isSelected()) {
                assertEquals("one row marked", -1, found);
                found = i;
            }
        }
        return found;
    }

    private static String deviceValue() {
        return ShellCommand.execCommand("getprop persist.lgsys.input_type", false).output;
    }

    @Test
    public void eachRowSetsItsCodeOnTheDeviceAndIsMarked() {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        InputMethodActivity.start(launcher);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        InputMethodActivity screen = Robolectric.buildActivity(InputMethodActivity.class, intent).setup().get();
        // nothing set: the first row
        assertEquals(0, marked(screen));

        // Row i sets codes[i]: row 0 gives "0", row 1 "3", row 2 "2" and row 3 "1".
        String[] codes = {"0", "3", "2", "1"};
        // Clicked out of order with row 0 last, so every step moves the mark off another row
        // instead of confirming the mark the screen opened with.
        for (int row : new int[] {2, 1, 3, 0}) {
            screen.findViewById(ROWS[row]).performClick();
            final int expected = row;
            assertTrue("row " + row, TestEnv.waitFor(() -> marked(screen) == expected, WAIT));
            assertEquals(codes[row], deviceValue());
        }

        // the value stays on the device: a new screen marks it
        screen.findViewById(ROWS[3]).performClick();
        assertTrue(TestEnv.waitFor(() -> marked(screen) == 3, WAIT));
        // A second screen built from the same intent. Its mark has to come from the value read
        // back on open, not from the first screen.
        InputMethodActivity again = Robolectric.buildActivity(InputMethodActivity.class, intent).setup().get();
        assertEquals(3, marked(again));
    }
}
