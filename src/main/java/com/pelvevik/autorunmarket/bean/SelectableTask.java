/*
 * Wraps a DownloadTask with a selection flag and an icon for list pickers, and static helpers
 * wrap, filter, count and sort such lists. taskId is copied from the task at construction and is 0
 * when the task is null.
 */
package com.pelvevik.autorunmarket.bean;

import android.graphics.drawable.Drawable;

import com.download.manager.DownloadTask;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class SelectableTask
{
	public Drawable icon;
	public DownloadTask task;
	public boolean selected;
	public long taskId;

	public SelectableTask(DownloadTask inTask) {
		this.task = inTask;
		this.selected = false;
		this.taskId = (this.task != null ? this.task.taskId : 0L);
	}

	public SelectableTask(DownloadTask inTask, boolean select) {
		this.task = inTask;
		this.selected = select;
		this.taskId = (this.task != null ? this.task.taskId : 0L);
	}

	/**
	 * Returns a new list of the selected entries in their original order; null input gives null,
	 * and so does an exception such as a null element.
	 */
	public static List<SelectableTask> filterSelected(List<SelectableTask> tasks) {
		List<SelectableTask> selectedTasks = null;
		try {
			if (tasks != null) {
				selectedTasks = new ArrayList<SelectableTask>();

				for (SelectableTask t : tasks) {
					if (t.selected) {
						selectedTasks.add(t);
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			selectedTasks = null;
		}
		return selectedTasks;
	}

	/**
	 * Null input or a failure, such as a null element, counts as 0.
	 */
	public static int countSelected(List<SelectableTask> tasks) {
		int count = 0;

		try {
			if (tasks != null) {
				for (SelectableTask t : tasks) {
					if (t.selected) {
						++count;
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			count = 0;
		}

		return count;
	}

	/**
	 * Every wrapped entry starts unselected; null input or a failure gives null.
	 */
	public static List<SelectableTask> wrapTasks(List<DownloadTask> tasks) {
		List<SelectableTask> taskList = null;

		try {
			if (tasks != null) {
				taskList = new ArrayList<SelectableTask>();

				for (DownloadTask t : tasks) {
					taskList.add(new SelectableTask(t));
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			taskList = null;
		}

		return taskList;
	}

	/**
	 * Sorts the list in place, larger downloadId first; a null list is left alone.
	 */
	public static void sortByIdDesc(List<SelectableTask> tasks) {
		if (tasks == null) {
			return;
		}
		Collections.sort(tasks, new TaskIdComparator());
	}

	static class TaskIdComparator implements Comparator<SelectableTask>
	{
		private Collator collator;

		public TaskIdComparator() {
			collator = Collator.getInstance();
		}

		@Override
		public int compare(SelectableTask t1, SelectableTask t2) {
			if (t1 == null || t1.task == null) {
				return 0;
			}
			if (t2 == null || t2.task == null) {
				return 0;
			}
			// Example: t1 with id 5 and t2 with id 9 gives 4, which sorts t2 first; entries with a
			// null task compare equal to everything.
			return (int) (t2.task.downloadId - t1.task.downloadId);
		}
	}
}
