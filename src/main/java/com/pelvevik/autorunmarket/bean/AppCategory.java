/*
 * Holds one app category read from a JSONObject, with fromJson mapping the keys tid, type, stype,
 * name and des to the fields.
 */
package com.pelvevik.autorunmarket.bean;

import org.json.JSONObject;

import com.pelvevik.autorunmarket.tool.JsonUtils;

public class AppCategory
{
	public static final String TYPE_LIST_KEY = "typeList";
	public static final String COM_LIST_KEY = "comList";
	public static final String NAME_LIST_KEY = "nameList";
	public String id;
	public String type;
	public String subType;
	public String name;
	public String description;

	/**
	 * A null object gives null, and so does any failed read, so callers never get a partly filled
	 * category.
	 */
	public static AppCategory fromJson(String key, JSONObject obj) {
		AppCategory category = null;
		if (obj != null) {
			try {
				category = new AppCategory();
				category.id = JsonUtils.getString("tid", obj);
				category.type = JsonUtils.getString("type", obj);
				category.subType = JsonUtils.getString("stype", obj);
				category.name = JsonUtils.getString("name", obj);
				category.description = JsonUtils.getString("des", obj);
			}
			catch (Exception e) {
				e.printStackTrace();
				category = null;
			}
		}
		return category;
	}

	/**
	 * Never returns null, so a missing description can be displayed as empty text.
	 */
	public String getDescription() {
		return (description != null) ? description : "";
	}
}
