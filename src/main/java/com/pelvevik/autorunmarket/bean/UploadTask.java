package com.pelvevik.autorunmarket.bean;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.download.manager.DownloadTask;
import com.pelvevik.autorunmarket.config.AppConfig;

/**
 * One row of the upload lists: a share record from the server (id, url and savePath = sha1,
 * filePath = file name, packageName = cos_url, fileKey = file length, name = upload time) or a
 * local upload task, with the download task bound to it.
 */
public class UploadTask
{
	public String id;
	public String url;
	public String filePath;
	public String packageName;
	public String fileKey;
	public String savePath;
	public String name;
	public Drawable icon;
	public boolean selected;
	public DownloadTask downloadTask;

	public UploadTask() {
	}

	/**
	 * Takes the fields back from a task made for a share record (gameName = file name, taskName =
	 * sha1, fileTag = cos_url, totalSize = file length).
	 */
	public UploadTask(DownloadTask task) {
		// The task is kept even when null; the other fields then stay null.
		this.downloadTask = task;
		if (task != null) {
			this.filePath = task.gameName;
			// url and savePath both take the sha1, so keyFor gives the same key for records built
			// either way.
			this.url = task.taskName;
			this.savePath = task.taskName;
			this.packageName = task.fileTag;
			this.fileKey = task.totalSize;
		}
	}

	/**
	 * The pack id of the download task for a record: its sha1, never null.
	 */
	public static String keyFor(UploadTask task) {
		// Returns "" rather than null so callers can use the key directly.
		if (task == null || task.savePath == null) {
			return "";
		}
		return task.savePath;
	}

	/**
	 * The local download task of a record, looked up by its sha1; null when there is none or its
	 * finished file is gone.
	 */
	public static DownloadTask findDownloadTask(Activity activity, String sha1) {
		DownloadTask task = null;
		try {
			task = AppConfig.getDownloadManager().getTaskByIcon(sha1);
			if (task != null) {
				// The task is replaced by what checkTaskRecord returns, which is null when the
				// finished file is gone.
				task = AppConfig.getDownloadManager().checkTaskRecord(activity, task);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			task = null;
		}
		return task;
	}
}
