/*
 * Menu screen with three rows: the in-app file browser, an external file manager app and the
 * upload helper. Tapping the external row launches that app if it is installed. Otherwise, when a
 * network is available, it builds a MarketApp for the app and queues its APK through
 * DownloadManagerHelper. The callback either shows a failure toast and stays, or stores the task,
 * shows a toast and finishes. onCreate sets the layout and calls initFunctions once, which wires
 * the header and routes all three row clicks to onClick.
 */
package com.pelvevik.autorunmarket;

import android.support.annotation.Nullable;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.download.manager.DownloadTask;
import com.pelvevik.autorunmarket.bean.MarketApp;
import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.autorunmarket.config.DownloadManagerHelper;
import com.pelvevik.autorunmarket.tool.AppUtils;
import com.pelvevik.market.R;

import event.DownloadAddedEvent;
import de.greenrobot.event.EventBus;

public class FileManagerMenuActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = FileManagerMenuActivity.class.getSimpleName();
    /**
     * This package is checked with isAppInstalled, launched when present and stored as the
     * download's packageKey.
     */
    private final String packageName = "com.blue.filemanager";
    private TextView titleView;
    private View backView;
    private TextView buttonView;
    private View rightView;
    private ImageView rightImageView;
    private View myFilesView;
    private View line1View;
    private View fileManagerView;
    private View line2View;
    private View uploadHelperView;
    private View line3View;

    /**
     * Back finishes the screen, and the header's button and right image are hidden.
     */
    private void initHeader() {
        try {
            titleView = findViewById(R.id.head_title);
            backView = findViewById(R.id.head_back);
            buttonView = findViewById(R.id.head_button);
            rightView = findViewById(R.id.head_right_image);
            rightImageView = findViewById(R.id.head_right_imageview);
            backView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            titleView.setText(R.string.filemanager);
            buttonView.setVisibility(View.INVISIBLE);
            rightView.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void initFunctions() {
        try {
            initHeader();
            myFilesView = findViewById(R.id.functionLay1);
            line1View = findViewById(R.id.lay1Line);
            fileManagerView = findViewById(R.id.functionLay2);
            line2View = findViewById(R.id.lay2Line);
            uploadHelperView = findViewById(R.id.functionLay3);
            line3View = findViewById(R.id.lay3Line);
            myFilesView.setOnClickListener(this);
            fileManagerView.setOnClickListener(this);
            // The upload helper row is made visible here whatever visibility the layout gives it.
            uploadHelperView.setVisibility(View.VISIBLE);
            uploadHelperView.setOnClickListener(this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void start(Activity context) {
        if (context != null) {
            context.startActivity(new Intent(context, FileManagerMenuActivity.class));
        }
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.functionLay1:
                    HuangFileManagerActivity.launchAt(FileManagerMenuActivity.this, 1);
                    break;
                case R.id.functionLay2:

                    if (AppUtils.isAppInstalled(getApplicationContext(), packageName)) {
                        AppUtils.launchApp(FileManagerMenuActivity.this, packageName);
                    } else {
                        // Without a network the tap only shows a toast and returns before anything
                        // is queued.
                        if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The model is final so that the callbacks below can store the download
                        // task on it. Its id and the id in downloadUrl are the same value.
                        final MarketApp gameModel = new MarketApp();
                        gameModel.id = "31301";
                        gameModel.packageKey = packageName;
                        gameModel.name = getString(R.string.desk_filemanager_menu2);
                        gameModel.downloadUrl = AppConfig.serverBase + "/ga/down.php?id=31301";
                        gameModel.size = "-1";
                        gameModel.iconUrl = "";
                        try {
                            // The saved file name is whatever generateFileName returns, with .apk
                            // appended.
                            String fileName = AppUtils.generateFileName() + ".apk";
                            DownloadManagerHelper.getInstance().addGameTaskFromList(FileManagerMenuActivity.this, gameModel, fileName,
                                    new DownloadManagerHelper.DownloadCallback() {

                                        // The limit and failure callbacks show the same tips2 text
                                        // and leave this screen open.
                                        @Override
                                        public void onLimitReached() {
                                            AppLog.log(TAG, "add filemanager download task cancel");
                                            Toast.makeText(getApplicationContext(), R.string.desk_filemanager_init_tips2, Toast.LENGTH_SHORT)
                                                    .show();
                                        }

                                        @Override
                                        public void onFailed() {
                                            AppLog.log(TAG, "add filemanager download task fail");
                                            Toast.makeText(getApplicationContext(), R.string.desk_filemanager_init_tips2, Toast.LENGTH_SHORT)
                                                    .show();
                                        }

                                        @Override
                                        public void onAdded(DownloadTask dlTask) {
                                            AppLog.log(TAG, "add filemanager download task succ");
                                            // The task is stored on the model and
                                            // DownloadAddedEvent is posted so that any EventBus
                                            // subscriber learns a download was added before this
                                            // menu closes.
                                            gameModel.downloadTask = dlTask;
                                            EventBus.getDefault().post(new DownloadAddedEvent());
                                            Toast.makeText(getApplicationContext(), R.string.desk_filemanager_init_tips1, Toast.LENGTH_SHORT)
                                                    .show();
                                            finish();
                                        }

                                        @Override
                                        public void onExists(DownloadTask dlTask) {
                                            gameModel.downloadTask = dlTask;
                                            AppLog.log(TAG, "filemanager download task exist");
                                            Toast.makeText(getApplicationContext(), R.string.desk_filemanager_init_tips1, Toast.LENGTH_SHORT)
                                                    .show();
                                            finish();
                                        }
                                    },false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }
                    break;
                case R.id.functionLay3:

                    UploadHelperActivity.start(FileManagerMenuActivity.this);

                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filemanager_menu);
        initFunctions();
    }
}
