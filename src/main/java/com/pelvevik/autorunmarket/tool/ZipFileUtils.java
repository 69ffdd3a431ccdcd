/*
 * Copies, deletes, lists, extracts and builds zip archives on the device file system through
 * static helpers that share one cancellation flag. Copy and delete recurse over directory trees
 * and call the single-file versions at the leaves. Extraction opens the archive with ZipFile,
 * keeps only entries whose canonical path lies under the chosen base directory, and streams each
 * one to disk. Archiving passes each given file or folder through addToZip into one
 * ZipOutputStream, reports percentages to a ProgressListener, and stops early once
 * setCancelled(true) is called from another thread. Most failures are printed or logged and become
 * an early return, a null result or a skipped file rather than an exception.
 */
package com.pelvevik.autorunmarket.tool;

import android.os.Environment;
import android.text.TextUtils;

import com.pelvevik.autorunmarket.config.AppLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipFileUtils {

    private static final String TAG = "ZipFileUtils";
    /**
     * One mebibyte (1024*1024 bytes). Each extraction or archiving pass allocates a fresh buffer
     * of this size, while copyFile uses its own 1 KiB buffer.
     */
    private static final int BUFFER_SIZE = 1024*1024;
    /**
     * Shared by every call in the process. It is volatile so that a value set on one thread is
     * seen by the loops in zipFiles and addToZip running on another. Only setCancelled changes it,
     * so a caller must set it back to false before starting the next archive.
     */
    private static volatile boolean cancelled;

    public ZipFileUtils() {
    }

    /**
     * Copies one file byte for byte to saveDir/saveName, creating saveDir and its parents first,
     * and overwrites any existing target. A missing source or an empty saveDir only logs and
     * returns, and any I/O error is printed, so the caller gets no success or failure result.
     */
    public static void copyFile(String src, String saveDir, String saveName) {
        AppLog.log(TAG, "start copy: src=" + src + " , save dir=" + saveDir + " , save name=" + saveName);
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            AppLog.log(TAG, "copy:" + src);
            File sourceFile = new File(src);
            if (!sourceFile.exists()) {
                AppLog.log(TAG,sourceFile.getAbsolutePath() + " is not fond!");
                return;
            }

            if (TextUtils.isEmpty(saveDir)) {
                AppLog.log(TAG, saveDir + " is empty!");
                return;
            }
            File file = new File(saveDir);
            if (!file.exists()) {
                file.mkdirs();
            }
            // If the read or write throws, the finally block closes both streams.
            inputStream = new FileInputStream(src);
            outputStream = new FileOutputStream(new File(file, saveName));
            // Each read returns up to 1024 bytes, and only the len bytes actually read are
            // written, so the last partial chunk is copied exactly.
            byte[] data = new byte[1024];
            int len;
            while ((len = inputStream.read(data)) != -1) {
                outputStream.write(data, 0, len);
            }
            inputStream.close();
            outputStream.flush();
            outputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }

                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mirrors a file or directory tree under destPath. A file keeps its name inside destPath,
     * while a directory is recreated as destPath/name and each child is copied into it
     * recursively. For example, source /a/b holding c.txt with destPath /x yields /x/b/c.txt. A
     * path that is neither a file nor a directory, such as a missing one, is ignored.
     */
    public static void copyFileOrDir(File sourceFile, String destPath) {
        try {
            if (sourceFile.isFile()) {
                AppLog.log(TAG + "/copyFileOrDir", "copyFile:" + sourceFile.getAbsolutePath());
                copyFile(sourceFile.getAbsolutePath(), destPath, sourceFile.getName());
            }else if (sourceFile.isDirectory()) {
                File destFile = new File(destPath + "/" + sourceFile.getName());
                if(!destFile.exists()){
                    AppLog.log(TAG + "/copyFileOrDir", "makeDir:" + destPath + "/" + sourceFile.getName());
                    destFile.mkdirs();
                }
                File[] fileArray = sourceFile.listFiles();
                // listFiles() gives null when the directory cannot be read, and then only the
                // empty copy of the directory is made.
                if(fileArray != null && fileArray.length > 0){
                    for (File file:fileArray) {
                        copyFileOrDir(file,destFile.getAbsolutePath());
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void  deleteFile(File file) {
        if (file == null || !file.exists()) {
            AppLog.log(TAG, "file is not exists");
        } else {
            file.delete();
        }
    }

    /**
     * Deletes depth first, removing children before their directory, because File.delete()
     * succeeds only on an empty directory. The results of delete() are ignored, so a child that
     * cannot be removed leaves its parent in place without any report.
     */
    public static void  deleteFileOrDir(File file) {
        if (file == null || !file.exists()) {
            AppLog.log(TAG, "file is not exists");
        } else {
            if (file.isDirectory()) {
                File[] childFileList = file.listFiles();
                // listFiles() returns null for an unreadable directory; such a directory is only
                // tried itself.
                for (int i = 0; childFileList != null && i < childFileList.length; i++) {
                    deleteFileOrDir(childFileList[i]);
                }
                file.delete();
            } else {
                deleteFile(file);
            }

        }
    }

    /**
     * The returned enumeration reads from the ZipFile opened here, which stays open while it is
     * used; callers get only the entries, not the archive handle.
     */
    public static Enumeration<?> getZipEntries(File zipFilePath) {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zipFilePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If the ZipFile cannot be opened, the exception is only printed and null is returned.
        return zipFile == null ? null : zipFile.entries();
    }

    /**
     * Collects entry names in archive order. A null result means the archive could not be opened
     * or read, while an archive with no entries gives an empty list.
     */
    public static ArrayList<String> getZipEntryNames(File zipFilePath) {
        ArrayList<String> nameList = new ArrayList<>();
        try {
            Enumeration<?> enumeration = getZipEntries(zipFilePath);
            if (enumeration == null) {
                return null;
            }
            while (enumeration.hasMoreElements()) {
                // ZipFile.entries() yields ZipEntry objects, so this cast holds for every element
                // of the wildcard enumeration.
                ZipEntry entry = (ZipEntry) enumeration.nextElement();
                nameList.add(getEntryName(entry));
            }
            return nameList;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    // ZipFile and ZipOutputStream read and write names and comments as UTF-8, so they are
    // returned as read.
    public static String getEntryComment(ZipEntry zipEntry) {
        return zipEntry.getComment();
    }

    public static String getEntryName(ZipEntry zipEntry) {
        return zipEntry.getName();
    }

    public static boolean isCancelled() {
        return cancelled;
    }

    /**
     * Setting true makes zipFiles stop before the next top-level file, and makes addToZip stop
     * between children and between buffer reads. It has no effect on copying or extraction.
     */
    public static void setCancelled(boolean cancelled) {
        ZipFileUtils.cancelled = cancelled;
    }

    // Returns the path of the last extracted .apk entry ("" if none), or null on failure.
    public static String unZipApk(File zipFilePath, String targetDir) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        ZipFile zipFile = null;
        try {
            File targetFile = new File(targetDir);
            if (!targetFile.exists()) {
                targetFile.mkdirs();
            }
            zipFile = new ZipFile(zipFilePath);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            // An .apk entry that is skipped as already present still sets this path, because the
            // assignment comes before the size check below.
            String apkFilePath = "";
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String zipEntryName = entry.getName();
                String outFilePath;
                String baseDir;
                // Names without a '/' go directly under targetDir, while names inside folders are
                // resolved from the external storage root. So 'app.apk' lands in targetDir, but
                // 'data/x.bin' lands at data/x.bin under external storage.
                if (zipEntryName.contains("/")) {
                    baseDir = Environment.getExternalStorageDirectory() + File.separator;
                } else {
                    baseDir = targetDir + File.separator;
                }
                outFilePath = baseDir + zipEntryName;
                // Rejects names such as '../x' whose canonical path climbs out of baseDir. Such
                // entries are logged and skipped, and the rest of the archive is still extracted.
                if (!isInsideDir(baseDir, new File(outFilePath))) {
                    AppLog.log(TAG, "Skip entry outside " + baseDir + ": " + zipEntryName);
                    continue;
                }
                if (outFilePath.endsWith(".apk")) {
                    apkFilePath = outFilePath;
                }
                File zipEntryFile = new File(outFilePath);
                if (zipEntryFile.exists()) {
                    // A file whose length equals the entry's uncompressed size is treated as
                    // already extracted and kept; any other length gets it deleted and written
                    // again. An entry whose size is unknown reports -1, which never matches a file
                    // length, so that entry is always rewritten.
                    if (entry.getSize() == zipEntryFile.length()) {
                        AppLog.log(TAG, "File " + outFilePath + " exists");
                        continue;
                    } else {
                        zipEntryFile.delete();
                    }
                }
                AppLog.log(TAG, "unZip File=" + zipEntryName);
                File destFile = new File(outFilePath);
                if (!destFile.exists()) {
                    // Directory entries end in '/', so they are only created, and no data stream
                    // is opened for them.
                    if (outFilePath.endsWith("/")) {
                        destFile.mkdirs();
                        continue;
                    } else {
                        File parentFile = destFile.getParentFile();
                        if (parentFile != null && !parentFile.exists()) {
                            parentFile.mkdirs();
                        }
                        destFile.createNewFile();
                    }
                }
                // FileOutputStream truncates destFile. The streams are closed at the end of each
                // entry, so only the current entry's pair can still be open when the finally block
                // runs.
                inputStream = zipFile.getInputStream(entry);
                outputStream = new FileOutputStream(destFile);
                int n;
                byte[] buffer = new byte[BUFFER_SIZE];
                while ((n = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, n);
                }
                outputStream.close();
                inputStream.close();
            }
            zipFile.close();
            return apkFilePath;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }

                if (inputStream != null) {
                    inputStream.close();
                }

                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return null;

    }

    /**
     * Extracts every entry whose full name contains nameContains as a plain substring into
     * destDir, keeping the entry's folder path. It returns the written files in archive order, or
     * null if opening or writing failed, in which case files written before the failure are left
     * on disk.
     */
    public static ArrayList<File> extractMatchingEntries(File zipFilePath, String destDir, String nameContains) {
        ArrayList<File> fileList = new ArrayList<>();
        File file = new File(destDir);
        if (!file.exists()) {
            file.mkdirs();
        }

        ZipFile zipFile = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            zipFile = new ZipFile(zipFilePath);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();
                String zipEntryName = zipEntry.getName();
                if (zipEntryName.contains(nameContains)) {
                    String filePath = destDir + File.separator + zipEntry.getName();
                    File outFile = new File(filePath);
                    // Applies the same containment test as unZipApk, here with destDir as the
                    // base.
                    if (!isInsideDir(destDir + File.separator, outFile)) {
                        AppLog.log(TAG, "Skip entry outside " + destDir + ": " + zipEntryName);
                        continue;
                    }
                    inputStream = zipFile.getInputStream(zipEntry);
                    if (!outFile.exists()) {
                        File dirFile = outFile.getParentFile();
                        if (!dirFile.exists()) {
                            dirFile.mkdirs();
                        }
                        outFile.createNewFile();
                    }
                    // Existing files are overwritten here; createNewFile above only matters for
                    // files that did not exist.
                    outputStream = new FileOutputStream(outFile);
                    int n;
                    byte[] buffer = new byte[BUFFER_SIZE];
                    while ((n = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, n);
                    }
                    inputStream.close();
                    outputStream.close();
                    fileList.add(outFile);
                }
            }
            return fileList;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }

                if (inputStream != null) {
                    inputStream.close();
                }

                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Compares canonical paths, which resolve '..' segments and symbolic links. The separator is
     * appended before the prefix test so that a sibling such as /data/outer is not taken as inside
     * /data/out. The directory itself also counts as inside.
     */
    private static boolean isInsideDir(String dirPath, File file) throws IOException {
        String base = new File(dirPath).getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    /**
     * Writes a file as a single entry, or recurses into a directory. A directory adds no entry of
     * its own, so an empty folder leaves nothing in the archive. baseDir is the parent's entry
     * path: at top level '' gives 'photos', and inside it the platform separator joins the parts
     * to give 'photos/a.jpg'.
     */
    private static void addToZip(File file, ZipOutputStream zipOutputStream, String baseDir, ProgressListener progressListener) {
        BufferedInputStream bufferedInputStream = null;
        try {
            String entryName = baseDir + (baseDir.trim().length() == 0 ? "" : File.separator) + file.getName();
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                int fileLength = files.length;
                // The divisor counts the directory itself plus each child. With 3 children it is
                // 4, giving 25 before the loop and then 50, 75 and 100 after each child. Nested
                // directories send their own 0-100 series to the same listener, so reported values
                // can fall back.
                float progress = fileLength + 1;
                progressListener.onProgress((int) (1.0F / progress * 100.0F));
                for (int i = 0; i < fileLength && !cancelled; ++i) {
                    addToZip(files[i], zipOutputStream, entryName, progressListener);
                    progressListener.onProgress((int) ((float) (i + 2) / progress * 100.0F));
                }
            } else {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read = 0;
                bufferedInputStream = new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE);
                zipOutputStream.putNextEntry(new ZipEntry(entryName));
                // If cancelled during this loop, the entry is closed with only the bytes written
                // so far.
                while ((read = bufferedInputStream.read(buffer)) != -1 && !cancelled) {
                    zipOutputStream.write(buffer, 0, read);
                }
                bufferedInputStream.close();
                zipOutputStream.flush();
                zipOutputStream.closeEntry();
            }
        } catch (Exception e) {
            // errors on a single file are ignored
        } finally {
            try {
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds each collection element at the archive root in iteration order. The cancel flag is
     * checked before each element and again inside addToZip. After a cancel, the loop breaks and
     * close() still finishes the archive with the entries written so far.
     */
    public static void zipFiles(Collection<File> files, File zipFile, ProgressListener progressListener) {
        try {
            ZipOutputStream output = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), BUFFER_SIZE));
            Iterator<File> iterator = files.iterator();
            while (iterator.hasNext()) {
                if (cancelled) {
                    break;
                }
                addToZip(iterator.next(), output, "", progressListener);
            }
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Unlike zipFiles, this loop does not check the cancel flag between elements, although
     * addToZip still honours it inside each one.
     */
    public static void zipFilesWithComment(Collection<File> files, File zipFile, String comment, ProgressListener progressListener) {
        try {
            ZipOutputStream output = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), BUFFER_SIZE));
            Iterator<File> iterator = files.iterator();

            while (iterator.hasNext()) {
                addToZip(iterator.next(), output, "", progressListener);
            }

            // The archive comment is written into the end record when close() finishes the stream,
            // so it must be set before close().
            output.setComment(comment);
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Receives whole percentages from addToZip on the thread doing the archiving. It is called
     * only for directories, so zipping plain files sends no updates.
     */
    public  interface ProgressListener {
        void onProgress(int progress);
    }
}
