/*
 * Hosts a GamePlatformFragment under a simple header whose title is the game name from the Intent,
 * or a default detail string when the name is empty. While resumed, it registers itself as the
 * download manager's progress listener and passes each download id to the fragment.
 */
package com.pelvevik.autorunmarket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.download.manager.DownloadManager2;
import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.autorunmarket.fragment.GamePlatformFragment;
import com.pelvevik.market.R;

public class GamePlatformActivity extends BaseActivity implements
        OnClickListener, DownloadManager2.ProgressListener {
    private final String TAG = GamePlatformActivity.class.getSimpleName();
    private TextView headTitle;
    private View headBack;
    private TextView headButton;
    private View headRightImage;
    private ImageView headRightImageView;
    private Fragment fragment;
    private FragmentManager fragmentManager;
    /**
     * Replaced by the Intent extra, which may be null; TextUtils.isEmpty treats null and "" alike.
     */
    private String gameName = "";
    public final static String EXTRA_GAME_NAME = "gamename_key";

    private void readIntent() {

        try {
            Intent intent = getIntent();
            this.gameName = intent.getStringExtra(EXTRA_GAME_NAME);
            AppLog.log(TAG, "gameName=" + gameName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {

        try {
            this.headTitle = this.findViewById(R.id.head_title);
            this.headBack = this.findViewById(R.id.head_back);
            this.headButton = this.findViewById(R.id.head_button);
            this.headRightImage = this.findViewById(R.id.head_right_image);
            this.headRightImageView = this.findViewById(R.id.head_right_imageview);
            if (TextUtils.isEmpty(this.gameName)) {
                headTitle.setText(R.string.detail);
            } else {
                headTitle.setText(this.gameName);
            }
            this.headBack.setOnClickListener(this);
            // Only the back control stays active; the header button and the right image are
            // hidden.
            this.headButton.setVisibility(View.INVISIBLE);
            headRightImage.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up the header; it must run after readIntent so that the title can use gameName.
     */
    private void initHeader() {

        initViews();
    }

    /**
     * A null context is ignored without starting anything.
     */
    public static void start(Activity context, String gameName) {

        if (context != null) {
            Intent intent = new Intent(context, GamePlatformActivity.class);
            intent.putExtra(GamePlatformActivity.EXTRA_GAME_NAME, gameName);
            context.startActivity(intent);
        }
    }

    @Override
    public void onProgress(long downId) {
        // Progress is forwarded only while the fragment is attached, so callbacks that arrive
        // before commit completes or after detach are dropped.
        if (fragment != null && fragment.isAdded() && fragment instanceof GamePlatformFragment) {
            ((GamePlatformFragment) fragment).updateDownloadProgress(downId);
        }
    }
    
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.head_back:
                    finish();
                    break;
                case R.id.head_right_image:
                    MyDownloadActivity.launch(this);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_platform);
        readIntent();
        initHeader();
        try {
            this.fragment = new GamePlatformFragment();
            this.fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // replace rather than add keeps a single fragment in the container.
            ft.replace(R.id.fragmentContainer, this.fragment);
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Progress callbacks are received only between onResume and onPause.
        if (AppConfig.getDownloadManager() != null) {
            AppConfig.getDownloadManager().unregisterProgressListener();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AppConfig.getDownloadManager() != null) {
            AppConfig.getDownloadManager().registerProgressListener(this);
        }
    }
}
