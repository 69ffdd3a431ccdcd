package com.pelvevik.autorunmarket.tool;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.pelvevik.autorunmarket.bean.InstalledApp;
import com.pelvevik.autorunmarket.config.AppLog;

import java.io.File;

public class ActionHelper {
    private static final String TAG = "ActionHelper";

    public static boolean isPathValid(String path) {
        // Null, empty or missing paths are invalid. Existence is checked at call time.
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static void openFile(Activity activity, InstalledApp app) {
        openFile(activity, app.path);
    }

    /**
     * Opens the file with the app that handles its MIME type (an APK goes to the installer).
     */
    public static void openFile(Context context, String path) {
        if (!isPathValid(path)) {
            AppLog.log(TAG, "openFile no file " + path);
            return;
        }
        File file = new File(path);
        String name = file.getName();
        // With no dot, lastIndexOf gives -1 and the whole name is used as the extension.
        // Lower-cased because MimeTypeMap keys are lower case.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType == null) {
            // An unknown extension still gets an intent any viewer can claim.
            mimeType = "*/*";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), mimeType);
        // NEW_TASK is needed because context may be an application context rather than an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLog.log(TAG, "openFile no app for " + mimeType);
        }
    }
}
