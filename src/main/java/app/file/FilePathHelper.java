package app.file;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.pelvevik.autorunmarket.config.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns the Uri a file picker returns into a local file path.
 */
public class FilePathHelper {
    private static final String TAG = FilePathHelper.class.getSimpleName();

    /**
     * A file Uri gives its path; a content Uri gives the file its provider names, or else a copy of
     * its content in the cache directory. Null when nothing can be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        try {
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                return uri.getPath();
            }
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                String path = queryColumn(context, uri, "_data");
                if (!TextUtils.isEmpty(path) && new File(path).canRead()) {
                    return path;
                }
                return copyToCache(context, uri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String queryColumn(Context context, Uri uri, String column) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            AppLog.log(TAG, "query " + column + " fail: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private static String copyToCache(Context context, Uri uri) throws Exception {
        String name = queryColumn(context, uri, OpenableColumns.DISPLAY_NAME);
        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        if (TextUtils.isEmpty(name)) {
            name = String.valueOf(System.currentTimeMillis());
        }
        name = new File(name).getName();
        File dir = new File(context.getCacheDir(), "picked");
        dir.mkdirs();
        File target = new File(dir, name);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
        AppLog.log(TAG, "copied " + uri + " to " + target.getAbsolutePath());
        return target.getAbsolutePath();
    }
}
