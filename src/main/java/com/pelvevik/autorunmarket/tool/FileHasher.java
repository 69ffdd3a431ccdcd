package com.pelvevik.autorunmarket.tool;

public class FileHasher {

    /**
     * Whether a task's stored key (an icon url or a sha1) is the given one. Case is ignored, as in
     * the download table's icourl lookup.
     */
    public static boolean matches(String taskKey, String key) {
        // A null taskKey never matches; a null key gives false too.
        return taskKey != null && taskKey.equalsIgnoreCase(key);
    }
}
