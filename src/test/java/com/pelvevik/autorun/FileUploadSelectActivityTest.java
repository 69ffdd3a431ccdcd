package com.pelvevik.autorun;

import static com.pelvevik.autorunmarket.fragment.UploadFileRecordListFragmentTest.WAIT;
import static com.pelvevik.autorunmarket.fragment.UploadFileRecordListFragmentTest.confirm;
import static com.pelvevik.autorunmarket.fragment.UploadFileRecordListFragmentTest.serverRecords;
import static com.pelvevik.autorunmarket.fragment.UploadFileRecordListFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelvevik.autorunmarket.TestEnv;
import com.pelvevik.autorunmarket.UploadFileShareRecordListActivity;
import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.market.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

/**
 * Covers picking installed apps for upload, the upload itself, share records and the clear action.
 */
@RunWith(RobolectricTestRunner.class)
public class FileUploadSelectActivityTest {
    /**
     * The device id handed to the select screen, also used as the key of the server's clear
     * report.
     */
    private static final String DEVICE = "80012345";

    private Application app;
    private ConnectivityManager cm;

    @Before
    public void setUp() {
        TestEnv.market();
        app = RuntimeEnvironment.getApplication();
        TestEnv.bindInstallService(app);
        TestEnv.freshDownloadManager(app);
        cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi by default, so uploads start without the mobile-data confirmation.
        network(ConnectivityManager.TYPE_WIFI);
        // the device has an icon for every installed app, this one too
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), new ColorDrawable());
    }

    @After
    public void tearDown() {
        AppConfig.getDownloadManager().release();
    }

    private void network(int type) {
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED));
    }

    /** installs a user app whose APK is a copy of a served one; returns the APK */
    private File installApp(String packageName, String label) throws Exception {
        // The APK is a copy of a served file, so the uploaded bytes and their SHA-1 can be checked
        // against it.
        File apk = new File(app.getFilesDir(), packageName + ".apk");
        Files.copy(new File("stubs/data/market/files/1005.apk").toPath(), apk.toPath());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "2.1";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The label is the name the list shows. Tests add nanoTime so it matches only this run's
        // app and upload record.
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setApplicationIcon(packageName, new ColorDrawable());
        return apk;
    }

    private ActivityController<FileUploadSelectActivity> openSelect() {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        FileUploadSelectActivity.start(launcher, DEVICE);
        // start builds the intent, which is then replayed into a real activity.
        return Robolectric.buildActivity(FileUploadSelectActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
    }

    /** the position of the installed app shown as name, -1 if none */
    private static int position(ListView list, String name) {
        // The adapter can be null until the list loads. Then -1 is returned, which waitFor keeps
        // polling on.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // A null convertView builds a fresh row each time, so the text reflects the current
            // data.
            if (name.equals(text(list.getAdapter().getView(i, null, list), R.id.nameView))) {
                return i;
            }
        }
        return -1;
    }

    private static void select(ListView list, String name) {
        int i = position(list, name);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    private static boolean selected(ListView list, String name) {
        // Selection is read from the resource id the row's select icon was created from.
        View row = list.getAdapter().getView(position(list, name), null, list);
        return shadowOf(((ImageView) row.findViewById(R.id.selectView)).getDrawable()).getCreatedFromResId()
                == R.drawable.listview_select_upload_file_item_select_icon;
    }

    @Test
    public void pickedAppIsUploadedAndListedInShareRecords() throws Exception {
        String label = "Notes" + System.nanoTime();
        File apk = installApp("com.demo.notes", label);
        ActivityController<FileUploadSelectActivity> controller = openSelect();
        FileUploadSelectActivity select = controller.get();
        ListView apps = (ListView) select.findViewById(R.id.listView);
        // The app list loads in the background.
        assertTrue(TestEnv.waitFor(() -> position(apps, label) >= 0, WAIT));
        select(apps, label);
        assertTrue(selected(apps, label));
        // the list is built anew on resume (it shows an app installed meanwhile) and keeps the selection
        installApp("com.demo.later", "Later" + label);
        // The same controller is paused and resumed, so the rebuilt list must keep the earlier
        // selection.
        controller.pause().resume();
        assertTrue(TestEnv.waitFor(() -> position(apps, "Later" + label) >= 0, WAIT));
        assertTrue(selected(apps, label));
        assertTrue(!selected(apps, "Later" + label));

        select.findViewById(R.id.uploadView).performClick();
        ShadowActivity.IntentForResult upload = shadowOf(select).getNextStartedActivityForResult();
        assertEquals(FileUploadingActivity.class.getName(), upload.intent.getComponent().getClassName());
        // Request code 101. Uploading returns 101 as its result code, and handing that back shows
        // the clear button.
        assertEquals(101, upload.requestCode);
        Activity uploading = Robolectric.buildActivity(FileUploadingActivity.class, upload.intent).setup().get();
        // The uploaded name is the app's label plus ".apk".
        assertEquals(label + ".apk", text(uploading.findViewById(android.R.id.content), R.id.nameView));
        assertTrue(TestEnv.waitFor(uploading::isFinishing, WAIT));
        assertEquals(101, shadowOf(uploading).getResultCode());
        assertEquals(app.getString(R.string.upload_file_succ), ShadowToast.getTextOfLatestToast());
        shadowOf(select).receiveResult(upload.intent, 101, null);
        assertEquals(View.VISIBLE, select.findViewById(R.id.clearView).getVisibility());

        // the upload is a share record now, with the APK's bytes
        byte[] bytes = Files.readAllBytes(apk.toPath());
        // Entry 0 is expected to be this upload, whose name carries this run's label.
        JSONObject record = serverRecords().getJSONObject(0);
        assertEquals(label + ".apk", record.getString("fname"));
        // Lower-case hex of the SHA-1 of the APK bytes.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes)), record.getString("sha1"));
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        UploadFileShareRecordListActivity.start(launcher);
        Activity shared = Robolectric.buildActivity(UploadFileShareRecordListActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        ListView list = (ListView) shared.findViewById(R.id.listView);
        assertTrue(TestEnv.waitFor(() -> list.getAdapter().getCount() > 0, WAIT));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(label + ".apk", text(row, R.id.gameName));
        // The size is shown as Formatter.formatFileSize renders it for the app.
        assertEquals(Formatter.formatFileSize(app, bytes.length), text(row, R.id.sizeView));
    }

    @Test
    public void pickerReplyWithoutFileShowsInvalidFile() {
        FileUploadSelectActivity select = openSelect().get();
        // sub_menu2 opens a system file picker through ACTION_GET_CONTENT.
        select.findViewById(R.id.sub_menu2).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(select).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals(FileUploadSelectActivity.REQUEST_PICK_FILE, pick.requestCode);
        // a picker that answers OK with an empty reply, or with none at all
        shadowOf(select).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
        assertEquals(app.getString(R.string.choose_file_invalid), ShadowToast.getTextOfLatestToast());
        // Reset so the second check sees a new toast rather than the first one.
        ShadowToast.reset();
        shadowOf(select).receiveResult(pick.intent, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.choose_file_invalid), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uploadAsksForSelectionNetworkAndConfirmsClear() throws Exception {
        String label = "Chess" + System.nanoTime();
        installApp("com.demo.chess2", label);
        FileUploadSelectActivity select = openSelect().get();
        View upload = select.findViewById(R.id.uploadView);

        // With nothing selected, the click only shows a toast and starts nothing.
        upload.performClick();
        assertEquals(app.getString(R.string.please_select_upload_file), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(select).getNextStartedActivity());

        ListView apps = (ListView) select.findViewById(R.id.listView);
        assertTrue(TestEnv.waitFor(() -> position(apps, label) >= 0, WAIT));
        select(apps, label);
        // A null active network counts as no network.
        shadowOf(cm).setActiveNetworkInfo(null);
        upload.performClick();
        assertEquals(app.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(select).getNextStartedActivity());

        // mobile data: the upload starts only after the confirm
        network(ConnectivityManager.TYPE_MOBILE);
        upload.performClick();
        assertNull(shadowOf(select).getNextStartedActivity());
        confirm(app.getString(R.string.upload_not_in_wifi));
        Intent started = shadowOf(select).getNextStartedActivity();
        assertEquals(FileUploadingActivity.class.getName(), started.getComponent().getClassName());

        // clear: confirmed, the button hides and the device's clear time is reported
        View clear = select.findViewById(R.id.clearView);
        // Hands back result 101, as after an upload, so the clear button shows.
        shadowOf(select).receiveResult(started, 101, null);
        // Taken before the click, so the reported clear time in milliseconds must not be earlier.
        long before = System.currentTimeMillis();
        clear.performClick();
        confirm(app.getString(R.string.upload_clear_tips));
        assertEquals(View.GONE, clear.getVisibility());
        // The report reaches the server asynchronously.
        assertTrue(TestEnv.waitFor(() -> TestEnv.market().getReport(DEVICE) != null
                && Long.parseLong(TestEnv.market().getReport(DEVICE)) >= before, WAIT));
    }
}
