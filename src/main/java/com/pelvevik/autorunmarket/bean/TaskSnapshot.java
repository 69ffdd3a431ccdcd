/*
 * Serializable copy of a DownloadTask's fields, taken once in the constructor, so later changes to
 * the task do not show in the snapshot.
 */
package com.pelvevik.autorunmarket.bean;

import java.io.Serializable;

import com.download.manager.DownloadTask;

public class TaskSnapshot implements Serializable
{
	private static final long serialVersionUID = -7475783261864081427L;

	public long taskId;
	public String name;
	public String packageName;
	public int code;
	public String sizeText;
	public String url;
	public String iconUrl;
	public String savePath;
	public String imagePath;
	public String remark;
	public int state;
	public int status;
	public String info;

	/**
	 * Needs a non-null task; it copies taskName, gameName, the pack name, packageName, fileTag,
	 * filePath, packId, downloadId and taskType, and leaves code, remark, status and info at their
	 * defaults.
	 */
	public TaskSnapshot(DownloadTask task) {
		this.name = task.taskName;
		this.packageName = task.gameName;
		this.sizeText = task.getPackName();
		this.url = task.packageName;
		this.iconUrl = task.fileTag;
		this.savePath = task.filePath;
		this.imagePath = task.packId;
		this.taskId = task.downloadId;
		this.state = task.taskType;
	}
}
