package com.pelvevik.autorunmarket.tool;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.pelvevik.autorunmarket.MyApplication;
import com.pelvevik.autorunmarket.config.AppLog;

/**
 * Runtime permission request: permission(name).callback(cb).request(). It asks on the activity
 * in front (the top of MyApplication's activity stack) through a headless fragment that gets
 * the result.
 */
public class PermissionUtils {
    private static final String TAG = "PermissionUtils";
    private static final String STORAGE_GROUP = "android.permission-group.STORAGE";
    /**
     * Lets the fragment ignore answers to other requests.
     */
    private static final int REQUEST_CODE = 0x7e01;

    public interface PermissionCallback {
        void onGranted();

        void onDenied(boolean neverAskAgain);

        void onRationale();

        void onCancel();
    }

    private final String[] permissions;
    private PermissionCallback callback;

    private PermissionUtils(String[] permissions) {
        this.permissions = permissions;
    }

    /**
     * A permission name, or the storage group, which stands for reading and writing external
     * storage.
     */
    public static PermissionUtils permission(String permission) {
        if (STORAGE_GROUP.equals(permission)) {
            return new PermissionUtils(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE});
        }
        return new PermissionUtils(new String[]{permission});
    }

    public PermissionUtils callback(PermissionCallback callback) {
        this.callback = callback;
        return this;
    }

    public void request() {
        Activity activity = MyApplication.getInstance() == null ? null : MyApplication.getInstance().getTopActivity();
        Context context = activity != null ? activity : MyApplication.getAppContext();
        // Below API 23 permissions are granted at install. The SDK check must come first because
        // checkSelfPermission exists only from 23. callback must be set before request().
        if (Build.VERSION.SDK_INT < 23 || (context != null && isGranted(context))) {
            callback.onGranted();
            return;
        }
        // Without an activity no dialog can be shown, so this counts as a plain denial.
        if (activity == null) {
            AppLog.log(TAG, "no activity to ask on");
            callback.onDenied(false);
            return;
        }
        for (String permission : permissions) {
            // onRationale is only a notice, called at most once. The request still goes on.
            if (activity.shouldShowRequestPermissionRationale(permission)) {
                callback.onRationale();
                break;
            }
        }
        RequestFragment fragment = new RequestFragment();
        fragment.request = this;
        // A headless fragment receives the result. commitAllowingStateLoss keeps this from
        // throwing after the activity has saved its state.
        activity.getFragmentManager().beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
    }

    private boolean isGranted(Context context) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void onResult(Activity activity, int[] grantResults) {
        // An empty result means the request was interrupted rather than answered.
        if (grantResults.length == 0) {
            callback.onCancel();
            return;
        }
        boolean neverAskAgain = false;
        boolean granted = true;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                // Denied with no rationale to show after asking means the user chose not to be
                // asked again.
                if (activity != null && !activity.shouldShowRequestPermissionRationale(permissions[i])) {
                    neverAskAgain = true;
                }
            }
        }
        if (granted) {
            callback.onGranted();
        } else {
            callback.onDenied(neverAskAgain);
        }
    }

    /**
     * Asks once when created and removes itself when the answer comes.
     */
    public static class RequestFragment extends Fragment {
        PermissionUtils request;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // request is not saved with the state, so a restored fragment has none and only
            // removes itself.
            if (request == null) {
                // recreated by the system without its request
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            requestPermissions(request.permissions, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE || request == null) {
                return;
            }
            // Taken before the removal, while the fragment is still attached.
            Activity activity = getActivity();
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            request.onResult(activity, grantResults);
        }
    }
}
