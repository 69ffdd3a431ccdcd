/*
 * Settings screen for choosing one of four input options, shown as four clickable rows with icons.
 * A row click maps to a string id. saveInputMethod stores that id through StatusBarTool on a pool
 * thread while a loading dialog shows. Back on the UI thread the dialog closes, and
 * updateSelection re-reads the stored value and highlights the matching icon, so the highlight
 * follows what getInputType returns rather than what was clicked.
 */
package com.pelvevik.autorunmarket;

import android.support.annotation.Nullable;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.autorunmarket.config.RequestHelper;
import com.pelvevik.autorunmarket.config.StatusBarTool;
import com.pelvevik.autorunmarket.tool.DialogUtils;
import com.pelvevik.market.R;

/**
 * 软键盘设置页
 */
public class InputMethodActivity extends BaseActivity implements View.OnClickListener {

	private final String logTag = InputMethodActivity.class.getSimpleName();

	private TextView titleView;//标题文字
	private View headBackView;//标题返回
	private TextView headButton;
	private View headRightImage;
	private ImageView headRightImageView;

	private View functionLayout1;
	private View functionLayout2;
	private View functionLayout3;
	private View functionLayout4;

	private ImageView icon1;
	private ImageView icon2;
	private ImageView icon3;
	private ImageView icon4;

	/**
	 * The icon currently marked selected, kept so updateSelection can clear it before marking the
	 * new one.
	 */
	private ImageView selectedIcon;

	/**
	 * Loading dialog shown during a save and dismissed on the UI thread when the save ends.
	 */
	private AlertDialog progressDialog;

	private void initHeader() {
		try {
			titleView = findViewById(R.id.head_title);
			headBackView = findViewById(R.id.head_back);
			headButton = findViewById(R.id.head_button);
			headRightImage = findViewById(R.id.head_right_image);
			headRightImageView = findViewById(R.id.head_right_imageview);

			headBackView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();

				}
			});

			//设置标题
			titleView.setText(R.string.input_title);
			headButton.setVisibility(View.INVISIBLE);
			headRightImage.setVisibility(View.INVISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initViews() {
		try {
			initHeader();

			functionLayout1 = findViewById(R.id.functionLay1);
			icon1 = findViewById(R.id.imageView1);

			functionLayout2 = findViewById(R.id.functionLay2);
			icon2 = findViewById(R.id.imageView2);

			functionLayout3 = findViewById(R.id.functionLay3);
			icon3 = findViewById(R.id.imageView3);

			functionLayout4 = findViewById(R.id.functionLay4);
			icon4 = findViewById(R.id.imageView4);

			functionLayout1.setOnClickListener(this);
			functionLayout2.setOnClickListener(this);
			functionLayout3.setOnClickListener(this);
			functionLayout4.setOnClickListener(this);

			updateSelection();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * The write runs off the UI thread. If setInputType throws, the error is printed, and the
	 * dialog still closes and the selection is re-read, so the screen shows whichever value is
	 * then stored.
	 */
	private void saveInputMethod(final String methodId) {

		progressDialog = DialogUtils.showLoadingDialog(this);

		RequestHelper.runInThreadPool(new Runnable() {

			@Override
			public void run() {

				try {
					StatusBarTool.setInputType(methodId);
				} catch (Exception e) {
					e.printStackTrace();
				}

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						DialogUtils.dismissDialog(progressDialog);

						updateSelection();
					}
				});

			}
		});

	}


	public static void start(Activity activity) {

		if (activity != null) {
			Intent intent = new Intent(activity, InputMethodActivity.class);
			activity.startActivity(intent);
		}
	}

	/**
	 * Maps the stored id to an icon: 3 to icon2, 2 to icon3, 1 to icon4, and anything else,
	 * including null, to icon1. This mirrors onClick, so clicking the second row saves 3 and, once
	 * that is stored, lights icon2.
	 */
	private void updateSelection() {

		if (selectedIcon != null) {
			selectedIcon.setSelected(false);
		}

		String type = StatusBarTool.getInputType();
		if ("3".equals(type)) {
			selectedIcon = icon2;
			icon2.setSelected(true);
		} else if ("2".equals(type)) {
			selectedIcon = icon3;
			icon3.setSelected(true);
		} else if ("1".equals(type)) {
			selectedIcon = icon4;
			icon4.setSelected(true);
		} else {
			selectedIcon = icon1;
			icon1.setSelected(true);
		}
	}

	@Override
	public void onClick(View v) {

		try {
			String methodId;
			// Ids other than the four rows return without saving.
			switch (v.getId()) {
				case R.id.functionLay1:
					methodId = "0";
					break;
				case R.id.functionLay2:
					methodId = "3";
					break;
				case R.id.functionLay3:
					methodId = "2";
					break;
				case R.id.functionLay4:
					methodId = "1";
					break;
				default:
					return;
			}
			saveInputMethod(methodId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout comes first because initViews finds its views and calls updateSelection,
		// which reads the stored type on the UI thread.
		setContentView(R.layout.activity_input_method);
		initViews();
	}
}
