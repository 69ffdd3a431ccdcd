package handler;

/**
 * Download events a host activity passes on to its page fragments.
 */
public interface MessageCallback {
    /**
     * Refresh the state of every row, e.g. when the page comes into view.
     */
    void updateAllDownloadState(boolean fromMain);

    /**
     * downloadId names the download that finished.
     */
    void onDownloadComplete(long downloadId);

    void onDownloadProgress(long downloadId);
}
