package com.pelvevik.autorunmarket.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.app.slient.install.AppManager;
import com.pelvevik.autorunmarket.TestEnv;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The desk control and install cap from the device-info answer: with the device's /system/bin/tid
 * file, DeviceIdReader asks AppConfig.deviceInfoUrl for the id and applies ctr_plane and app_max
 * only from an answer for its own id (the answer of the market stand-in is in DeviceIdReaderTest).
 */
@RunWith(RobolectricTestRunner.class)
public class DeskControlConfigTest {
    private static final long WAIT = 20000;
    /**
     * Absolute path, written on the machine that runs the tests.
     */
    private final File tid = new File("/system/bin/tid");
    private final List<File> created = new ArrayList<File>();
    private Application app;
    private String userId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        userId = AppConfig.userId;
        // Records every missing ancestor, outermost first, so tearDown deletes only what this test
        // made, innermost first.
        for (File d = tid.getParentFile(); !d.exists(); d = d.getParentFile()) {
            created.add(0, d);
        }
        tid.getParentFile().mkdirs();
        // the device's file ends with a line break, which the reader strips
        Files.write(tid.toPath(), "80012345\r\n".getBytes(StandardCharsets.UTF_8));
        // A null id makes the reader read the tid file instead of keeping an id it already has.
        AppConfig.userId = null;
        // Baseline cap, different from the 7 that the server answers.
        AppManager.setMaxInstallNum(20);
    }

    @After
    public void tearDown() {
        // an illegal id ends any device-info poll still running
        AppConfig.userId = null;
        // Waits for the poll to stop before the old id is put back, so a late answer cannot change
        // the restored state.
        TestEnv.waitFor(() -> !DeviceIdReader.isReading(), WAIT);
        AppConfig.userId = userId;
        tid.delete();
        for (int i = created.size() - 1; i >= 0; i--) {
            created.get(i).delete();
        }
        AppManager.setMaxInstallNum(20);
        DeskControlConfig.resetDeskControlInfo();
        AppConfig.initApp(app);
    }

    /**
     * Stops any running read and drops the callback so only this fresh read acts.
     */
    private static void read() {
        DeviceIdReader reader = DeviceIdReader.getInstance().withContext(RuntimeEnvironment.getApplication());
        reader.stopReadDeviceId();
        reader.setCallback(null);
        reader.startReadDeviceId(false);
    }

    @Test
    public void answerForAnotherIdIsIgnoredAndAskedAgain() throws Exception {
        final AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // the first answer names another terminal
            String answerTid = asked.incrementAndGet() == 1 ? "99999999" : query.replaceAll(".*tid=", "");
            byte[] body = ("{\"code\":\"200\",\"data\":{\"tid\":\"" + answerTid + "\",\"app_max\":7,\"ctr_plane\":\"1\"}}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // The address ends in "tid=", so the reader appends the id.
            AppConfig.deviceInfoUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/device/info?tid=";
            read();
            // the first answer is not applied: five seconds later it asks again and applies the
            // answer for its own id
            assertTrue(TestEnv.waitFor(() -> AppManager.MAX_INSTALL_NUM == 7, WAIT));
            // Exactly two requests: the one for another id is ignored, and the one for the
            // device's own id is applied.
            assertEquals(2, asked.get());
            assertTrue(DeskControlConfig.isDeskControlEnabled());
        } finally {
            server.stop(0);
        }
    }
}
