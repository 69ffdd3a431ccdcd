/*
 * Plain data for an app file shown as an extra list row: name, icon, path, size, modification time
 * and a hidden flag.
 */
package com.pelvevik.autorunmarket.bean;

import android.graphics.drawable.Drawable;

public class InstalledApp
{
	public String name;
	public Drawable icon;
	public String path;
	public long size;
	public long modifiedTime;
	public boolean hidden;
}
