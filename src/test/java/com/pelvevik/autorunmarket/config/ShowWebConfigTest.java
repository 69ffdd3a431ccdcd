package com.pelvevik.autorunmarket.config;

import static org.junit.Assert.assertTrue;

import com.pelvevik.autorunmarket.TestEnv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The web address the desk shows, read from the device's system/showweb.txt (relative to the
 * working directory) when DeviceIdReader ends a read.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowWebConfigTest {
    private final File file = new File("system/showweb.txt");
    private boolean madeDir;
    private String userId;

    @Before
    public void setUp() {
        // mkdirs is true only when it created the directory; only then does tearDown remove it.
        madeDir = file.getParentFile().mkdirs();
        userId = AppConfig.userId;
    }

    @After
    public void tearDown() {
        file.delete();
        if (madeDir) {
            file.getParentFile().delete();
        }
        AppConfig.userId = userId;
    }

    @Test
    public void deviceIdReadEndLoadsTheLastLine() throws Exception {
        // Two lines; only the last one is expected in AppConfig.showWeb.
        Files.write(file.toPath(), "http://127.0.0.1/old\nhttp://127.0.0.1/desk\n".getBytes(StandardCharsets.UTF_8));
        AppConfig.showWeb = null;
        // a legal id is there already, so the read only waits and ends
        AppConfig.userId = "80012345";
        final boolean[] ended = {false};
        DeviceIdReader reader = DeviceIdReader.getInstance().withContext(RuntimeEnvironment.getApplication());
        reader.stopReadDeviceId();
        // Records the legal flag passed when the read ends.
        reader.setCallback(new DeviceIdReader.DeviceIdCallback() {
            @Override
            public void onDeviceIdRead(String deviceId, boolean legal) {
                ended[0] = legal;
            }
        });
        reader.startReadDeviceId(false);
        assertTrue(TestEnv.waitFor(() -> "http://127.0.0.1/desk".equals(AppConfig.showWeb), 20000));
        assertTrue(ended[0]);

        // the next read without the file drops the address
        file.delete();
        reader.startReadDeviceId(false);
        assertTrue(TestEnv.waitFor(() -> !DeviceIdReader.isReading() && AppConfig.showWeb == null, 20000));
    }
}
