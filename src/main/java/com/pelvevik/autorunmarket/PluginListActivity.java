/*
 * Shows the plugin settings screen as a header with a back arrow and a PluginListFragment in the
 * content area. The fragment is created in onCreate and kept in a field. That field is how the
 * download callbacks reach it: status changes and deletions are passed on, while progress is only
 * logged.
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
import com.pelvevik.autorunmarket.fragment.PluginListFragment;
import com.pelvevik.market.R;

/**
 * Hosts PluginListFragment and passes download status and delete events to it. It is registered
 * with the download manager while resumed.
 */
public class PluginListActivity extends BaseActivity implements DownloadManager2.ProgressListener, DownloadManager2.StatusListener {
    private static final String TAG = "PluginListActivity";
    private View headBack;
    private TextView headTitle;
    private TextView headButton;


    private FragmentManager fragmentManager;
    private PluginListFragment fragment;

    private void initHeader() {
        try {
            headTitle = findViewById(R.id.head_title);
            headBack = findViewById(R.id.head_back);

            headButton = findViewById(R.id.head_button);

            headTitle.setText(R.string.plugin_setting);
            headButton.setVisibility(View.INVISIBLE);

            headBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The header is set up first, then the fragment replaces whatever is in R.id.content; the
     * field keeps the reference the download callbacks use.
     */
    private void initFragment() {
        try {
            initHeader();
            fragment = new PluginListFragment();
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
            Intent intent = new Intent(act, PluginListActivity.class);
            act.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Status changes go to the fragment, which shows the row's new state.
     */
    @Override
    public void onStatusChanged(long downloadId) {
        if (fragment != null) {
            fragment.onDownloadStatusChanged(downloadId);

        }
    }

    /**
     * Progress is only logged and not forwarded, so the plugin list changes only on status changes
     * and deletions.
     */
    @Override
    public void onProgress(long downloadId) {
        AppLog.log(TAG, "updateProgressView downid=" + downloadId);
    }

    /**
     * A deletion reloads the whole plugin list rather than a single row.
     */
    @Override
    public void onDeleteUpdate() {
        AppLog.log(TAG, "DeleteGameUpdateUILinstener updateUI");
        if (fragment != null) {
            fragment.refreshPluginList();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plugin_list);
        initFragment();
    }

    /**
     * Both listeners are cleared when the screen leaves the foreground, so callbacks stop reaching
     * this activity and its fragment until onResume registers them again.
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
     * Registration happens on every resume and mirrors onPause; if no download manager exists yet,
     * this screen gets no callbacks.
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
