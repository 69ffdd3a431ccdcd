package event;

import com.pelvevik.autorunmarket.config.AppLog;

/**
 * Posted on EventBus when an install has finished; BaseActivity applies it and then calls
 * onInstallUpdate.
 */
public class InstallEvent {
    private static final String TAG = InstallEvent.class.getSimpleName();
    public final String packageName;
    public final boolean success;

    public InstallEvent(String packageName, boolean success) {
        this.packageName = packageName;
        this.success = success;
    }

    /**
     * This only logs. When success is false, the install failed.
     */
    public void apply() {
        AppLog.log(TAG, "install packageName=" + packageName + " ,success=" + success);
    }
}
