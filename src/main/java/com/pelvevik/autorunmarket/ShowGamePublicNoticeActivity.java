/*
 * Shows a game's public notice in a scrollable text view before that game is launched. The start
 * method puts the game id, package, message and notice id into the intent. readIntent reads them
 * back, and initViews wires the "don't show" toggle and the start button. Pressing start records
 * the notice id as seen if the toggle is on, launches the game package and closes the screen.
 */
package com.pelvevik.autorunmarket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.autorunmarket.config.GameLauncher;
import com.pelvevik.autorunmarket.config.GameNoticeLoader;
import com.pelvevik.market.R;

public class ShowGamePublicNoticeActivity extends Activity {

    private TextView titleView;
    private TextView messageView;

    private View noShowLayout;
    private ImageView noShowImageView;

    private View startButton;
    private final String TAG = ShowGamePublicNoticeActivity.class.getSimpleName();

    private String gameId;
    private String gamePack;

    /**
     * Filled from the intent's "msg" extra and shown as the scrollable message text.
     */
    private String message = null;
    /**
     * -1 when the intent has no notice id, which the start button treats as nothing to save.
     */
    private int noticeId;


    /**
     * Extras are read under the same keys that start writes, so the two must be changed together.
     */
    private void readIntent() {
        try {
            Intent intent = getIntent();
            gameId = intent.getStringExtra("gameId");
            gamePack = intent.getStringExtra("gamepack");
            message = intent.getStringExtra("msg");
            noticeId = intent.getIntExtra("noticeId", -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        titleView = findViewById(R.id.dlg_title);

        messageView = findViewById(R.id.messageView);
        noShowLayout = findViewById(R.id.noShowLay);

        noShowImageView = findViewById(R.id.noShowImageView);
        startButton = findViewById(R.id.start);

        messageView.setText(message);
        messageView.setMovementMethod(ScrollingMovementMethod.getInstance());

        noShowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the selected state, which the start button later reads as the "don't show
                // again" choice.
                if (noShowImageView.isSelected()) {
                    noShowImageView.setSelected(false);
                } else {
                    noShowImageView.setSelected(true);
                }
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button first stops a repeated tap from launching the game twice
                // before finish takes effect.
                startButton.setEnabled(false);
                // The notice id is saved only when the box is ticked and the id is real (0 or
                // more), so a notice started with -1 is never recorded.
                if (noShowImageView.isSelected()&&noticeId>=0) {
                    GameNoticeLoader.saveNewestNoticeId(getApplicationContext(), gameId, noticeId);
                }
                GameLauncher.launchPackage(ShowGamePublicNoticeActivity.this, gamePack, gameId);
                finish();
            }
        });
    }

    /**
     * A null context is ignored; FLAG_ACTIVITY_NEW_TASK lets callers that are not activities open
     * the notice.
     */
    public static void start(Context act, String gameId, String gamepack, String msg, int noticeId) {
        if (act == null) {
            return;
        }
        Intent intent = new Intent(act, ShowGamePublicNoticeActivity.class);
        intent.putExtra("gameId", gameId);
        intent.putExtra("gamepack", gamepack);
        intent.putExtra("msg", msg);
        intent.putExtra("noticeId", noticeId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        act.startActivity(intent);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_public_notice);

        readIntent();
        initViews();
    }

}
