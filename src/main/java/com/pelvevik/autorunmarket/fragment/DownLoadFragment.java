/*
 * Shows the game-type download tasks in a list and lets the user open or delete them. Each refresh
 * runs loadDownloadingList, which fills taskList on a worker thread and then posts loadDoneWhat to
 * the Handler. On the main thread the Handler copies taskList into displayList, the list the
 * adapter draws from. Refreshes happen on resume, on becoming visible, on updateAllDownloadState
 * and after a delete is confirmed. The static helpers queue a silent install, delete a task with
 * its file and record, and tell whether a task may be removed.
 */
package com.pelvevik.autorunmarket.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.app.slient.install.AppManager;
import com.app.slient.install.InstallGameStore;
import com.download.manager.DownloadManager2;
import com.download.manager.DownloadTask;
import com.pelvevik.autorunmarket.adapter.AppListAdapter;
import com.pelvevik.autorunmarket.adapter.DownloadAdapter;
import com.pelvevik.autorunmarket.bean.SelectableTask;
import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.autorunmarket.tool.AppUtils;
import com.pelvevik.autorunmarket.tool.DialogUtils;
import com.pelvevik.autorunmarket.view.CommonLoadAnimView;
import com.pelvevik.market.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import handler.ItemClickListener;
import handler.MessageCallback;
import handler.OnItemLongClickListener;

/**
 * Handler must exist before any load runs, because the worker posts its result through it;
 * onAttach creates it before onResume starts the first load.
 */
public class DownLoadFragment extends Fragment implements MessageCallback{

	private ListView listView;
	private CommonLoadAnimView loadAnimView;
	/**
	 * Built in initListView over displayList itself, so displayList must be changed in place and
	 * never reassigned.
	 */
	private DownloadAdapter adapter;
	
	private final String tag = DownLoadFragment.class.getSimpleName();
	/**
	 * Message code the worker sends when taskList is ready and the Handler acts on.
	 */
	private final int loadDoneWhat = 3;
	/**
	 * The adapter's backing list, changed only on the main thread by the Handler.
	 */
	private List<SelectableTask> displayList=new ArrayList<>();
	/**
	 * Filled by the load worker and copied by the Handler; it also serves as the lock both sides
	 * take.
	 */
	private List<SelectableTask> taskList=new ArrayList<>();
	private Handler handler;
	public Activity activity;
	/**
	 * Volatile because the main thread reads it and the worker clears it; while it is true,
	 * further refresh calls return at once.
	 */
	private volatile boolean loading=false;
	public View view;
	
	
	private void loadDownloadingList(){
		AppLog.log(tag, "getDownLoadingList");
		if(loading){
			AppLog.log(tag, "another loading");
			return ;
		}
		// Set before the worker starts, so a second call made at once sees it.
		loading=true;
		// Does nothing if the view is not built yet, since loadAnimView is only set in
		// initListView.
		showLoading();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// taskList is copied on the main thread in the handler.
					synchronized(taskList){
						if(taskList!=null){
							taskList.clear();
						}
					}
					// Only GAME_TYPE tasks are loaded here.
					List<DownloadTask> list=AppConfig.getDownloadManager().getAllTaskInfos(DownloadTask.TaskType.GAME_TYPE, true);
					
					List<SelectableTask> wrapped=SelectableTask.wrapTasks(list);
					synchronized(taskList){
						if(wrapped!=null){
							taskList.addAll(wrapped);
						}
						
						// Sorted under the lock, so the Handler never copies a half-built or
						// unsorted list.
						SelectableTask.sortByIdDesc(taskList);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					// Cleared before the message is posted, so a refresh during the short gap
					// before the Handler runs can start a second load.
					loading=false;
				}
				// Sent even after an exception, so the loading view is always hidden and the list
				// still shows whatever taskList holds.
				Message msg=handler.obtainMessage();
				msg.what=loadDoneWhat;
				handler.sendMessage(msg);
				
			}
		}).start();
	}
	
	private void loadInstalledApp(){
		AppLog.log(tag, "start getInstalledApp");
		try {
			PackageManager pm=activity.getPackageManager();
			int size=0;
			for(ApplicationInfo info:pm.getInstalledApplications(0)){
				if((info.flags&ApplicationInfo.FLAG_SYSTEM)>0){
					continue;
				}
				String packName=info.packageName;
				
				
				if(containsPackage(taskList, packName)||packName.equals(activity.getPackageName())){//已在列表中或与当前apk一致,跳过
					continue;
				}
				final String dir=info.publicSourceDir;
				File file=new File(dir);
				String name="";
				try {
					name=pm.getApplicationLabel(info).toString();
				} catch (Exception e) {
					e.printStackTrace();
				}
				DownloadTask task=new DownloadTask(null);
				task.taskType=DownloadTask.TaskType.USER_TYPE.getCode();
				task.gameName=name;
				task.packageName=packName;
				task.state=DownloadManager.STATUS_SUCCESSFUL;
				task.totalSize=String.valueOf(file.length());
				task.filePath=dir;
				
				Drawable icon = pm.getApplicationIcon(info);
				SelectableTask seTask=new SelectableTask(task);
				seTask.icon=icon;
				taskList.add(seTask);
				size++;
				AppLog.log(tag, "install name="+name+" ,pack="+packName);
				AppLog.log(tag, "install size="+size);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void loadUploadTask(){
		AppLog.log(tag, "getUploadTask");
		try {
			List<DownloadTask> list=AppConfig.getDownloadManager().getAllTaskInfos(DownloadTask.TaskType.UPLOAD_TYPE, true);
			if(list!=null&&list.size()>0){
				PackageManager pm=activity.getPackageManager();
				for(int i=0; i<list.size(); i++){
					DownloadTask dt=list.get(i);
					SelectableTask st=new SelectableTask(dt);
					if(dt!=null&&dt.isApk()&&DownloadTask.isCompletedState(dt.state)){//已完成的上传任务, apk文件, 获取图标
						if(AppUtils.isAppInstalled(activity, dt.packageName)){
							st.icon=UploadFileListFragment.getPackageIcon(pm, dt.packageName);
						}else{
							st.icon=UploadFileListFragment.getApkIcon(pm, dt.filePath);
						}
					}
					taskList.add(st);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	private void initHandler(){
		handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				try {
					// Drops the result if the host activity is already gone, so no views are
					// touched after it is destroyed.
					if(AppUtils.isActivityDestroyed(activity)){
						return ;
					}
					hideLoading();
					switch(msg.what){
					case loadDoneWhat:
					{
						try {
							if(displayList!=null){
								displayList.clear();
								synchronized(taskList){
									// Copied under the same lock the worker uses, so the main
									// thread reads a whole snapshot and not a list being cleared
									// or filled.
									displayList.addAll(taskList);
								}
							}
							if(adapter!=null){
								adapter.notifyDataSetChanged();
							}
							// An empty result, for example no game tasks at all, swaps in the
							// empty-data view.
							if(displayList.size()<=0){
								loadAnimView.showDataEmpty();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					}
					default:
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		
	}
	
	private void onItemClick(int pos){
		try {
			// pos is the adapter row, so it indexes displayList, not taskList.
			DownloadTask task=displayList.get(pos).task;
			if(task!=null){
				AppListAdapter.handleDownloadClick(activity, task);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void onItemLongClick(final int pos){
		final DownloadTask task=displayList.get(pos).task;
		if(task!=null){
			DialogUtils.showConfirmDialog(activity, "删除应用["+task.gameName+"]?", new DialogUtils.ConfirmCancelListener(){

				@Override
				public void onCancel(View view, AlertDialog alertDialog) {
					if(alertDialog!=null){
						alertDialog.dismiss();
					}
				}

				@Override
				public void onConfirm(View view, AlertDialog alertDialog) {
					if(alertDialog!=null){
						alertDialog.dismiss();
					}
					// Installed apps added as USER_TYPE are removed with a silent uninstall; any
					// other task goes through GameFragment.uninstallGame.
					if(task.taskType==DownloadTask.TaskType.USER_TYPE.getCode()){//静默卸载
						boolean ret=AppManager.getInstance().uninstallSilentAsync(activity.getApplicationContext(), task.packageName);
						// A false result is not reported to the user; only success is logged.
						if(ret){
							AppLog.log(tag, "静默卸载成功: "+"gamename="+task.gameName);
						}
					}else{
						GameFragment.uninstallGame(activity.getApplicationContext(), task);
					}
					// Runs whichever branch was taken and without waiting for the uninstall to
					// finish, so the reloaded list may still show the app.
					refresh();
				}
				
				
				
			});
		}
	}
	
	private void initListView(){
		try {
			listView = view.findViewById(R.id.listView);
			loadAnimView=view.findViewById(R.id.common_loadview);
			loadAnimView.inflateView();
			// The adapter keeps the displayList reference; the Handler later refills that same
			// list and calls notifyDataSetChanged.
			adapter=new DownloadAdapter(activity, displayList, listView);
			adapter.setRowClickListener(new ItemClickListener(){

				@Override
				public void onItemClick(View v, int pos) {
					DownLoadFragment.this.onItemClick(pos);
				}
			});
			// The adapter's delete callback is routed to the long-click confirm flow.
			adapter.setDeleteListener(new OnItemLongClickListener(){
				@Override
				public void onItemLongClick(View convertView, int pos) {
					DownLoadFragment.this.onItemLongClick(pos);
				}
			});
			
			listView.setAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Static so other screens can queue installs; TAG is used only for the log line.
	 */
	public static void addToInstallQueue(String TAG, Context context, DownloadTask task){
		try {
			int installNum=InstallGameStore.getInstallGameNum(context, 0);
			// The cap counts current installs. If MAX_INSTALL_NUM were 3 and 3 were counted, the
			// toast shows and nothing is queued; with 2 counted, the task is queued.
			if(installNum>=AppManager.MAX_INSTALL_NUM){
				AppLog.log(TAG, "应用安装个数超过限制:"+"installNum="+installNum+" , max_install_num="+AppManager.MAX_INSTALL_NUM);
				Toast.makeText(context, "最多只能安装"+AppManager.MAX_INSTALL_NUM+"个应用", Toast.LENGTH_SHORT).show();
				return ;
			}
			Toast.makeText(context, "已加入安装队列", Toast.LENGTH_SHORT).show();
			// Clears the installed mark first, so the update that follows treats the task as not
			// yet installed.
			task.setInstalled(false);
			if(DownloadManager2.isUploadTask(task)){
				task.autoInstallRequested=true;
			}
			// The status update is scheduled before the install is started.
			task.scheduleUpdateNow();
			task.startSilentInstall(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Linear scan by package name. A match anywhere returns true; a null list, an empty list or
	 * any exception returns false.
	 */
	private boolean containsPackage(List<SelectableTask> list, String packName){
		try {
			if(list!=null&&list.size()>0){
				for(int i=0; i<list.size(); i++){
					if(packName.equals(list.get(i).task.packageName)){
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
	/** 删除当前任务 */
	public static void deleteTask(DownloadTask task) {
		// One try covers all four steps, so if a step throws, the steps after it are skipped and
		// the error is only printed.
		try {
			/** 删除正在处理下载的任务 */
			AppConfig.getDownloadManager().cancelTasks(task.downloadId);
			/** 停止任务的更新 */
			task.stopUpdate();
			/** 删除任务对应的文件,不管是下载中的还是已下完的 */
			DownloadTask.deleteFile(task.filePath);
			/** 从数据库删除记录 */
			AppConfig.getDownloadManager().removeDownloadHistory(task.downloadId);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * True for upload tasks and for installed apps listed as USER_TYPE; other types give false.
	 */
	public static boolean isRemovable(DownloadTask task){
		return DownloadManager2.isUploadTask(task)||task.taskType==DownloadTask.TaskType.USER_TYPE.getCode();
	}
	
	private void showLoading(){
		if(loadAnimView!=null){
			loadAnimView.showLoading();
		}
	}
	
	private void hideLoading(){
		if(loadAnimView!=null){
			loadAnimView.hideLoading();
		}
	}
	
	@Override
	public void updateAllDownloadState(boolean updateFromMainThread) {
		AppLog.log(tag, "updateAllDownloadState isFromMain="+updateFromMainThread);
		// Any change to download state reloads the whole list.
		refresh();
	}

	@Override
	public void onDownloadComplete(long reqId) {
		// Only logs; the list is not reloaded here.
		AppLog.log(tag, "有文件下载完成, downid="+reqId);
	}

	@Override
	public void onDownloadProgress(long reqId) {
		try {
			AppLog.log(tag, "DownLoadFragment updateDownload");
			if(adapter!=null){
				// Redraws only the row for this download id, not the whole list.
				adapter.updateItemView(reqId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * fragment与activity产生关联时 回调这个方法
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		// The Handler is created here, so the worker's result reaches the main thread from the
		// first load onward.
		initHandler();
	}
	
	/**
	 * fragment创建视图
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view=inflater.inflate(R.layout.fragment_download_layout, container,false);
		// Must run before any load posts its result, because the Handler uses loadAnimView and the
		// adapter.
		initListView();
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(adapter!=null){
			// Lets the adapter free what it holds once the views are gone; the fragment's own
			// lists stay as they are.
			adapter.release();
		}
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		AppLog.log(tag, "onHiddenChanged hidden="+hidden);
		// Reloads each time the fragment is shown again; becoming hidden does nothing.
		if(!hidden){
			refresh();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
	}
	

	@Override
	public void onResume() {
		super.onResume();
		AppLog.log(tag, "DownloadFragment onResume");
		// Every resume starts a fresh load, unless one is already running.
		loadDownloadingList();
	}
	
	/**
	 * Public entry other code uses to reload the list; it carries the same single-load guard.
	 */
	public void refresh(){
		loadDownloadingList();
	}

}
