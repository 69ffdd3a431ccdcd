package com.pelvevik.autorunmarket.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevik.autorunmarket.TestEnv;
import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.autorunmarket.tool.FileUtils;
import com.pelvevik.market.R;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FtpFileListActivityTest {
    /**
     * Listing and syncing finish asynchronously, so each check polls for up to 30 s instead of
     * asserting at once.
     */
    private static final long WAIT = 30000;
    /** the device's sync folder, as the screen names it */
    private static final File SYNC = new File("/sdcard/syncfile");

    private Application app;
    private File served;
    private FtpServer ftp;

    /** an FTP server on this machine's port 21 with the account the market server hands out */
    @Before
    public void setUp() throws Exception {
        TestEnv.market();
        app = RuntimeEnvironment.getApplication();
        TestEnv.bindInstallService(app);
        AppConfig.userId = "80012345";
        // The stub catalog's "ftp" object gives server, user and pwd, so the local server accepts
        // exactly the account the screen connects with.
        JSONObject account = new JSONObject(new String(Files.readAllBytes(
                new File("stubs/data/market/catalog.json").toPath()), "UTF-8")).getJSONObject("ftp");

        // The served tree is one file and one folder holding a file, which gives the two rows
        // below.
        served = Files.createTempDirectory("ftp").toFile();
        Files.write(new File(served, "a.txt").toPath(), "file a".getBytes("UTF-8"));
        new File(served, "docs").mkdir();
        Files.write(new File(served, "docs/b.txt").toPath(), "file b in docs".getBytes("UTF-8"));

        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(account.getString("server"));
        // 21 is the FTP default port; only server, user and pwd are read from the account.
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        // Passwords are compared as plain text, so the catalog's pwd matches what the client sends
        // unchanged.
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        factory.setUserManager(users.createUserManager());
        BaseUser user = new BaseUser();
        user.setName(account.getString("user"));
        user.setPassword(account.getString("pwd"));
        // Remote paths are relative to this home, which is why records read "/a.txt" and
        // "/docs/b.txt".
        user.setHomeDirectory(served.getAbsolutePath());
        factory.getUserManager().save(user);
        ftp = factory.createServer();
        ftp.start();
    }

    @After
    public void tearDown() {
        // Stopping releases port 21 so the next test's setUp can bind it again.
        ftp.stop();
        FileUtils.delete(served);
        // SYNC lies outside the temporary directory, so downloaded copies must be removed here or
        // the next test starts with them.
        FileUtils.delete(new File(SYNC, "a.txt"));
        FileUtils.delete(new File(SYNC, "docs"));
    }

    /** name and state text of each row */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        // Before the first listing there is no adapter, and an empty list is returned.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Each row reads "name size state", for example "a.txt 6 B " followed by the state
            // text. A folder shows the folder string where the size goes.
            rows.add(((TextView) row.findViewById(R.id.gameName)).getText() + " "
                    + ((TextView) row.findViewById(R.id.sizeView)).getText() + " "
                    + ((TextView) row.findViewById(R.id.stateDesView)).getText());
        }
        return rows;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void listsSyncsAndMarksFileAndFolder() throws Exception {
        // a local copy without a record is stale and goes on the first listing
        SYNC.mkdirs();
        File stale = new File(SYNC, "a.txt");
        Files.write(stale.toPath(), "stale".getBytes("UTF-8"));

        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        FtpFileListActivity.launch(launcher);
        FtpFileListActivity activity = Robolectric.buildActivity(FtpFileListActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listView);
        String unsynced = app.getString(R.string.need_synchronous_fail);
        String synced = app.getString(R.string.synchronous_succ);
        assertTrue(TestEnv.waitFor(() -> rows(list).size() == 2, WAIT));
        // The folder comes before the file. "file a" is 6 bytes, shown as "6 B".
        assertEquals(Arrays.asList("docs " + app.getString(R.string.folder) + " " + unsynced, "a.txt 6 B " + unsynced), rows(list));
        assertFalse(stale.exists());

        // synchronization fetches both into the sync folder and records them
        activity.findViewById(R.id.head_button).performClick();
        assertTrue(TestEnv.waitFor(() -> rows(list).equals(Arrays.asList(
                "docs " + app.getString(R.string.folder) + " " + synced, "a.txt 6 B " + synced)), WAIT));
        assertEquals("file a", read(new File(SYNC, "a.txt")));
        assertEquals("file b in docs", read(new File(SYNC, "docs/b.txt")));
        List<String> records = FtpDownloadRecordTool.getAllRecords(app);
        // Both the folder and its child are recorded, keyed by remote path.
        assertTrue(records.containsAll(Arrays.asList("/a.txt", "/docs", "/docs/b.txt")));
        assertTrue(TestEnv.waitFor(() -> "a.txt同步完成".equals(ShadowToast.getTextOfLatestToast()), WAIT));

        // refresh keeps what is recorded and still there; a deleted copy is unsynced again
        assertTrue(new File(SYNC, "a.txt").delete());
        activity.findViewById(R.id.refresh).performClick();
        assertTrue(TestEnv.waitFor(() -> rows(list).equals(Arrays.asList(
                "docs " + app.getString(R.string.folder) + " " + synced, "a.txt 6 B " + unsynced)), WAIT));
        // A missing local copy drops that file's record, while the folder and its child keep
        // theirs.
        assertFalse(FtpDownloadRecordTool.getAllRecords(app).contains("/a.txt"));
        assertTrue(FtpDownloadRecordTool.getAllRecords(app).contains("/docs/b.txt"));
    }
}
