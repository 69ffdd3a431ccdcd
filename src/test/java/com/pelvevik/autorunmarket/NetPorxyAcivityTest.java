package com.pelvevik.autorunmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.download.manager.DownloadManager2;
import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.autorunmarket.tool.PreferencesUtils;
import com.pelvevik.market.R;
import com.pelvevik.stub.ProxyService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The net proxy screen against the device's proxy service stand-in on 127.0.0.1:9082: the state
 * asked on open, start with the form (saved to the screen's prefs) and stop.
 */
@RunWith(RobolectricTestRunner.class)
public class NetPorxyAcivityTest {
    private static final long WAIT = 20000;
    /**
     * The prefs file the screen saves its form to. It is cleared in setUp so no form from an
     * earlier test is loaded.
     */
    private static final String PREFS = "net_proxy_file";

    private Application app;
    private ProxyService proxy;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestEnv.bindInstallService(app);
        if (DownloadManager2.getInstance() == null) {
            AppConfig.obtainDownloadManager(app);
        }
        PreferencesUtils.clearPreferences(app, PREFS);
        // A new service for each test, so each test begins with the service stopped and no
        // settings kept.
        proxy = ProxyService.start(9082);
    }

    @After
    public void tearDown() {
        // Null when the test has already stopped the service itself.
        if (proxy != null) {
            proxy.stop();
        }
    }

    /** opens the screen the way NetPorxyAcivity.start does */
    private NetPorxyAcivity open() {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        NetPorxyAcivity.start(launcher);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(NetPorxyAcivity.class, intent).setup().get();
    }

    /**
     * True only when both the state text and the button text match: state off pairs with the run
     * label, and state run with the off label.
     */
    private boolean shows(NetPorxyAcivity screen, int state, int button) {
        return app.getString(state).equals(((TextView) screen.findViewById(R.id.state)).getText().toString())
                && app.getString(button).equals(((TextView) screen.findViewById(R.id.button)).getText().toString());
    }

    private static void type(NetPorxyAcivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(NetPorxyAcivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Read with null as the default, so a key that was never saved comes back null.
     */
    private String pref(String key) {
        return (String) PreferencesUtils.getPreference(app, PREFS, key, null);
    }

    @Test
    public void opensWithServiceStateStartsWithFormAndStops() throws Exception {
        NetPorxyAcivity screen = open();
        assertTrue(TestEnv.waitFor(() -> shows(screen, R.string.net_proxy_state_off, R.string.net_proxy_state_run), WAIT));

        // no host: the tip, nothing sent
        type(screen, R.id.portInput, "1080");
        screen.findViewById(R.id.button).performClick();
        assertEquals(app.getString(R.string.host_ip_or_port_must), ShadowToast.getTextOfLatestToast());
        assertEquals(0, proxy.getStatus());
        assertEquals(null, pref("proxy1"));

        // The spaces around the host are trimmed before it is sent and saved, as the ip and proxy1
        // checks below show.
        type(screen, R.id.ipInput, " 127.0.0.1 ");
        type(screen, R.id.userInput, "user1");
        type(screen, R.id.pwdInput, "secret");
        // choice2 selects type 2, which is sent as type and saved as proxy5.
        screen.findViewById(R.id.choice2).performClick();
        Thread.sleep(600);
        screen.findViewById(R.id.button).performClick();
        assertTrue(TestEnv.waitFor(() -> shows(screen, R.string.net_proxy_state_run, R.string.net_proxy_state_off), WAIT));
        assertEquals(1, proxy.getStatus());
        assertEquals("2", proxy.getSetting("type"));
        assertEquals("127.0.0.1", proxy.getSetting("ip"));
        assertEquals("1080", proxy.getSetting("port"));
        assertEquals("user1", proxy.getSetting("usr"));
        assertEquals("secret", proxy.getSetting("pwd"));
        // proxy1 to proxy5 hold host, port, user, password and type, in that order.
        assertEquals("127.0.0.1", pref("proxy1"));
        assertEquals("1080", pref("proxy2"));
        assertEquals("user1", pref("proxy3"));
        assertEquals("secret", pref("proxy4"));
        assertEquals("2", pref("proxy5"));

        // opened again: the running state from the service and the saved form
        NetPorxyAcivity again = open();
        assertTrue(TestEnv.waitFor(() -> shows(again, R.string.net_proxy_state_run, R.string.net_proxy_state_off), WAIT));
        assertEquals("127.0.0.1", text(again, R.id.ipInput));
        assertEquals("1080", text(again, R.id.portInput));
        assertEquals("user1", text(again, R.id.userInput));
        assertEquals("secret", text(again, R.id.pwdInput));
        assertTrue(again.findViewById(R.id.choiceImageView2).isSelected());
        assertFalse(again.findViewById(R.id.choiceImageView1).isSelected());

        again.findViewById(R.id.button).performClick();
        assertTrue(TestEnv.waitFor(() -> shows(again, R.string.net_proxy_state_off, R.string.net_proxy_state_run), WAIT));
        assertEquals(0, proxy.getStatus());
    }

    @Test
    public void refusedStartShowsServiceMessageAndUnreachableServiceTheStockText() throws Exception {
        NetPorxyAcivity screen = open();
        assertTrue(TestEnv.waitFor(() -> shows(screen, R.string.net_proxy_state_off, R.string.net_proxy_state_run), WAIT));

        // a second tap on the chosen type clears it: no type is sent
        screen.findViewById(R.id.choice1).performClick();
        assertTrue(screen.findViewById(R.id.choiceImageView1).isSelected());
        screen.findViewById(R.id.choice1).performClick();
        assertFalse(screen.findViewById(R.id.choiceImageView1).isSelected());
        assertFalse(screen.findViewById(R.id.choiceImageView2).isSelected());

        // the service refuses the port: its own text is shown, the state stays off, and the form
        // was saved before the request
        type(screen, R.id.ipInput, "127.0.0.1");
        // A port the service refuses. The service's reply text becomes the toast.
        type(screen, R.id.portInput, "abc");
        screen.findViewById(R.id.button).performClick();
        assertTrue(TestEnv.waitFor(() -> "bad port: abc".equals(ShadowToast.getTextOfLatestToast()), WAIT));
        assertTrue(shows(screen, R.string.net_proxy_state_off, R.string.net_proxy_state_run));
        assertEquals(0, proxy.getStatus());
        assertEquals("abc", pref("proxy2"));
        // With no type chosen, proxy5 is saved as an empty string, not left unset.
        assertEquals("", pref("proxy5"));

        // no service on the device: opening shows the stock query failure
        proxy.stop();
        // Set to null so tearDown does not stop the service a second time.
        proxy = null;
        // The screen itself is not needed; only the toast shown on open is checked.
        open();
        assertTrue(TestEnv.waitFor(() -> app.getString(R.string.query_net_proxy_status_fail)
                .equals(ShadowToast.getTextOfLatestToast()), WAIT));
    }
}
