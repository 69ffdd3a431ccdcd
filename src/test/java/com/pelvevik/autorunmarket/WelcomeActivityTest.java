package com.pelvevik.autorunmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.autorunmarket.config.DeviceIdReader;
import com.pelvevik.autorunmarket.fragment.GameFragment;
import com.pelvevik.autorunmarket.fragment.GameToolFragment;
import com.pelvevik.autorunmarket.fragment.HotFragment;
import com.pelvevik.market.R;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    private static final long WAIT = 20000;

    private Application app;

    @Before
    public void setUp() {
        TestEnv.market();
        app = RuntimeEnvironment.getApplication();
    }

    private ActivityController<WelcomeActivity> launch() {
        // Launched with the MAIN/LAUNCHER intent used to open the app from the launcher.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, WelcomeActivity.class);
        return Robolectric.buildActivity(WelcomeActivity.class, launcher).setup();
    }

    @Test
    public void startLandsOnMarketWithServerTabs() {
        // Cleared so the id checked below has to be read fresh from the device properties.
        AppConfig.userId = null;
        WelcomeActivity welcome = launch().get();
        assertEquals("version 1.32", ((TextView) welcome.findViewById(R.id.ver)).getText().toString());

        // peek leaves the intent queued, so getNextStartedActivity can take it on the next line.
        assertTrue(TestEnv.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, WAIT));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
        // the id read from the device's properties
        assertEquals("80012345", AppConfig.userId);
        // opened once: later splash checks open nothing more
        TestEnv.waitFor(() -> false, 2000);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Bound before MainActivity is built, as in the other MainActivity tests.
        TestEnv.bindInstallService(app);
        // Built from the intent the splash started, so it receives whatever the splash put in it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        LinearLayout tabs = (LinearLayout) main.findViewById(R.id.tab_layout);
        assertTrue(TestEnv.waitFor(() -> tabs.getChildCount() == 4, WAIT));
        String[] names = { "推荐", "游戏", "网游", "工具" };
        // The first tab gets the hot page and the second the game page, and the last two share one
        // page class.
        Class<?>[] kinds = { HotFragment.class, GameFragment.class, GameToolFragment.class, GameToolFragment.class };
        FragmentPagerAdapter pages = (FragmentPagerAdapter) ((ViewPager) main.findViewById(R.id.viewPager)).getAdapter();
        for (int i = 0; i < 4; i++) {
            TextView title = (TextView) ((LinearLayout) tabs.getChildAt(i)).getChildAt(0);
            assertEquals(names[i], title.getText().toString());
            // Only the first tab is selected at start.
            assertEquals(i == 0, title.isSelected());
            assertEquals(kinds[i], pages.getItem(i).getClass());
        }
    }

    @Test
    public void withoutDeviceIdShowsInitFailAndStays() throws Exception {
        Path props = Paths.get(System.getenv("DEVICE_PROP_FILE"));
        String saved = new String(Files.readAllBytes(props), StandardCharsets.UTF_8);
        AppConfig.userId = null;
        // Empties the ro.lgsys.tid line but keeps the line itself, so the id read finds no value.
        Files.write(props, saved.replaceAll("(?m)^ro\\.lgsys\\.tid=.*$", "").getBytes(StandardCharsets.UTF_8));
        // Counted down when the reader reports its result.
        CountDownLatch readEnded = new CountDownLatch(1);
        try {
            WelcomeActivity welcome = launch().get();
            String fail = app.getString(R.string.device_init_fail);
            assertTrue(TestEnv.waitFor(() -> fail.equals(ShadowToast.getTextOfLatestToast()), WAIT));
            assertNull(shadowOf(app).getNextStartedActivity());
            assertFalse(welcome.isFinishing());
            // the reader stops at the timeout; its end is awaited so no later read sees it
            DeviceIdReader.getInstance().setCallback((id, legal) -> readEnded.countDown());
        } finally {
            // Restored in finally so the property file is whole again even if an assertion fails.
            Files.write(props, saved.getBytes(StandardCharsets.UTF_8));
        }
        // The reader has to end by its own timeout within these 10 s, or the test fails.
        assertTrue(readEnded.await(10, TimeUnit.SECONDS));
    }
}
