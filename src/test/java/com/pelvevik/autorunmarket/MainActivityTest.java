package com.pelvevik.autorunmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.market.R;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final long WAIT = 20000;

    private Application app;

    @Before
    public void setUp() {
        TestEnv.market();
        app = RuntimeEnvironment.getApplication();
        TestEnv.bindInstallService(app);
    }

    private static TextView tabTitle(LinearLayout tabs, int i) {
        return (TextView) ((LinearLayout) tabs.getChildAt(i)).getChildAt(0);
    }

    @Test
    public void menuFailureShowsFailViewAndRetryReloads() throws Exception {
        // Saved so the finally block can put the server setting back for the retry below and for
        // other tests.
        String server = System.getProperty("market.server");
        int closed;
        // Binding port 0 takes a free port, and closing it at once leaves a port nothing listens
        // on, so the menu request is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        System.setProperty("market.server", "http://127.0.0.1:" + closed);
        MainActivity main;
        try {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            View fail = main.findViewById(R.id.common_loadfail);
            assertTrue(TestEnv.waitFor(() -> fail.isShown(), WAIT));
            assertEquals(app.getString(R.string.load_data_fail), ShadowToast.getTextOfLatestToast());
            // without a network the retry fails with the no-network text
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Kept so it can be put back after the no-network step, letting the last retry run
            // with a network.
            NetworkInfo network = cm.getActiveNetworkInfo();
            shadowOf(cm).setActiveNetworkInfo(null);
            fail.performClick();
            assertTrue(TestEnv.waitFor(() -> app.getString(R.string.no_network).equals(ShadowToast.getTextOfLatestToast()), WAIT));
            // A failed retry leaves the fail view shown.
            assertTrue(fail.isShown());
            shadowOf(cm).setActiveNetworkInfo(network);
        } finally {
            System.setProperty("market.server", server);
            // Rerun after the property is restored, so the retry below goes to the working server.
            AppConfig.initApp(app);
        }
        LinearLayout tabs = (LinearLayout) main.findViewById(R.id.tab_layout);
        // Nothing has loaded yet. The retry then brings in the four menu entries.
        assertEquals(0, tabs.getChildCount());
        main.findViewById(R.id.common_loadfail).performClick();
        assertTrue(TestEnv.waitFor(() -> tabs.getChildCount() == 4, WAIT));
        assertFalse(main.findViewById(R.id.common_loadview).isShown());
    }

    @Test
    public void categoryOfAnotherTypeGetsNoTab() throws Exception {
        // a server whose menu has, beside a hot list, a category of a type the market has no page for
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("{\"code\":\"200\",\"data\":[{\"tid\":\"1\",\"type\":\"typeList\",\"stype\":\"hot\",\"name\":\"推荐\"},"
                    + "{\"tid\":\"9\",\"type\":\"webList\",\"stype\":\"web\",\"name\":\"专题\"}]}").getBytes(StandardCharsets.UTF_8);
            // Giving the body length up front sends the response with a fixed Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String market = System.getProperty("market.server");
        System.setProperty("market.server", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            LinearLayout tabs = (LinearLayout) main.findViewById(R.id.tab_layout);
            // Waits for the first tab, then checks that no second one came: the webList entry gets
            // neither a tab nor a page.
            assertTrue(TestEnv.waitFor(() -> tabs.getChildCount() > 0, WAIT));
            assertEquals(1, tabs.getChildCount());
            assertEquals("推荐", tabTitle(tabs, 0).getText().toString());
            assertEquals(1, ((ViewPager) main.findViewById(R.id.viewPager)).getAdapter().getCount());
        } finally {
            System.setProperty("market.server", market);
            AppConfig.initApp(app);
            // stop(0) ends the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void tabsSelectPagesAndHeaderOpensScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout tabs = (LinearLayout) main.findViewById(R.id.tab_layout);
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        assertTrue(TestEnv.waitFor(() -> tabs.getChildCount() == 4, WAIT));

        // Tab 3, then page 1: the selection has to follow both from tab to pager and from pager to
        // tab.
        tabs.getChildAt(3).performClick();
        assertEquals(3, pager.getCurrentItem());
        assertTrue(tabTitle(tabs, 3).isSelected());
        assertFalse(tabTitle(tabs, 0).isSelected());
        // a swipe selects the page's tab
        pager.setCurrentItem(1);
        assertTrue(tabTitle(tabs, 1).isSelected());
        assertFalse(tabTitle(tabs, 3).isSelected());

        main.findViewById(R.id.goSearch).performClick();
        assertEquals(GameSearchActivity.class.getName(), started().getComponent().getClassName());
        main.findViewById(R.id.head_right_image).performClick();
        assertEquals(MyDownloadActivity.class.getName(), started().getComponent().getClassName());
        main.findViewById(R.id.head_back).performClick();
        assertTrue(main.isFinishing());
    }

    /**
     * Takes the oldest started intent not yet read from the application's queue. Each call
     * consumes one, so the checks must follow the order of the clicks.
     */
    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }
}
