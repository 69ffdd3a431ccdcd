/*
 * Describes one remote FTP entry, a file or a directory with optional children, and reconciles it
 * with the local disk and the finished-download record. verifyRecord walks an entry tree under a
 * local parent directory and works out each entry's synced flag. Along the way it deletes local
 * copies that have no record and drops records whose local copy is gone. compareTo sorts
 * directories before files and then by name, ignoring case, and isDownloaded checks for the
 * entry's name inside the sync directory.
 */
package com.pelvevik.autorunmarket.ftp;

import android.content.Context;

import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.autorunmarket.tool.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * FTP file extra attributes.
 */
public class FtpFileInfo implements Comparable<FtpFileInfo> {
	private static final String TAG = "FtpFileInfo";
    /**
     * If current file is a directory.
     */
    public boolean directory;
    /**
     * Name.
     */
    public String name;

    /**
     * Path full path
     */
    public String path;
    /**
     * File size.
     */
    public long size;

    /**
     *  download finish?
     */
    public boolean synced;

    /**
     * Read only by verifyRecord for directories; null or empty means there is nothing beneath to
     * check.
     */
    public List<FtpFileInfo> children;

    /**
     * Delete the file or directory from local file system.
     */
    protected static void deleteFile(String path) {
        AppLog.log(TAG, "delete path:" + path);
        FileUtils.delete(new File(path));
    }

    public static boolean fileExists(String path) {
        File file = new File(path);
        if (file.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Both paths are made canonical, which resolves ".." and links, and the base gets a trailing
     * separator so "/a/bc" is not taken as inside "/a/b". For example, parent "/s/sync" with name
     * "../x" gives "/s/x", so the result is false; an IOException also gives false.
     */
    private static boolean isInside(String parentPath, String childPath) {
        try {
            String base = new File(parentPath).getCanonicalPath();
            String target = new File(childPath).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns whether this entry counts as synced, where record holds remote paths (getPath) of
     * finished downloads and path is the local parent directory.
     */
    protected boolean verifyRecord(Context context, List<String> record, String path) {
        // A name that resolves outside path is rejected before any deletion or record change, so
        // nothing outside the parent is touched.
        if (!isInside(path, path + "/" + name)) {
            AppLog.log(TAG, "skip entry outside of " + path + ": " + name);
            return false;
        }
        boolean ret = true;
        // With no records nothing counts as finished, so the local copy is deleted and the result
        // is false.
        if (record != null && record.size() > 0) {
            if (directory) {
                if (record.contains(getPath())) {
					String localParentPath = path + "/" + name;
					// A recorded directory that is missing locally loses its record, and its
					// children are not visited.
					if (!fileExists(localParentPath)) {
						FtpDownloadRecordTool.removeFinished(context, getPath());
						return false;
					}
                    if (children != null && children.size() > 0) {
                        for (FtpFileInfo child : children) {
							// Each child is checked against the local directory, and one unsynced
							// child makes the whole directory unsynced; with two children, one
							// missing, ret becomes false.
							child.synced = child.verifyRecord(context, record, localParentPath);
                            if (!child.synced) {
                                ret = false;
                            }
                        }
                    }

                    if (!ret) {
                        // Dropping the directory's record means later checks treat it as
                        // unfinished.
                        FtpDownloadRecordTool.removeFinished(context, getPath());
                    }
                } else {
                    ret = false;
                    // An unrecorded directory is deleted whole without visiting its children.
                    deleteFile(path + "/" + name);
                }
            } else {
                if (!record.contains(getPath())) {
                    ret = false;
                    // An unrecorded file is deleted; a recorded file that is missing locally loses
                    // its record, and a recorded file that exists keeps ret true.
                    deleteFile(path + "/" + name);
                }else{
					String localPath = path + "/" + name;
					if (!fileExists(localPath)) {
						FtpDownloadRecordTool.removeFinished(context, getPath());
						return false;
					}
				}
            }
        } else {
            AppLog.log(TAG, "record is empty");
            ret = false;
            deleteFile(path + "/" + name);
        }
        return ret;
    }

    @Override
    public int compareTo(FtpFileInfo other) {
        // Directory items are placed in front of files.
        if (directory && !other.directory) {
            return -1;
        } else if (!directory && other.directory) {
            return 1;
        }

        // Entries of the same kind sort by name ignoring case, so "A" comes before "b".
        return name.compareToIgnoreCase(other.name);
    }

    public String getPath() {
		return path;
    }
	
	public boolean isDownloaded() {
		// The name is appended directly to FtpDownloadFragment.getSyncDirectory(), with no
		// separator added here.
		return fileExists(FtpDownloadFragment.getSyncDirectory() + name);
	}
}
