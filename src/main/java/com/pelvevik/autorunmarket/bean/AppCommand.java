/*
 * Holds one command entry parsed from JSON: four string fields plus the cmd array.
 */
package com.pelvevik.autorunmarket.bean;

import org.json.JSONArray;
import org.json.JSONObject;

import com.pelvevik.autorunmarket.tool.JsonUtils;

public class AppCommand
{
	public String name;
	public String icon;
	public String desc;
	public String url;
	public JSONArray commands;

	/**
	 * A null object or any exception during the reads gives null rather than a partly filled
	 * command.
	 */
	public static AppCommand fromJson(String key, JSONObject obj) {
		AppCommand command = null;
		if (obj != null) {
			try {
				command = new AppCommand();
				command.name = JsonUtils.getString("name", obj);
				command.icon = JsonUtils.getString("icon", obj);
				command.desc = JsonUtils.getString("desc", obj);
				command.url = JsonUtils.getString("url", obj);
				command.commands = JsonUtils.getJsonArray("cmd", obj);
			}
			catch (Exception e) {
				e.printStackTrace();
				command = null;
			}
		}
		return command;
	}
}
