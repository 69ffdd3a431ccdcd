package event;

import com.pelvevik.autorunmarket.config.AppLog;

/**
 * Posted on EventBus when an app is uninstalled or a download and its file are deleted;
 * BaseActivity applies it and then calls onDeleteUpdate.
 */
public class DeleteEvent {
    private static final String TAG = DeleteEvent.class.getSimpleName();
    public final String packageName;

    public DeleteEvent(String packageName) {
        this.packageName = packageName;
    }

    /**
     * This only logs the package name and changes nothing else.
     */
    public void apply() {
        AppLog.log(TAG, "delete packageName=" + packageName);
    }
}
