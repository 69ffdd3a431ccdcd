/*
 * Shows the one file picked through the system picker as a single-row list, and tells the host
 * activity which row is selected. For an APK it reads the label, package, version and icon; for
 * any other file it reads the name and size. openFilePicker sends a GET_CONTENT request through
 * the activity, so the picked result comes back to the activity and not to this fragment.
 * loadFileInfo builds the entry for a path on a new thread and posts it through handler.
 * handleMessage then refills fileList, selects the first row and calls selectListener.
 * selectedFile and each entry's selected flag are shared by the row click, the worker thread,
 * handleMessage and resetSelection.
 */
package com.pelvevik.autorun.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.pelvevik.autorun.FileUploadSelectActivity;
import com.pelvevik.autorun.adapter.UploadFileAdapter;
import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.autorunmarket.tool.AppUtils;
import com.pelvevik.autorunmarket.view.CommonLoadAnimView;
import com.pelvevik.market.R;

import app.model.AppInfo;
import app.handler.MessageTarget;
import app.handler.WeakHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChooseFileFragment extends Fragment implements MessageTarget {

	private View rootView;
	private Activity activity;
	/**
	 * These are the what codes sent to handler. The failure code is posted when the worker throws,
	 * and the result code carries a List of AppInfo in obj.
	 */
	private static final int MSG_SHOW_LOADING_FAIL = 101;
	private static final int MSG_GET_FILE_RESULT = 102;
	private static final String TAG = ChooseFileFragment.class.getSimpleName();
	private Handler handler = new WeakHandler(this);

	private View chooseView;
	private ListView listView;
	private CommonLoadAnimView loadView;
	/**
	 * The adapter is built over this same list instance. Later loads only clear and refill it, so
	 * the adapter keeps seeing the current contents.
	 */
	private List<AppInfo> fileList;
	private UploadFileAdapter adapter;
	/**
	 * Null means nothing is chosen. Both the row click and a new result clear the old entry's flag
	 * before setting a new one.
	 */
	private AppInfo selectedFile = null;
	/**
	 * It is set in onAttach by casting the host, so a host that does not implement
	 * OnItemSelectListener makes onAttach throw ClassCastException.
	 */
	private AppInfo.OnItemSelectListener selectListener = null;

	/**
	 * It accepts every name, so loadFileInfo lists whatever path it is given.
	 */
	private boolean isFileAllowed(String fileName) {
		return true;
	}

	/**
	 * This needs activity from onAttach, because the adapter is built from its application
	 * context. Any exception is printed and leaves the remaining fields null, which the loading
	 * helpers guard against.
	 */
	private void initViews() {
		try {
			chooseView = rootView.findViewById(R.id.chooseView);
			listView = rootView.findViewById(R.id.listView);
			loadView = rootView.findViewById(R.id.common_loadview);
			// It stays hidden until a load starts. handleMessage reuses it for the fail state and
			// for the empty text.
			loadView.setVisibility(View.INVISIBLE);
			chooseView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Passing false makes a tap open the picker whatever is already listed.
					openFilePicker(false, activity);
				}
			});
			fileList = new ArrayList<AppInfo>();
			adapter = new UploadFileAdapter(activity.getApplicationContext(), fileList);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The old row's flag is cleared before the new one is set so that only one row
					// stays highlighted. notifyDataSetInvalidated then redraws every row from the
					// flags.
					if (selectedFile != null) {
						selectedFile.selected = false;
					}
					selectedFile = fileList.get(position);
					selectedFile.selected = true;
					adapter.notifyDataSetInvalidated();
					if (selectListener != null) {
						selectListener.onItemSelected(selectedFile);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showLoading() {
		if (loadView != null) {
			loadView.showLoading();
		}
	}

	private void hideLoading() {
		if (loadView != null) {
			loadView.hideLoading();
		}
	}

	private void finishLoading() {
		if (loadView != null) {
			loadView.hideLoading();
		}
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			// The worker thread can finish after the host has been destroyed, so the method
			// returns here before touching any view.
			if (AppUtils.isActivityDestroyed(activity)) {
				return;
			}
			switch (msg.what) {
			case MSG_SHOW_LOADING_FAIL:
				loadView.showLoadFail();
				break;
			case MSG_GET_FILE_RESULT:
				finishLoading();
				// The list is cleared even when the result is empty, so an unusable pick removes
				// the previous row and leads to the empty-text branch.
				if (fileList != null) {
					fileList.clear();
				}
				if (msg.obj != null) {
					// The worker always posts a list with zero or one entry, so fileList ends up
					// with at most one row.
					List<AppInfo> list = (List<AppInfo>) msg.obj;
					if (list != null && list.size() > 0) {
						fileList.addAll(list);
					}
				}
				adapter.notifyDataSetChanged();
				if (fileList.size() <= 0) {
					String failedMsg = ChooseFileFragment.this.getString(R.string.choose_file_invalid);
					loadView.showText(failedMsg);
				} else {
					// The first row becomes the selection, and the host is told right away, so a
					// fresh pick needs no tap.
					if (selectedFile != null) {
						selectedFile.selected = false;
					}
					selectedFile = fileList.get(0);
					selectedFile.selected = true;
					adapter.notifyDataSetInvalidated();
					if (selectListener != null) {
						selectListener.onItemSelected(selectedFile);
					}
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When autoOpen is true and something is selected or listed, the call does nothing. Otherwise
	 * the request goes out with REQUEST_PICK_FILE, and the result arrives in that activity's
	 * onActivityResult.
	 */
	public void openFilePicker(boolean autoOpen, Activity activity) {
		// Without a selection and without listed files the picker always opens
		if (selectedFile == null && (fileList == null || fileList.isEmpty())) {
			autoOpen = false;
		}
		if (!autoOpen) {
			try {
				final Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
				pick.addCategory(Intent.CATEGORY_OPENABLE);
				// This allows any MIME type, limited by CATEGORY_OPENABLE to content that can be
				// opened as a stream.
				pick.setType("*/*");
				activity.startActivityForResult(pick, FileUploadSelectActivity.REQUEST_PICK_FILE);
			} catch (ActivityNotFoundException ex) {
				// This toast is shown when no installed app handles GET_CONTENT.
				Toast.makeText(activity.getApplicationContext(), "没有发现文件管理器啊！", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		selectListener = (AppInfo.OnItemSelectListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_choose_file_layout, container, false);
		initViews();
		return rootView;
	}

	public void onResume() {
		super.onResume();
		AppLog.log(TAG, "onResume");
	}

	/**
	 * On the calling thread this only shows the loading view and gets the PackageManager. Each
	 * call starts its own thread, and each posted result replaces the list when it is handled.
	 */
	public void loadFileInfo(final String path) {
		AppLog.log(TAG, "start loadFileInfo");
		showLoading();
		final PackageManager pm = activity.getPackageManager();
		new Thread(new Runnable() {
			public void run() {
				try {
					List<AppInfo> list = new ArrayList<AppInfo>();
					AppInfo appInfo = null;
					try {
						File f = new File(path);
						AppLog.log(TAG, "searchFile path=" + path);
						AppLog.log(TAG, "fileName=" + f.getName());
						if (isFileAllowed(f.getName())) {
							appInfo = new AppInfo();
							try {
								// The check is case-sensitive: only names ending in .apk are
								// parsed as packages, and everything else becomes an entry with
								// isFile set to true.
								if (path.endsWith(".apk")) {
									PackageInfo pkinfo = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
									// getPackageArchiveInfo returns null for an archive it cannot
									// parse. That throws here and falls into the catch below, so a
									// broken .apk is listed as a plain file.
									final ApplicationInfo applicationInfo = pkinfo.applicationInfo;
									// Pointing publicSourceDir at the archive lets loadLabel and
									// loadIcon read resources from the uninstalled APK.
									applicationInfo.publicSourceDir = path;
									appInfo.name = applicationInfo.loadLabel(pm).toString();
									appInfo.packageName = applicationInfo.packageName;
									appInfo.version = pkinfo.versionName;
									appInfo.icon = applicationInfo.loadIcon(pm);
									appInfo.path = path;
									appInfo.size = f.length();
									appInfo.isFile = false;
								} else {
									appInfo.isFile = true;
									appInfo.name = f.getName();
									AppLog.log(TAG, "文件名：" + appInfo.name);
									appInfo.path = path;
									appInfo.size = f.length();
								}
							} catch (Exception e) {
								e.printStackTrace();
								appInfo.isFile = true;
								appInfo.name = f.getName();
								AppLog.log(TAG, "文件名：" + appInfo.name);
								appInfo.path = path;
								appInfo.size = f.length();
							}
							// If the new entry matches the current selection, it stays flagged and
							// becomes selectedFile, so resetSelection's reference check sees the
							// new object.
							if (appInfo.isSameAs(selectedFile)) {
								appInfo.selected = true;
								selectedFile = appInfo;
							} else {
								appInfo.selected = false;
							}
							list.add(appInfo);
						}
						// The list is posted even when empty, so the loading view is always hidden
						// afterwards.
						Message msg = new Message();
						msg.what = MSG_GET_FILE_RESULT;
						msg.obj = list;
						handler.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
						// An outer failure, such as a null path making new File throw, shows the
						// load-failure view instead of a list.
						handler.sendEmptyMessage(MSG_SHOW_LOADING_FAIL);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(MSG_SHOW_LOADING_FAIL);
				}
			}
		}).start();
	}

	/**
	 * The check compares by reference: the same object changes nothing. A different object clears
	 * this fragment's highlight and forgets selectedFile, and the adapter is refreshed only if a
	 * row was actually flagged.
	 */
	public void resetSelection(AppInfo selectedApp){
		if (selectedApp == selectedFile) {
			return;
		}
		if (selectedFile != null && selectedFile.selected) {
			AppLog.log(TAG, "选中的文件不一样，需要更新");
			selectedFile.selected = false;
			adapter.notifyDataSetChanged();
		}
		selectedFile = null;
	}
}
