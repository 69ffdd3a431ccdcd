/*
 * Runs the download of an app update described by the TaskSnapshot in the intent, then installs
 * the APK. If an APK recorded for the same URL still passes UpdateChecker.isApkValid, the download
 * is skipped; otherwise a DownloadManager2 APP_UPGRADE task is added. Task progress reaches the
 * activity through ActivityHandler, and onTaskStateChanged maps DownloadManager status codes onto
 * the four local statuses that updateProgress draws. onCreate must call initData, initViews and
 * startDownload in that order, because startDownload needs both the download manager and the
 * views. Cancelling, confirming the back prompt or being destroyed before success stops and
 * removes the task.
 */
package com.pelvevik.app.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.download.manager.DownloadManager2;
import com.download.manager.DownloadTask;
import com.pelvevik.autorunmarket.bean.TaskSnapshot;
import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.autorunmarket.tool.AppUtils;
import com.pelvevik.autorunmarket.tool.DialogUtils;
import com.pelvevik.market.R;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * 游戏更新下载界面
 */
public class AppUpdateDownLoadingActivity extends Activity {

	private final String tag = AppUpdateDownLoadingActivity.class
			.getSimpleName();
	private TextView stateText;
	/**
	 * Local status codes passed to updateProgress; they are separate from the DownloadManager
	 * STATUS_* values held in downloadTask.state.
	 */
	private final int statusFailed = 1;
	private final int statusSuccess = 2;
	private final int statusDownloading = 3;
	private final int statusConnecting = 4;
	private AlertDialog alertDialog = null;
	private TaskSnapshot gameInfo = null;
	/**
	 * Set on success; it puts the button into install mode, lets back finish without a prompt, and
	 * keeps onDestroy from cancelling the task.
	 */
	private boolean downloadDone = false;
	/**
	 * Comes from the finished task's filePath or from the saved UpdateRecord, and is passed to
	 * installApk.
	 */
	private String apkPath = null;

	/**
	 * Last sizes seen while the task was running; failure and success updates reuse them, and
	 * totalBytes is compared with free space on failure.
	 */
	private long downloadedBytes = 0;

	private long totalBytes = 0;
	private DownloadTask downloadTask = null;

	/**
	 * Holds the activity only weakly, so the handler the task keeps does not hold the activity in
	 * memory; once the activity is collected, messages are dropped.
	 */
	private final ActivityHandler handler = new ActivityHandler(this);

	private ProgressBar progressBar;

	private TextView sizeText;

	private TextView progressText;

	/**
	 * A single button acts as cancel, restart or resume, or install; onClick chooses by
	 * downloadDone and by the label updateProgress last set.
	 */
	private TextView restartButton;

	private static class ActivityHandler extends Handler

	{
		private final WeakReference<Object> ref;

		public ActivityHandler(Object activity) {
			this.ref = new WeakReference<Object>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			AppUpdateDownLoadingActivity activity = (AppUpdateDownLoadingActivity) this.ref
					.get();
			if (activity != null) {
				activity.onTaskStateChanged(msg);
			}
		}
	}

	public static boolean isSdCardMounted() {
		String state = Environment.getExternalStorageState();
		return state.equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Measures external storage when it is mounted, else the data directory. Before KitKat, bytes
	 * are blocks times block size, e.g. 1000 × 4096 = 4,096,000. Any exception returns 0.
	 */
	public static long getAvailableSpace() {
		try {
			StatFs stat = null;
			if (isSdCardMounted()) {
				File sdcard_dir = Environment.getExternalStorageDirectory();
				stat = new StatFs(sdcard_dir.getPath());
			} else {
				File path = Environment.getDataDirectory();
				stat = new StatFs(path.getPath());
			}
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				long blockSize = stat.getBlockSize();
				long availableBlocks = stat.getAvailableBlocks();
				return availableBlocks * blockSize;
			} else {
				return stat.getAvailableBytes();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * The state is read from the downloadTask field, not from the message; msg.obj carries only
	 * the download id used to log the failure reason. An exception such as a null task is printed
	 * and the update is skipped.
	 */
	private void onTaskStateChanged(Message msg) {
		try {
			long downloadId = (Long) msg.obj;
			switch (downloadTask.state) {
			case DownloadManager.STATUS_PENDING:
			case DownloadManager.STATUS_RUNNING:
				this.downloadedBytes = downloadTask.downloadedSize;
				// totalSize arrives as text; if it does not parse, the catch skips this progress
				// update.
				this.totalBytes = Long.parseLong(downloadTask.totalSize);
				updateProgress(statusDownloading,
						downloadTask.getProgressPercent(), downloadedBytes,
						totalBytes);
				break;
			case DownloadManager.STATUS_SUCCESSFUL:
				downloadDone = true;
				apkPath = downloadTask.filePath;
				updateProgress(statusSuccess, 100, downloadedBytes, totalBytes);
				break;
			// A paused task is shown like a failed one; pressing the button then resumes it,
			// because only STATUS_FAILED restarts.
			case DownloadManager.STATUS_PAUSED:
			case DownloadManager.STATUS_FAILED: {
				updateProgress(statusFailed, 0, downloadedBytes, totalBytes);
				AppLog.log(tag, "update fail read="
						+ AppConfig.getDownloadManager().getReasonCode(downloadId));
				break;
			}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * If the extra is missing, gameInfo stays null and startDownload returns without doing
	 * anything. The download manager created here is what startDownload, cancelDownload and
	 * onDestroy fetch from AppConfig.
	 */
	private void initData() {
		try {
			Intent intent = getIntent();
			if (intent.hasExtra("startGameInfo")) {
				this.gameInfo = (TaskSnapshot) intent
						.getSerializableExtra("startGameInfo");
			}
			AppConfig.createDownloadManager(this.tag,
					this.getApplicationContext());
			String dir = UpdateChecker.getUpdateDir();
			File f = new File(dir);
			if (!f.exists()) {
				f.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initViews() {
		try {
			stateText = findViewById(R.id.download_state);
			progressBar = findViewById(R.id.download_bar);
			sizeText = findViewById(R.id.download_size);
			progressText = findViewById(R.id.download_progrss);
			restartButton = findViewById(R.id.restart_download);
			restartButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (downloadDone) {
						AppUtils.installApk(getApplicationContext(), apkPath);
						finish();
					} else {
						String text = restartButton.getText().toString();
						// Running and connecting states set the cancel label, and failed or paused
						// states set the restart label, so the label tells which action is wanted.
						if (getString(R.string.dlg_cancel).equals(text)) {
							cancelDownload();
						} else {
							restartButton.setVisibility(View.INVISIBLE);
							DownloadManager2 dm = AppConfig.getDownloadManager();
							// state 16: the task failed and is started over
							if (downloadTask.state == DownloadManager.STATUS_FAILED) {
								dm.restartDownload(downloadTask.downloadId,
										downloadTask);
							} else {
								dm.resumeDownload(downloadTask,
										downloadTask.downloadId);
							}
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showErrorDialog(int messageId) {
		AppLog.log(tag, "showAlertDialog");
		this.showMessageDialog(getString(messageId));
	}

	/**
	 * Dismisses a dialog that is still showing, so alertDialog tracks only one; the new dialog
	 * cannot be cancelled and closes only by confirm.
	 */
	private void showMessageDialog(String messageContent) {
		AppLog.log(tag, "showAlertDialog");
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
			alertDialog = null;
		}
		alertDialog = DialogUtils.showMessageDialog(this,
				getString(R.string.dlg_notice), messageContent,
				new DialogUtils.ConfirmListener() {

					@Override
					public void onConfirm(View parent, AlertDialog dialog) {
						DialogUtils.dismissDialog(dialog);
					}
				});
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setCancelable(false);
	}

	private void showInstallConfirmDialog() {
		AppLog.log((this.tag) + "/showInstallConfirmDialog",
				"showInstallConfirmDialog");
		AlertDialog installDialog = DialogUtils.showConfirmDialog(this,
				getString(R.string.dlg_notice), gameInfo.packageName + "下载完成，是否安装？",

				getString(R.string.dlg_cancel),
				getString(R.string.dlg_confirm), new DialogUtils.ConfirmCancelListener() {
					@Override
					public void onCancel(View parent, AlertDialog dialog) {
						DialogUtils.dismissDialog(dialog);
						finish();
					}

					@Override
					public void onConfirm(View parent, AlertDialog dialog) {
						DialogUtils.dismissDialog(dialog);
						AppUtils.installApk(getApplicationContext(),
								apkPath);
					}

				});
		installDialog.setCanceledOnTouchOutside(false);
		installDialog.setCancelable(false);
	}

	/**
	 * Shown on back while the download is unfinished; confirm cancels the download and finishes,
	 * and cancel leaves the download running.
	 */
	private void showStopConfirmDialog() {
		AppLog.log(tag, "showAlertDialog");
		alertDialog = DialogUtils.showConfirmDialog(this, R.string.dlg_notice,
				R.string.stop_app_update_download,
				new DialogUtils.ConfirmCancelListener() {

					@Override
					public void onCancel(View parent, AlertDialog dialog) {
						DialogUtils.dismissDialog(dialog);
					}

					@Override
					public void onConfirm(View parent, AlertDialog dialog) {
						DialogUtils.dismissDialog(dialog);
						cancelDownload();
					}
				});
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setCancelable(false);
	}

	/**
	 * Puts the snapshot under the "startGameInfo" key that initData reads.
	 */
	public static void launchDownloadActivity(final Activity activity,
			TaskSnapshot taskSnapshot) {
		try {
			Intent it = new Intent(activity, AppUpdateDownLoadingActivity.class);
			it.putExtra("startGameInfo", taskSnapshot);
			activity.startActivity(it);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets the state from any earlier run first. Both branches end in updateProgress: the
	 * reused-file branch goes straight to success, which installs and finishes. If addDownloadTask
	 * returns null, a toast is shown and the activity closes.
	 */
	private void startDownload() {
		try {
			if (this.gameInfo == null) {
				return;
			}
			this.downloadDone = false;
			this.apkPath = null;
			this.downloadedBytes = 0;
			this.totalBytes = 0;
			String apkSavePath = UpdateRecord.getRecord(
					this.getApplicationContext(), gameInfo.url);
			if ((!TextUtils.isEmpty(apkSavePath))
					&& UpdateChecker.isApkValid(this.getApplicationContext(),
							apkSavePath)) {
				downloadDone = true;
				this.apkPath = apkSavePath;
				updateProgress(statusSuccess, 100, downloadedBytes, totalBytes);
			} else {
				String dir = UpdateChecker.getDownloadDir();
				DownloadManager2 dm = AppConfig.getDownloadManager();
				this.downloadTask = dm.addDownloadTask(gameInfo.packageName,
						gameInfo.name, gameInfo.url, gameInfo.iconUrl,
						DownloadTask.TaskType.APP_UPGRADE, dir,
						UpdateChecker.buildFileName(gameInfo));
				if (this.downloadTask != null) {
					AppLog.log(tag, "创建更新任务成功");
					updateProgress(statusConnecting, 0, downloadedBytes,
							totalBytes);
					// Attaches the handler so task updates flow into onTaskStateChanged, then
					// requests an immediate update.
					downloadTask.setResultHandler(this.handler);
					downloadTask.scheduleUpdateNow();
				} else {
					AppLog.log(tag, "创建更新任务失败");
					Toast.makeText(
							AppUpdateDownLoadingActivity.this
									.getApplicationContext(),
							R.string.update_fail, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops updates, cancels and removes the task in the manager, detaches the handler and calls
	 * deleteFileByAppUpdate. Clearing downloadTask makes onDestroy skip the same cleanup. The
	 * activity finishes even when no task exists.
	 */
	private void cancelDownload() {
		try {
			if (downloadTask != null
					&& AppConfig.getDownloadManager() != null) {
				this.downloadTask.stopUpdate();
				AppConfig.getDownloadManager().cancelTasks(
						downloadTask.downloadId);
				AppConfig.getDownloadManager().removeTask(
						downloadTask.downloadId);
				downloadTask.setResultHandler(null);
				downloadTask.deleteFileByAppUpdate();
			}
			downloadTask = null;
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateProgress(int status, int percent, long downloadedSize,
			long totalSize) {
		try {
			progressBar.setVisibility(View.VISIBLE);
			switch (status) {
			// Picks one message: no network gives a dialog; free space below totalSize gives the
			// space dialog, e.g. 20 MB free for a 50 MB APK; otherwise a toast. If no running
			// update ever arrived, totalSize is 0 and the space dialog cannot be chosen.
			case statusFailed: {
				AppLog.log(tag, "更新失败");
				if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
					this.showErrorDialog(R.string.no_network);
				} else {
					long space = getAvailableSpace();
					if (space < totalSize) {
						this.showErrorDialog(R.string.download_fail_error_space);
					} else {
						Toast.makeText(
								AppUpdateDownLoadingActivity.this
										.getApplicationContext(),
								R.string.download_fail, Toast.LENGTH_SHORT)
								.show();
					}
				}
				this.sizeText.setText("");
				this.restartButton.setText(R.string.restart_download);
				this.restartButton.setVisibility(View.VISIBLE);
				break;
			}
			case statusSuccess:
				AppLog.log(tag, "Download_STATUS_SUCCESSFUL");

				this.progressBar.setMax(100);
				this.progressBar.setProgress(100);
				if (totalSize > 0) {
					sizeText.setText(Formatter.formatFileSize(
							getApplicationContext(), totalSize));
					sizeText.setVisibility(View.VISIBLE);
				} else {
					sizeText.setVisibility(View.INVISIBLE);
				}
				progressText.setText("100%");
				downloadDone = true;

				this.restartButton.setText(R.string.button_install);
				this.restartButton.setVisibility(View.VISIBLE);
				// Records URL → path so that a later startDownload for the same URL reuses this
				// file instead of downloading again.
				UpdateRecord.saveRecord(getApplicationContext(),
						gameInfo.url, apkPath);
				AppUtils.installApk(getApplicationContext(),
						apkPath);
				finish();
				break;
			case statusDownloading: {
				progressBar.setMax(100);
				progressBar.setProgress(percent);
				// Sizes show only once a positive total is known, as formatted downloaded size,
				// slash, formatted total.
				if (totalSize > 0) {
					sizeText.setText(Formatter.formatFileSize(
							getApplicationContext(), downloadedSize)
							+ "/"
							+ Formatter.formatFileSize(getApplicationContext(),
									totalSize));
					sizeText.setVisibility(View.VISIBLE);
				} else {
					sizeText.setVisibility(View.INVISIBLE);
				}
				progressText.setText(percent + "%");
				this.restartButton.setText(R.string.dlg_cancel);
				this.restartButton.setVisibility(View.VISIBLE);
				break;
			}
			// The connecting text replaces the sizes, and the cancel label lets the button abort
			// the task before any progress arrives.
			case statusConnecting:
				progressBar.setMax(100);
				progressBar.setProgress(percent);
				sizeText.setText(R.string.update_connecting);
				progressText.setText(percent + "%");
				this.restartButton.setText(R.string.dlg_cancel);
				this.restartButton.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onBackPressed() {
		if (downloadDone) {
			AppLog.log(tag, "onBackPressed");
			finish();
		} else {
			showStopConfirmDialog();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_update_downloading);
		initData();
		initViews();
		startDownload();
	}

	/**
	 * Detaches the handler from any task still held, so late messages go nowhere. An unfinished
	 * task (not downloadDone and not STATUS_SUCCESSFUL) is cancelled, removed and its file
	 * deleted; a finished one stays in the manager.
	 */
	@Override
	protected void onDestroy() {
		AppLog.log(tag, "in UpdateDownLoadActivity onDestroy");
		super.onDestroy();
		try {
			if (downloadTask != null) {
				downloadTask.stopUpdate();
				// state 8: the download already finished
				if (downloadDone == false
						&& (downloadTask.state != DownloadManager.STATUS_SUCCESSFUL)) {
					AppLog.log(tag, "删除未完成的任务");
					AppConfig.getDownloadManager().cancelTasks(
							downloadTask.downloadId);
					AppConfig.getDownloadManager().removeTask(
							downloadTask.downloadId);
					downloadTask.deleteFileByAppUpdate();

				}
				downloadTask.setResultHandler(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		downloadTask = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
