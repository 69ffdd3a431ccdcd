/*
 * Shows the list of upload share records: a header with a back arrow and an
 * UploadFileRecordListFragment in the content area. It follows the same lifecycle pattern as the
 * upload file list. The download manager's callbacks are registered in onResume and cleared in
 * onPause. While registered, status changes, progress and deletions are forwarded to the fragment
 * so it can refresh individual rows or reload the whole list.
 */
package com.pelvevik.autorunmarket;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.download.manager.DownloadManager2;
import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.autorunmarket.fragment.UploadFileRecordListFragment;
import com.pelvevik.market.R;

public class UploadFileShareRecordListActivity extends BaseActivity implements DownloadManager2.ProgressListener, DownloadManager2.StatusListener {
    private static final String TAG = "UploadFileShareRecordListActivity";
    private View headBack;
    private TextView headTitle;
    private TextView headButton;


    private FragmentManager fragmentManager;
    private UploadFileRecordListFragment fragment;

    /**
     * The back arrow closes the screen, and both the title and the visible right-hand button show
     * the app name in black; the button has no click listener here.
     */
    private void initHeader() {
        try {
            headTitle = findViewById(R.id.head_title);
            headBack = findViewById(R.id.head_back);

            headButton = findViewById(R.id.head_button);

            headBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            headTitle.setText(R.string.app_name);
            headButton.setVisibility(View.VISIBLE);
            headButton.setText(R.string.app_name);
            headButton.setTextColor(getResources().getColor(R.color.black));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The header is set up before the fragment is committed into R.id.content, and the kept
     * fragment reference is what the download callbacks use.
     */
    private void initFragment() {
        try {
            initHeader();
            fragment = new UploadFileRecordListFragment();
            fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content, fragment);
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception from startActivity is printed and not passed back to the caller.
     */
    public static void start(Context act) {
        try {
            Intent intent = new Intent(act, UploadFileShareRecordListActivity.class);
            act.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Every status change goes to onDownloadComplete, whatever the new status is.
     */
    @Override
    public void onStatusChanged(long downloadId) {
        if (fragment != null) {
            fragment.onDownloadComplete(downloadId);

        }
    }

    /**
     * Progress is logged and then handed to the fragment so the row for that download id can be
     * updated.
     */
    @Override
    public void onProgress(long downloadId) {
        AppLog.log(TAG, "updateProgressView downid=" + downloadId);
        if (fragment != null) {
            fragment.updateProgress(downloadId);

        }
    }

    /**
     * A deletion reloads the whole record list.
     */
    @Override
    public void onDeleteUpdate() {
        AppLog.log(TAG, "DeleteGameUpdateUILinstener updateUI");
        if (fragment != null) {
            fragment.refreshList();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_share_record_list);
        initFragment();
    }

    /**
     * Clearing the progress and status listeners on pause keeps background callbacks away from
     * this screen until it resumes.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (AppConfig.getDownloadManager() != null) {
            AppConfig.getDownloadManager().unregisterProgressListener();
            AppConfig.getDownloadManager().setStatusListener(null);
        }
    }

    /**
     * Registration mirrors onPause and repeats on every resume; when no download manager exists,
     * the screen gets no callbacks.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (AppConfig.getDownloadManager() != null) {
            AppConfig.getDownloadManager().registerProgressListener(this);
            AppConfig.getDownloadManager().setStatusListener(this);
        }
    }


}
