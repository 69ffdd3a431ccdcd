/*
 * Hosts FtpDownloadFragment under a header with back, sync and refresh controls. Sync and refresh
 * forward to the fragment's downloadAll and refreshList, each wrapped by ClickThrottle with an
 * interval of 3000 so repeated taps are limited. launch opens the screen from any Context.
 */
package com.pelvevik.autorunmarket.ftp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.pelvevik.autorunmarket.BaseActivity;
import com.pelvevik.autorunmarket.view.listener.ClickThrottle;
import com.pelvevik.market.R;

public class FtpFileListActivity extends BaseActivity {
    private static final String TAG = "FtpFileListActivity";
    /**
     * Assigned in initFragment after the header listeners are set; the listeners read this field
     * when clicked, so they reach the fragment once it exists.
     */
    private FtpDownloadFragment fragment;
    private FragmentManager fragmentManager;

    private TextView titleView, syncButton;
    private View backButton, refreshButton;

    private void initHeader() {
        try {
            titleView = findViewById(R.id.head_title);
            backButton = findViewById(R.id.head_back);
            syncButton = findViewById(R.id.head_button);
            refreshButton = findViewById(R.id.refresh);

            titleView.setText(R.string.ftp);

            syncButton.setVisibility(View.VISIBLE);
            syncButton.setText(R.string.synchronization);
            syncButton.setTextColor(getResources().getColor(R.color.top_menu_font_select_color));

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // The throttle wrapper receives 3000 as its interval; sync starts a full download
            // pass, so repeated taps are limited.
            syncButton.setOnClickListener(ClickThrottle.createWithInterval(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Guards the case where creating the fragment threw and the field stayed null.
                    if (fragment != null) {
                        fragment.downloadAll();
                    }
                }
            }, 3000));
            refreshButton.setOnClickListener(ClickThrottle.createWithInterval(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fragment != null) {
                        fragment.refreshList();
                    }
                }
            }, 3000));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initFragment() {
        try {
            // Header listeners are set before the fragment exists; they read the field at click
            // time, so this order is sufficient.
            initHeader();
            fragment = new FtpDownloadFragment();
            fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Replaces whatever sits in the content container with the new fragment.
            ft.replace(R.id.content, fragment);
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void launch(Context context) {
        try {
            // Errors from starting the activity are caught and printed, so callers never see them.
            Intent intent = new Intent(context, FtpFileListActivity.class);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, since initHeader's lookups and the R.id.content container
        // depend on it.
        setContentView(R.layout.activity_ftp_file_list);
        initFragment();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
