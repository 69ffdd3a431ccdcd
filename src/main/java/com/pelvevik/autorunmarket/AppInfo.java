/*
 * Plain holder of an app's title, package name, icon and download URLs, version and description,
 * with three type-tag constants.
 */
package com.pelvevik.autorunmarket;

/**
 * 应用的基础信息
 */
public class AppInfo {
	public static final String TYPE_DEFAULT = "1";
	public static final String TYPE_APP = "app";
	public static final String TYPE_WEB = "web";

	public String title;
	public String packageName;
	public String iconUrl;
	public String downloadUrl;
	public String version;
	public String description;
}
