package com.pelvevik.autorunmarket.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.app.slient.install.AppManager;
import com.pelvevik.autorunmarket.TestEnv;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdReaderTest {
    private static final long WAIT = 20000;

    /**
     * Written by the reader's callback and read by the polling lambda; volatile makes the write
     * visible across threads.
     */
    private volatile String read;

    @Before
    public void setUp() {
        TestEnv.market();
    }

    /** Reads the id as the splash does; "id/legal" once the read ends. */
    private String readId() {
        read = null;
        // With no id set, the reader has to fetch it.
        AppConfig.userId = null;
        DeviceIdReader reader = DeviceIdReader.getInstance().withContext(RuntimeEnvironment.getApplication());
        reader.setCallback((id, legal) -> read = id + "/" + legal);
        reader.startReadDeviceId(false);
        assertTrue(TestEnv.waitFor(() -> read != null, WAIT));
        return read;
    }

    @Test
    public void idFromTheDevicePropertiesAndTheDeviceInfo() {
        // The cap is shared static state, so it is saved and put back in finally.
        int max = AppManager.MAX_INSTALL_NUM;
        try {
            AppManager.setMaxInstallNum(20);
            // Turned on first, so the later assertFalse shows that the answer's ctr_plane "0"
            // turned it off.
            DeskControlConfig.setDeskControlEnabled(true);
            assertEquals("80012345/true", readId());
            // the device-info answer for the id of the properties: app_max 5, ctr_plane "0"
            assertTrue(TestEnv.waitFor(() -> AppManager.MAX_INSTALL_NUM == 5, WAIT));
            assertFalse(DeskControlConfig.isDeskControlEnabled());
        } finally {
            AppManager.setMaxInstallNum(max);
        }
    }

    @Test
    public void tidFileGivesTheIdAndTheDeviceInfo() throws Exception {
        File bin = new File("/system/bin");
        // The outermost directory this test creates: /system if it is missing, else /system/bin if
        // that is missing, else null.
        File made = bin.getParentFile().exists() ? (bin.exists() ? null : bin) : bin.getParentFile();
        File tid = new File(bin, "tid");
        String userId = AppConfig.userId;
        int max = AppManager.MAX_INSTALL_NUM;
        try {
            assertTrue(bin.isDirectory() || bin.mkdirs());
            // The trailing CRLF must be stripped for the id to read "80055555".
            Files.write(tid.toPath(), "80055555\r\n".getBytes(StandardCharsets.US_ASCII));
            DeskControlConfig.setDeskControlEnabled(true);
            assertEquals("80055555/true", readId());
            // the device-info answer: app_max 5, ctr_plane "0"
            assertTrue(TestEnv.waitFor(() -> AppManager.MAX_INSTALL_NUM == 5, WAIT));
            assertFalse(DeskControlConfig.isDeskControlEnabled());
        } finally {
            tid.delete();
            if (made != null) {
                bin.delete();
                made.delete();
            }
            AppManager.setMaxInstallNum(max);
            AppConfig.userId = userId;
        }
    }

    @Test
    public void legalIdRule() {
        // Null, empty, a sign, letters, a leading space and a trailing line break are all
        // rejected.
        String[] illegal = { null, "", "-1", "80a1", " 8001", "8001\n" };
        for (String id : illegal) {
            assertFalse(id, DeviceIdReader.isDeviceIdLegal(id));
        }
        assertTrue(DeviceIdReader.isDeviceIdLegal("80012345"));
        // A single digit passes too, so no minimum length beyond one applies here.
        assertTrue(DeviceIdReader.isDeviceIdLegal("0"));
    }
}
