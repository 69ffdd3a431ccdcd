package com.pelvevik.autorunmarket.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvevik.autorunmarket.bean.AppSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The desk switches read from the device's system/local_desk_config.txt (relative to the working
 * directory) into AppConfig.appSettings, as AppSettings.isFeatureEnabled / isPluginEnabled read them.
 * Its "more" block and "market" count only when the app-private marker file exists.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalDeskConfigReaderTest {
    /**
     * The leading "//" line must be skipped by the reader. "upload" is read as retryCount (2) and
     * "market" as failCount (3).
     */
    private static final String CONFIG = "// desk switches\n"
            + "{\"more\":{\"locate\":0,\"camera\":1,\"net_proxy\":1},"
            + "\"setting\":{\"watch_device\":0,\"setting\":1},\"upload\":2,\"market\":3}";
    private final List<File> created = new ArrayList<File>();

    private void place(File file, String text) throws Exception {
        List<File> dirs = new ArrayList<File>();
        // Missing ancestors are collected outermost first so tearDown deletes them in reverse.
        for (File d = file.getAbsoluteFile().getParentFile(); d != null && !d.exists(); d = d.getParentFile()) {
            dirs.add(0, d);
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        created.addAll(dirs);
        // An existing file is overwritten but not listed, so tearDown leaves it in place.
        if (!file.exists()) {
            created.add(file);
        }
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        for (int i = created.size() - 1; i >= 0; i--) {
            created.get(i).delete();
        }
        // Settings are static; null restores the "everything enabled" default for other tests.
        AppConfig.appSettings = null;
    }

    @Test
    public void deskWithMarkerReadsFeatureAndPluginSwitches() throws Exception {
        place(new File("system/local_desk_config.txt"), CONFIG);
        // The empty app-private marker is what makes "more" and "market" count.
        place(new File("/data/data/com.pelvevik.market/local_desk_config.txt"), "");

        LocalDeskConfigReader.loadLocalConfig(RuntimeEnvironment.getApplication());

        assertTrue(AppConfig.appSettings.enabled);
        assertFalse(AppSettings.isFeatureEnabled(AppSettings.FeatureKeys.KEY_LOCATE));
        assertTrue(AppSettings.isFeatureEnabled(AppSettings.FeatureKeys.KEY_CAMERA));
        // a switch the file leaves out is read as 0
        assertFalse(AppSettings.isFeatureEnabled(AppSettings.FeatureKeys.KEY_BACKUP));
        assertFalse(AppSettings.isPluginEnabled(AppSettings.SettingKeys.KEY_WATCH_DEVICE));
        assertTrue(AppSettings.isPluginEnabled(AppSettings.SettingKeys.KEY_SETTING));
        assertEquals(2, AppConfig.appSettings.retryCount);
        assertEquals(3, AppConfig.appSettings.failCount);
    }

    @Test
    public void withoutMarkerOnlyPluginSwitchesCountAndNoFileEnablesAll() throws Exception {
        File config = new File("system/local_desk_config.txt");
        place(config, CONFIG);
        LocalDeskConfigReader.loadLocalConfig(RuntimeEnvironment.getApplication());
        // Without the marker, features stay enabled even though "locate" is 0 in the file, and
        // failCount stays 0.
        assertFalse(AppConfig.appSettings.enabled);
        assertTrue(AppSettings.isFeatureEnabled(AppSettings.FeatureKeys.KEY_LOCATE));
        // The "setting" block is still applied without the marker.
        assertFalse(AppSettings.isPluginEnabled(AppSettings.SettingKeys.KEY_WATCH_DEVICE));
        assertEquals(2, AppConfig.appSettings.retryCount);
        assertEquals(0, AppConfig.appSettings.failCount);

        // an unreadable file clears the settings, and no settings enable everything
        Files.write(config.toPath(), "{\"setting\":".getBytes(StandardCharsets.UTF_8));
        LocalDeskConfigReader.loadLocalConfig(RuntimeEnvironment.getApplication());
        assertNull(AppConfig.appSettings);
        config.delete();
        // A missing file also leaves null, and null settings enable every feature and plugin.
        LocalDeskConfigReader.loadLocalConfig(RuntimeEnvironment.getApplication());
        assertNull(AppConfig.appSettings);
        assertTrue(AppSettings.isFeatureEnabled(AppSettings.FeatureKeys.KEY_LOCATE));
        assertTrue(AppSettings.isPluginEnabled(AppSettings.SettingKeys.KEY_WATCH_DEVICE));
    }
}
