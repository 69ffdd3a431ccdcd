package com.pelvevik.autorunmarket.tool;

import android.content.Context;

import com.pelvevik.autorunmarket.config.AppLog;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Objects kept as serialized private files of the app, one file per key.
 */
public class SerializableCache {
    private static final String TAG = "SerializableCache";

    public static boolean saveObject(Context context, Serializable data, String key) {
        ObjectOutputStream out = null;
        try {
            // key is a file name in the app's private files directory, so it cannot hold a path
            // separator. An existing file is replaced.
            out = new ObjectOutputStream(context.openFileOutput(key, Context.MODE_PRIVATE));
            out.writeObject(data);
            out.flush();
            return true;
        } catch (Exception e) {
            AppLog.logError(TAG, e);
            return false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when nothing is stored under key or it cannot be read.
     */
    public static Object readObject(Context context, String key) {
        // A missing file returns null here, without being logged as an error.
        if (!context.getFileStreamPath(key).exists()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(context.openFileInput(key));
            // The caller casts the result. A class whose serialized form changed fails to read and
            // gives null.
            return in.readObject();
        } catch (Exception e) {
            AppLog.logError(TAG, e);
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean delete(Context context, String key) {
        // false when nothing was stored under key.
        return context.deleteFile(key);
    }
}
