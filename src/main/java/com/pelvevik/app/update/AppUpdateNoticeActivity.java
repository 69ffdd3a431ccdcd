/*
 * Shows an update prompt for the TaskSnapshot passed under "startGameInfo": a title from
 * packageName, an icon loaded from the name field, the current version from info and the
 * new-version text from remark. The cancel view opens AppUpdateDownLoadingActivity, which
 * downloads and installs the update. The confirm view calls GameNoticeLoader.startWithoutUpdate
 * with the snapshot's sizeText and url, and the close view only finishes. Each of the three views
 * finishes this activity. readIntent must run before initViews, which finishes at once when no
 * snapshot was given.
 */
package com.pelvevik.app.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.autorunmarket.bean.TaskSnapshot;
import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.autorunmarket.config.GameNoticeLoader;
import com.pelvevik.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AppUpdateNoticeActivity extends Activity {

	private final String tag = AppUpdateNoticeActivity.class.getSimpleName();

	private TextView titleText;

	private ImageView iconImage;

	private TextView curVersionText;

	private TextView newVersionText;

	private TaskSnapshot gameInfo = null;

	private View cancelView;
	
	private View confirmView;

	private View closeView;

	/**
	 * Leaves gameInfo null when the extra is absent, which initViews treats as a reason to close.
	 */
	private void readIntent() {
		Intent intent = getIntent();
		if (intent.hasExtra("startGameInfo")) {
			this.gameInfo = (TaskSnapshot) intent.getSerializableExtra("startGameInfo");
		}
	}

	private void initViews() {
		titleText = findViewById(R.id.dlg_title);
		iconImage = findViewById(R.id.dlg_imgicon);
		curVersionText = findViewById(R.id.curVersion);
		newVersionText = findViewById(R.id.newVersion);
		this.cancelView = findViewById(R.id.dlg_cancel);
		this.confirmView = findViewById(R.id.dlg_confirm);
		this.closeView = findViewById(R.id.dlg_close);
		// With no snapshot, no listeners are attached before the activity closes.
		if (gameInfo == null) {
			AppLog.log(tag, "startGameInfo is null");
			finish();
			return;
		}
		this.titleText.setText(gameInfo.packageName + "发现新版本!");
		DisplayImageOptions options =new DisplayImageOptions.Builder()
		 .showStubImage(R.drawable.app_default_icon_corner) // 设置图片下载期间显示的图片
		.showImageForEmptyUri(R.drawable.app_default_icon_corner) // 设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.drawable.app_default_icon_corner) // 设置图片加载/解码过程中错误时候显示的图片
		.cacheInMemory(false) // 设置下载的图片是否缓存在内存中
		.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
		.bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型
		.build(); // 构建完成
		// With these options, an empty or failing image source shows the default icon, and loaded
		// images are cached on disk only.
		ImageLoader.getInstance().displayImage(gameInfo.name, iconImage, options);
		this.curVersionText.setText("当前版本" + gameInfo.info);
		this.newVersionText.setText(gameInfo.remark);

		this.cancelView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppUpdateDownLoadingActivity.launchDownloadActivity(AppUpdateNoticeActivity.this, gameInfo);
				finish();

			}
		});
		this.closeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		this.confirmView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GameNoticeLoader.startWithoutUpdate(AppUpdateNoticeActivity.this, gameInfo.sizeText, gameInfo.url);
				finish();

			}
		});
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets callers start the activity from a Context that is not an
	 * Activity, such as the application context.
	 */
	public static void launchNoticeActivity(Context context, TaskSnapshot taskSnapshot) {
		Intent it = new Intent(context, AppUpdateNoticeActivity.class);
		it.putExtra("startGameInfo", taskSnapshot);
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(it);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_update_dialog_layout);
		readIntent();
		initViews();
	}

}
