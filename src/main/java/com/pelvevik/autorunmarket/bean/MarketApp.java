/*
 * Market app record built from an AppSummary or from search or detail JSON. It is tied to a
 * download through a package key made of pack_ plus the id. The static bind methods look that key
 * up in the download manager and store the result in downloadTask. Because that field is
 * transient, it is null after deserialization and has to be bound again. isSameTask and
 * findMatchingTask match a running task to this app by download id or by package key.
 */
package com.pelvevik.autorunmarket.bean;

import android.content.Context;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

import com.download.manager.DownloadTask;
import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.autorunmarket.tool.JsonUtils;

public class MarketApp implements Serializable
{
	public static final String SEPARATOR = "|";
	public static final String PACK_PREFIX = "pack_";
	public static final int FLAG_BIT4 = 4;
	public static final int FLAG_BIT2 = 2;
	public static final int FLAG_BIT1 = 1;
	public static final int FLAG_MASK_ALL = 255;
	public String id;
	public transient DownloadTask downloadTask;
	public String label;
	public String iconUrl;
	public String name;
	public String downloadUrl;
	public String description;
	public String remark;
	public String size;
	public String shortName;
	public String downloadCount;
	public String score;
	public String packageKey;
	public List<String> tags;

	public MarketApp() {
	}

	public MarketApp(AppSummary summary) {
		if (summary != null) {
			this.id = summary.id;
			this.name = summary.title;
			this.iconUrl = summary.iconUrl;
			this.downloadUrl = summary.downloadUrl;
			this.size = summary.size;
			this.downloadCount = summary.downloadCount;
			this.score = summary.score;
		}
	}

	/**
	 * Search JSON gives only id, name, image and apk URL here, so size is set to "-1".
	 */
	public static MarketApp fromSearchJson(String key, JSONObject obj) {
		MarketApp app = null;
		if (obj != null) {
			try {
				app = new MarketApp();
				app.id = JsonUtils.getString("id", obj);
				app.name = JsonUtils.getString("name", obj);
				app.iconUrl = JsonUtils.getString("img", obj);
				app.downloadUrl = JsonUtils.getString("apk", obj);
				app.size = "-1";
			}
			catch (Exception e) {
				e.printStackTrace();
				app = null;
			}
		}
		return app;
	}

	public static MarketApp fromDetailJson(String key, JSONObject obj) {
		MarketApp app = null;
		if (obj != null) {
			try {
				app = new MarketApp();
				app.id = JsonUtils.getString("id", obj);
				app.name = JsonUtils.getString("name", obj);
				app.iconUrl = JsonUtils.getString("icon", obj);
				app.downloadUrl = JsonUtils.getString("down_url", obj);
				app.description = JsonUtils.getString("des", obj);
				app.size = JsonUtils.getString("bsize", obj);
				app.shortName = JsonUtils.getString("sname", obj);
				app.downloadCount = JsonUtils.getString("down_num", obj);
				app.score = JsonUtils.getString("g_score", obj);
			}
			catch (Exception e) {
				e.printStackTrace();
				app = null;
			}
		}
		return app;
	}

	/**
	 * Looks the task up by package key and then passes it through checkTaskRecord; a missing task
	 * or any exception gives null.
	 */
	public static DownloadTask findDownloadTask(Context ctx, String packageKey) {
		DownloadTask task = null;
		try {
			task = AppConfig.getDownloadManager().getTaskByPack(packageKey);
			if (task != null) {
				task = AppConfig.getDownloadManager().checkTaskRecord(ctx, task);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			task = null;
		}
		return task;
	}

	public static void bindDownloadTask(String key, Context ctx, MarketApp app) {
		try {
			if (app != null) {
				app.downloadTask = findDownloadTask(ctx, app.getPackageKey());
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overwrites each app's downloadTask, with null where nothing matches; an exception, such as a
	 * null element, stops the loop and leaves later apps unbound.
	 */
	public static void bindDownloadTasks(String key, Context ctx, List<MarketApp> apps) {
		try {
			if (apps != null) {
				for (int i = 0; i < apps.size(); ++i) {
					final MarketApp app = apps.get(i);
					app.downloadTask = findDownloadTask(ctx, app.getPackageKey());
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Example: id "42" gives "pack_42"; a null id gives "pack_null" through string concatenation.
	 */
	public static String buildKey(MarketApp app) {
		return PACK_PREFIX + app.id;
	}

	public static String buildKeyFromId(String id) {
		return PACK_PREFIX + id;
	}

	/**
	 * Tests bit value 2: flags 6 gives true, and flags 5 gives false.
	 */
	public static boolean hasFlagBit2(int flags) {
		return (flags & FLAG_BIT2) != 0x0;
	}

	public String getPackageKey() {
		return buildKey(this);
	}

	/**
	 * When isSameTask matches, returns the app's own bound task if it has one, else the passed
	 * task; otherwise returns null.
	 */
	public DownloadTask findMatchingTask(long taskId, DownloadTask appTask) {
		DownloadTask matchedTask = null;
		if (this.isSameTask(taskId, appTask)) {
			matchedTask = ((this.downloadTask != null) ? this.downloadTask : appTask);
		}
		return matchedTask;
	}

	/**
	 * Matches when the bound task has this download id, or else when the passed task's packId
	 * equals this app's key, e.g. packId pack_42 for id 42.
	 */
	public boolean isSameTask(long taskId, DownloadTask appTask) {
		return (this.downloadTask != null && this.downloadTask.downloadId == taskId) ||
				(appTask != null && appTask.packId.equals(this.getPackageKey()));
	}
}
