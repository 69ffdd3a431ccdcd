package com.pelvevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The file side of SystemUtils, as forceUsbHostMode uses it on a device switch file: a value is
 * written only into a file that is there (a driver's file is never created), and read back by its
 * first line. Its other calls need the system's services and are not run here.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesOnlyAnExistingSwitchFileAndReadsItsFirstLine() throws Exception {
        // This file is never created, so the write must leave it absent and the read must give
        // null.
        File missing = new File(tmp.getRoot(), "force_usb_mode");
        SystemUtils.writeToFile(missing, "2");
        assertFalse(missing.exists());
        assertNull(SystemUtils.readFirstLine(missing));

        File mode = tmp.newFile("mode");
        // The file starts with two lines. After the write it holds only "2\n", so the write
        // replaces the contents rather than adding to them.
        Files.write(mode.toPath(), "1\nold\n".getBytes(StandardCharsets.UTF_8));
        SystemUtils.writeToFile(mode, "2");
        assertEquals("2", SystemUtils.readFirstLine(mode));
        assertEquals("2\n", new String(Files.readAllBytes(mode.toPath()), StandardCharsets.UTF_8));
    }
}
