/*
 * Stand-in for MyDownloadService of the download provider SDK com.huangyou.sdk.providers.downloads
 * (not served by any registry). DownloadManager2 starts it so the process keeps running while
 * downloads go on; the downloads themselves run on the worker threads of DownloadProvider.
 */
package com.huangyou.sdk.providers.downloads;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MyDownloadService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
