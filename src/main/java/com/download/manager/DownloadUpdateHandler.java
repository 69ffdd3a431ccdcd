/*
 * Runs a Runnable carried in a Message's obj on this handler's looper thread and logs it; a
 * message whose obj is null or not a Runnable has no effect.
 */
package com.download.manager;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvevik.autorunmarket.config.AppLog;

public class DownloadUpdateHandler extends Handler {
	private final String tag = "DownloadUpdateHandler";

	public DownloadUpdateHandler(Looper looper) {
		super(looper);
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		if (msg.obj != null && msg.obj instanceof Runnable) {
			AppLog.log(tag, "do update");
			((Runnable) msg.obj).run();
		}
	}
}
