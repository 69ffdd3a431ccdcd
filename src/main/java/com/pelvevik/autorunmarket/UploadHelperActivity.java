/*
 * Screen with a standard header and two tappable panels, opened through start and closed when the
 * header's back view is tapped. onCreate inflates the layout and wires the views through
 * initViews. onClick acts only on the second panel, opening the file upload selection screen for
 * the current AppConfig.userId.
 */
package com.pelvevik.autorunmarket;

import android.support.annotation.Nullable;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.autorun.FileUploadSelectActivity;
import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.market.R;

public class UploadHelperActivity extends Activity implements View.OnClickListener {

    private TextView headTitle;
    private View headBack;
    private TextView headButton;
    private View headRightImage;
    private ImageView headRightImageView;
    private View functionLay1;
    private View functionLay2;

    /**
     * A missing view makes the wiring throw. The exception is caught here, so the header steps
     * after the failure are skipped but the activity keeps running.
     */
    private void initHeader() {
        try {
            headTitle = findViewById(R.id.head_title);
            headBack = findViewById(R.id.head_back);
            headButton = findViewById(R.id.head_button);
            headRightImage = findViewById(R.id.head_right_image);
            headRightImageView = findViewById(R.id.head_right_imageview);
            headBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            headTitle.setText(R.string.desk_filemanager_menu3);
            headButton.setVisibility(View.INVISIBLE);
            headRightImage.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        try {
            // initHeader catches its own exceptions, so a broken header does not stop the panel
            // listeners below from being set.
            initHeader();
            functionLay1 = findViewById(R.id.functionLay1);
            functionLay2 = findViewById(R.id.functionLay2);

            functionLay1.setOnClickListener(this);
            functionLay2.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when activity is null.
     */
    public static void start(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, UploadHelperActivity.class));
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Only functionLay2 starts an action. AppConfig.userId is read at click time, not when
            // the screen opens.
            if (v.getId() == R.id.functionLay2) {
                FileUploadSelectActivity.start(this, AppConfig.userId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_helper);
        initViews();
    }
}
