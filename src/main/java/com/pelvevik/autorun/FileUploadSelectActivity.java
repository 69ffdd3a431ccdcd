/*
 * Lets the user pick either an installed app or a file from the device, then hands it to
 * FileUploadingActivity for upload to the device whose id arrives in the launching intent. Two
 * fragments share one content container: AppInstalledFragment lists apps and ChooseFileFragment
 * handles a picked file. switchFragment hides the current fragment and adds or shows the other.
 * Both fragments report picks through onItemSelected, which stores selectedFile and passes it to
 * each fragment. onActivityResult sends the file picker's reply to ChooseFileFragment and uses the
 * upload screen's reply to set the clear button's visibility.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.fragment.AppInstalledFragment;
import com.pelvevik.autorun.fragment.ChooseFileFragment;
import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.autorunmarket.tool.AppUtils;
import com.pelvevik.autorunmarket.tool.DialogUtils;
import com.pelvevik.market.R;

import app.file.FilePathHelper;
import app.model.AppInfo;

import java.io.File;

public class FileUploadSelectActivity extends FragmentActivity implements View.OnClickListener, AppInfo.OnItemSelectListener {
    private static final String TAG = FileUploadSelectActivity.class.getSimpleName();
    /**
     * Extra key shared by start, which writes the device id, and loadIntentData, which reads it
     * back.
     */
    private static final String DEVICE_ID_KEY = "device_id";

    private FragmentManager fragmentManager;
    private Fragment currentFragment;
    private AppInstalledFragment installedFragment;
    private ChooseFileFragment chooseFileFragment;

    private View backView;
    private TextView titleView;
    private LinearLayout menuInstalled;
    private LinearLayout menuChooseFile;
    private ImageView uploadButton;
    private View clearButton;

    /**
     * Tab index: 0 for installed apps, 1 for the chosen file. selectTab also accepts 2, which
     * deselects both menu items.
     */
    private int currentTab;
    /**
     * Last item reported by either fragment. It is null until the user picks one, and
     * uploadSelected only shows a toast while it is null.
     */
    private AppInfo selectedFile;
    /**
     * onActivityResult only treats a reply with this code and RESULT_OK as a picked file.
     */
    public static final int REQUEST_PICK_FILE = 102;
    /**
     * Target device id taken from the intent; it stays null if the extra is absent. It is passed
     * to FileUploadingActivity and to reportUploadResult.
     */
    private String deviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_upload_select);
        // Order matters here. deviceId must be read and both fragments created before initViews
        // runs, because initViews puts installedFragment into the container and the click handlers
        // use both fragments.
        loadIntentData();
        initFragments();
        initViews();
    }

    private void initFragments() {
        installedFragment = new AppInstalledFragment();
        chooseFileFragment = new ChooseFileFragment();
    }

    private void loadIntentData() {
        Intent intent;
        try {
            intent = getIntent();
            deviceId = intent.getStringExtra(DEVICE_ID_KEY);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void initViews() {
        try {
            backView = this.findViewById(R.id.head_back);
            titleView = this.findViewById(R.id.head_title);
            menuInstalled = this.findViewById(R.id.sub_menu1);
            menuChooseFile = this.findViewById(R.id.sub_menu2);
            uploadButton = this.findViewById(R.id.uploadView);
            clearButton = this.findViewById(R.id.clearView);

            titleView.setText(R.string.upload_file);
            backView.setOnClickListener(this);
            menuInstalled.setOnClickListener(this);
            menuChooseFile.setOnClickListener(this);
            uploadButton.setOnClickListener(this);
            clearButton.setOnClickListener(this);

            fragmentManager = getSupportFragmentManager();
            // The installed-apps tab is the first page. currentFragment must point to it so the
            // first switchFragment call hides it.
            currentFragment = installedFragment;
            FragmentTransaction ft = fragmentManager.beginTransaction();
            selectTab(0);

            // The first fragment goes in with replace. Later switches use hide, add and show, so
            // each fragment keeps its view while hidden.
            ft.replace(R.id.contentLay, currentFragment);
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only updates the menu highlight and currentTab. The shown fragment is changed separately by
     * switchFragment, which is why onClick calls both.
     */
    private void selectTab(int tabIndex) {
        try {
            if (tabIndex == 0) {
                menuInstalled.dispatchSetSelected(true);
                menuChooseFile.dispatchSetSelected(false);
            } else if (1 == tabIndex) {
                menuInstalled.dispatchSetSelected(false);
                menuChooseFile.dispatchSetSelected(true);
            } else if (2 == tabIndex) {
                menuInstalled.dispatchSetSelected(false);
                menuChooseFile.dispatchSetSelected(false);
            }
            currentTab = tabIndex;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.sub_menu1:// 已安装应用
                    switchFragment(installedFragment, 0);
                    selectTab(0);
                    break;
                case R.id.sub_menu2:// 选取文件
                    switchFragment(chooseFileFragment, 1);
                    selectTab(1);
                    // Choosing the file tab also opens the picker straight away, each time that
                    // menu is tapped, even if the tab is already showing.
                    chooseFileFragment.openFilePicker(true, FileUploadSelectActivity.this);
                    break;
                case R.id.uploadView:// 上传
                    // Passes the current selection, which may be null; uploadSelected answers that
                    // case with a toast.
                    uploadSelected(selectedFile);
                    break;
                case R.id.clearView:// 清空文件
                    showClearDialog();
                    break;
                case R.id.head_back:// 返回
                    finish();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showClearDialog() {
        // Confirming hides the clear button and reports an upload result for deviceId, using the
        // current time in milliseconds as the value. Cancelling only closes the dialog.
        DialogUtils.showConfirmDialog(this, R.string.notice, R.string.upload_clear_tips, new DialogUtils.ConfirmCancelListener() {

            @Override
            public void onConfirm(View v, AlertDialog dialog) {
                DialogUtils.dismissDialog(dialog);
                clearButton.setVisibility(View.GONE);
                FileUploadingActivity.reportUploadResult(deviceId, String.valueOf(System.currentTimeMillis()));
            }

            @Override
            public void onCancel(View v, AlertDialog dialog) {
                DialogUtils.dismissDialog(dialog);
            }
        });
    }

    /**
     * Entry point for other screens. deviceId travels as the DEVICE_ID_KEY extra and is read back
     * in loadIntentData.
     */
    public static void start(Activity activity, String deviceId) {
        try {
            Intent intent = new Intent(activity, FileUploadSelectActivity.class);
            intent.putExtra(DEVICE_ID_KEY, deviceId);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void switchFragment(Fragment targetFragment, int targetTab) {
        try {
            // Switching to the fragment already shown does nothing, so repeated taps on the same
            // tab commit no transactions.
            if (currentFragment != targetFragment) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // A fragment is added to the container only on its first visit and is only shown
                // after that, so switching back and forth keeps its state.
                if (!targetFragment.isAdded()) {
                    transaction.hide(currentFragment).add(R.id.contentLay, targetFragment);
                } else {
                    transaction.hide(currentFragment).show(targetFragment);
                }
                transaction.commit();
                currentFragment = targetFragment;
                currentTab = targetTab;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemSelected(AppInfo file) {
        this.selectedFile = file;
        // Both fragments hear about every pick so the mark stays on a single item across both
        // tabs. AppInstalledFragment clears its own mark unless it is handed the same object it
        // already holds.
        if (installedFragment != null) {
            installedFragment.syncSelectedFile(file);
        }
        if (chooseFileFragment != null) {
            chooseFileFragment.resetSelection(file);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.log(TAG, "onActivityResult:" + requestCode);
        AppLog.log(TAG, "onActivityResult:" + resultCode);
        if (requestCode == REQUEST_PICK_FILE && resultCode == RESULT_OK) {
            // data may be null even on RESULT_OK. uri is then null, and FilePathHelper decides
            // what path that gives.
            Uri uri = data == null ? null : data.getData();
            AppLog.log(TAG, "file=" + uri);
            String path = FilePathHelper.getPath(getApplicationContext(), uri);
            AppLog.log(TAG, "file=" + path);
            // A reply without a URI, or a URI that resolves to no readable local path, is
            // rejected, so loadFileInfo only receives paths of files that exist.
            if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                Toast.makeText(getApplicationContext(), R.string.choose_file_invalid, Toast.LENGTH_SHORT).show();
            } else {
                if (chooseFileFragment != null) {
                    chooseFileFragment.loadFileInfo(path);
                }
            }
        }
        // After an upload, RESULT_UPLOADED shows the clear button and any other result hides it.
        if (requestCode == FileUploadingActivity.REQUEST_UPLOAD) {
            // RESULT_UPLOADED is the only result that shows the clear button.
            if (resultCode == FileUploadingActivity.RESULT_UPLOADED) {// 已经有文件
                clearButton.setVisibility(View.VISIBLE);
            } else {// 没有文件，清空状态
                clearButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Checks run in this order: no selection gives a toast, no network gives a toast, Wi-Fi starts
     * the upload at once, and any other network asks for confirmation first.
     */
    private void uploadSelected(AppInfo file) {
        if (file == null) {
            Toast.makeText(getApplicationContext(), R.string.please_select_upload_file, Toast.LENGTH_SHORT).show();
        } else {
            if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                if (AppUtils.isWifiConnected(getApplicationContext())) {
                    // 当前为wifi状态
                    FileUploadingActivity.start(FileUploadSelectActivity.this, file, deviceId);
                } else {
                    // 确认上传
                    showNotWifiDialog(this, file);
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * file is final so the dialog callback uploads the same item that uploadSelected checked, even
     * if selectedFile changes while the dialog is open.
     */
    private void showNotWifiDialog(Activity activity, final AppInfo file) {
        DialogUtils.showConfirmDialog(activity, R.string.notice, R.string.upload_not_in_wifi,
                new DialogUtils.ConfirmCancelListener() {
                    @Override
                    public void onConfirm(View v, AlertDialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        FileUploadingActivity.start(FileUploadSelectActivity.this, file, deviceId);
                    }

                    @Override
                    public void onCancel(View v, AlertDialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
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
