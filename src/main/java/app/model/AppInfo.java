package app.model;

import android.graphics.drawable.Drawable;

/**
 * An installed app or a picked file offered for upload. path is the file that is sent (an app's
 * APK), size its length; isFile is false for apps and APK archives.
 */
public class AppInfo {
    public boolean isFile;
    public boolean selected;
    public String name;
    public String packageName;
    public String version;
    public String path;
    public long size;
    public Drawable icon;

    /**
     * Tells whether other stands for the same app (by package) or the same file (by path), so a
     * selection survives a reload that builds new objects.
     */
    public boolean isSameAs(AppInfo other) {
        if (other == null || other.isFile != isFile) {
            return false;
        }
        if (isFile) {
            return path != null && path.equals(other.path);
        }
        return packageName != null && packageName.equals(other.packageName);
    }

    public interface OnItemSelectListener {
        void onItemSelected(AppInfo item);
    }
}
