/*
 * A titled list of market apps, each wrapped with its own selection flag.
 */
package com.pelvevik.autorunmarket.bean;

import java.util.ArrayList;
import java.util.List;

public class AppGroup
{
	public String title;
	public List<GroupItem> items;

	public AppGroup() {
		this(null);
	}

	public AppGroup(String title) {
		this.title = title;
		// items starts empty so addItem works right after construction; hasItems still checks for
		// null because the field is public and can be replaced.
		this.items = new ArrayList<GroupItem>();
	}

	public void addItem(GroupItem item) {
		items.add(item);
	}

	public boolean hasItems() {
		return items != null && items.size() > 0;
	}

	public static class GroupItem
	{
		public MarketApp app;
		public boolean selected;

		public GroupItem(MarketApp app) {
			this(app, false);
		}

		public GroupItem(MarketApp app, boolean selected) {
			this.app = app;
			this.selected = selected;
		}
	}
}
