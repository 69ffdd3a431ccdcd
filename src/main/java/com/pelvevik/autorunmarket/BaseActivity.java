/*
 * Base class for activities that react to install and delete events and keep
 * InstallManagerAndTaskService bound while in the foreground. onCreate registers with the default
 * EventBus and passes the activity to MyApplication; onDestroy undoes both. onResume binds and
 * onPause unbinds, so every bind has exactly one matching unbind. Events are applied on the main
 * thread and then handed to the empty onInstallUpdate and onDeleteUpdate hooks, which subclasses
 * override.
 */
package com.pelvevik.autorunmarket;

import android.support.annotation.Nullable;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;

import com.app.slient.install.InstallManagerAndTaskService;

import event.DeleteEvent;
import event.InstallEvent;
import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

public abstract class BaseActivity extends FragmentActivity {

    /**
     * This listener does nothing and is attached to the service on connect. Because the field is
     * public, a subclass can replace it before the connection arrives in order to hear state
     * changes.
     */
    public InstallManagerAndTaskService.StateListener serviceCallback = new InstallManagerAndTaskService.StateListener() {
        @Override
        public void onStateChanged() {
        }
    };
    private InstallManagerAndTaskService service;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The cast only holds when the service returns its LocalBinder within the same
            // process.
            InstallManagerAndTaskService.LocalBinder localBinder = (InstallManagerAndTaskService.LocalBinder) iBinder;
            service = localBinder.getService();
            if (service != null) {
                service.setStateListener(serviceCallback);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (service != null) {
                service.setStateListener(null);
            }
            service = null;
        }
    };

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onDeleteEvent(DeleteEvent event) {
        // apply runs first so that shared state is updated before the subclass hook refreshes its
        // views.
        if (event != null) {
            event.apply();
            onDeleteUpdate();
        }
    }

    public void onInstallUpdate() {

    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onInstallEvent(InstallEvent event) {
        if (event != null) {
            event.apply();
            onInstallUpdate();
        }
    }

    public void onDeleteUpdate() {

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().pushActivity(this);
        try {
            // The check is needed because EventBus throws if the same subscriber is registered
            // twice.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            MyApplication.getInstance().removeActivity(this);
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);//取消注册
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This unbind pairs with the bind in onResume. Unbinding a connection that is not bound
        // throws IllegalArgumentException.
        unbindService(serviceConnection);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent i = new Intent(this, InstallManagerAndTaskService.class);
        bindService(i, serviceConnection, BIND_AUTO_CREATE);
    }
}
