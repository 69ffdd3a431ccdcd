package com.pelvevik.autorunmarket.tool;

import java.io.File;

public class FileUtils {

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static void delete(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            // listFiles gives null on an I/O error. Children go first because a non-empty
            // directory cannot be deleted.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        // The result is ignored; a failed delete passes silently.
        file.delete();
    }
}
