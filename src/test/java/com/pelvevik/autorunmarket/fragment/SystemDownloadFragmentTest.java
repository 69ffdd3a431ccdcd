package com.pelvevik.autorunmarket.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevik.autorunmarket.TestEnv;
import com.pelvevik.market.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SystemDownloadFragmentTest {
    private static final long WAIT = 20000;
    /** the device's Download folder, as the fragment reads it */
    private static final File DOWNLOAD = new File("/sdcard/Download");

    private final File apk = new File(DOWNLOAD, "t5_sysdl_game.apk");
    private final File note = new File(DOWNLOAD, "t5_sysdl_note.txt");
    private File madeDir;

    @Before
    public void setUp() throws Exception {
        // Remembers the topmost folder of the path that does not exist yet. For example, if
        // /sdcard exists but Download does not, madeDir is /sdcard/Download, and tearDown removes
        // only that.
        for (File dir = DOWNLOAD; !dir.exists(); dir = dir.getParentFile()) {
            madeDir = dir;
        }
        DOWNLOAD.mkdirs();
        // A real apk copied from the stubs folder. The path is relative to the working directory
        // the tests run in.
        Files.copy(new File("stubs/data/market/files/1005.apk").toPath(), apk.toPath());
        Files.write(note.toPath(), "hello".getBytes("UTF-8"));
        // A subfolder, which the list must leave out.
        new File(DOWNLOAD, "t5_sysdl_sub").mkdir();
    }

    @After
    public void tearDown() {
        apk.delete();
        note.delete();
        // Files go first, because File.delete does not remove a folder that still has content.
        new File(DOWNLOAD, "t5_sysdl_sub").delete();
        if (madeDir != null) {
            // Walks up from DOWNLOAD and stops at madeDir's parent, so folders that existed before
            // the test are never touched.
            for (File dir = DOWNLOAD; dir != null && !dir.equals(madeDir.getParentFile()); dir = dir.getParentFile()) {
                dir.delete();
            }
        }
    }

    /** the row showing the file name, or null */
    private static View row(ListView list, String name) {
        // Searches only the rows currently laid out. A row not on screen gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.gameName);
            if (text != null && name.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void listsDownloadFolderFilesOpensAndDeletesWithConfirm() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SystemDownloadFragment()).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        ListView list = (ListView) host.findViewById(R.id.listView);
        assertTrue(TestEnv.waitFor(() -> row(list, apk.getName()) != null && row(list, note.getName()) != null, WAIT));
        assertTrue(row(list, "t5_sysdl_sub") == null);
        View apkRow = row(list, apk.getName());
        // "hello" is 5 bytes in UTF-8, shown as "5 B".
        assertEquals("5 B", ((TextView) row(list, note.getName()).findViewById(R.id.sizeView)).getText().toString());

        // a tap opens the file
        int position = list.getPositionForView(apkRow);
        // performItemClick needs the row's adapter position, which headers would shift.
        list.performItemClick(apkRow, position, list.getItemIdAtPosition(position));
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(apk.getAbsolutePath(), open.getData().getPath());

        row(list, note.getName()).findViewById(R.id.deleteView).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The file is gone as soon as the positive button is clicked. Only the list reload is
        // waited for.
        assertFalse(note.exists());
        assertTrue(TestEnv.waitFor(() -> row(list, note.getName()) == null && row(list, apk.getName()) != null, WAIT));
    }
}
