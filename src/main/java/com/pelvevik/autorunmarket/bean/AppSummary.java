/*
 * Short form of a market app parsed from a list JSON object; its fields feed the
 * MarketApp(AppSummary) constructor.
 */
package com.pelvevik.autorunmarket.bean;

import org.json.JSONObject;

import com.pelvevik.autorunmarket.tool.JsonUtils;

public class AppSummary
{
	public String id;
	public String title;
	public String iconUrl;
	public String downloadUrl;
	public String size;
	public String downloadCount;
	public String score;
	public String showImage;

	/**
	 * Maps icon to iconUrl, down_url to downloadUrl, bsize to size, down_num to downloadCount,
	 * g_score to score and show_img to showImage; a null object or a failed read returns null.
	 */
	public static AppSummary fromJson(String key, JSONObject obj) {
		AppSummary summary = null;
		if (obj != null) {
			try {
				summary = new AppSummary();
				summary.id = JsonUtils.getString("id", obj);
				summary.title = JsonUtils.getString("title", obj);
				summary.iconUrl = JsonUtils.getString("icon", obj);
				summary.downloadUrl = JsonUtils.getString("down_url", obj);
				summary.size = JsonUtils.getString("bsize", obj);
				summary.downloadCount = JsonUtils.getString("down_num", obj);
				summary.score = JsonUtils.getString("g_score", obj);
				summary.showImage = JsonUtils.getString("show_img", obj);
			}
			catch (Exception e) {
				e.printStackTrace();
				summary = null;
			}
		}
		return summary;
	}
}
