/*
 * Screen that hosts CustomGameFragment under a title header and forwards download progress to it.
 * onCreate sets the layout, wires the header and commits the fragment into R.id.content. onResume
 * registers this activity as the download manager's progress listener and onPause unregisters it,
 * so the fragment receives onDownloadProgress only while the screen is in front. The header's back
 * button finishes the screen, the right button opens MyDownloadActivity, and the inherited delete
 * hook only logs.
 */
package com.pelvevik.autorunmarket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.download.manager.DownloadManager2;
import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.autorunmarket.fragment.CustomGameFragment;
import com.pelvevik.autorunmarket.tool.AppUtils;
import com.pelvevik.market.R;

import app.handler.MessageTarget;
import app.handler.WeakHandler;

public class CustomMarketActivity extends BaseActivity implements DownloadManager2.ProgressListener, View.OnClickListener,
        MessageTarget {

    private static final String TAG = CustomMarketActivity.class.getSimpleName();
    private FragmentManager fragmentManager;
    private CustomGameFragment gameFragment;
    private TextView titleView;
    private View backButton;
    private View searchButton;
    private View rightButton;
    private ImageView rightImage;

    private Handler handler = new WeakHandler(this);

    private void initHeader() {
        try {
            titleView = findViewById(R.id.head_title);
            backButton = findViewById(R.id.head_back);
            searchButton = findViewById(R.id.goSearch);
            rightButton = findViewById(R.id.head_right_image);
            rightImage = findViewById(R.id.head_right_imageview);
            backButton.setOnClickListener(this);
            // The search entry is hidden while the right-hand download icon is shown in its place.
            searchButton.setVisibility(View.INVISIBLE);
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setOnClickListener(this);
            rightImage.setImageResource(R.drawable.market_main_page_download_icon);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initContent() {
        try {
            initHeader();
            // A new fragment is created and committed every time onCreate runs, and replace drops
            // whatever R.id.content held before.
            gameFragment = new CustomGameFragment();
            fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content, gameFragment);
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null context does nothing.
     */
    public static void start(Activity context) {
        if (context != null) {
            context.startActivity(new Intent(context, CustomMarketActivity.class));
        }
    }

    @Override
    public void onProgress(long taskId) {
        AppLog.log(TAG, "updateProgressView downid=" + taskId);
        try {
            if (gameFragment != null) {
                gameFragment.onDownloadProgress(taskId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // After destruction the message is dropped. No codes are handled, so every message
            // ends at default.
            if (AppUtils.isActivityDestroyed(this)) {
                return;
            }
            switch (msg.what) {
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDeleteUpdate() {
        // This overrides the empty BaseActivity hook and only logs.
        AppLog.log(TAG, "DeleteGameUpdateUILinstener updateUI");
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.goSearch:
                    GameSearchActivity.start(CustomMarketActivity.this);
                    break;
                case R.id.head_back:
                    finish();
                    break;
                case R.id.head_right_image:
                    MyDownloadActivity.launch(this);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            AppLog.log(TAG, "CustomMarketActivity onCreate");
            setContentView(R.layout.activity_custom_market);
            initContent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This only logs. super.onDestroy runs last, and that is where BaseActivity unregisters from
     * EventBus and MyApplication.
     */
    protected void onDestroy() {
        try {
            AppLog.log(TAG, "main onDestroy");
            AppLog.log(TAG, "CustomMarketActivity onDestroy");
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // AppConfig may have no download manager. In that case nothing is registered and no
        // progress arrives.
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
