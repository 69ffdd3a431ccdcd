package com.app.slient.install;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.FileObserver;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//======================================================================
// MediaScanner
//======================================================================
public class MediaScanner {

    private static final String TAG = "MediaScanner";

    public interface ScanCallback {
        void onScanComplete();
    }

    enum MediaType {OTHER_TYPE, VIDEO_TYPE, MUSIC_TYPE, IMAGE_TYPE};

    static class MediaInfo {
        String path;
        String mimeType;
        String title;
        int duration;
        int id;
        String thumbnailPath;
    }

    class MediaFileInfo {
        public MediaType type;
        public String mimeType;
        public String path;
    };

    private Handler handler = null;
    private ScanCallback callback = null;
    private Context context = null;

    private List<FileObserver> observers = new ArrayList<FileObserver>();

    /**
     * Scanning starts at once on a new thread, so callbacks posted through the handler run on the
     * thread that built this object, which must therefore have a Looper.
     */
    public MediaScanner(Context c) {
        handler = new Handler();
        context = c;

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                scanDefaultDirs();
            }
        });
        th.start();
    }

    private void addImage(String fullPath, String mimeType) {
        try {
            File file = new File(fullPath);
            String fileName = file.getName();

            // A file that cannot be decoded yields a null bitmap; the width lookup then throws and
            // the catch below only logs, so no row is inserted.
            Bitmap bitmap = BitmapFactory.decodeFile(fullPath);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, fullPath);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.TITLE, fileName);
            values.put(MediaStore.MediaColumns.SIZE, "" + file.length());
            values.put(MediaStore.MediaColumns.WIDTH, "" + bitmap.getWidth());
            values.put(MediaStore.MediaColumns.HEIGHT, "" + bitmap.getHeight());

            this.context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Log.i(TAG, "addImage:" + fullPath);
        } catch (Exception ex) {
            try {
                Log.i(TAG, "addImage err:" + fullPath + ";" + ex.toString());
            } catch (Exception ignored) {
            }
        }
    }

    private void addVideo(String fullPath, String mimeType) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(fullPath);

            String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

            try {
                File file = new File(fullPath);
                String fileName = file.getName();

                ContentValues values = new ContentValues();
                Log.i(TAG, "addVideo[" + fullPath + ";" + duration + ";" + width + ";" + height + ";" + file.length() + ";" + fileName + "]");

                values.put(MediaStore.MediaColumns.DATA, fullPath);
                values.put(MediaStore.MediaColumns.DURATION, duration);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                values.put(MediaStore.MediaColumns.TITLE, fileName);
                values.put(MediaStore.MediaColumns.SIZE, "" + file.length());
                values.put(MediaStore.MediaColumns.RESOLUTION , width + "x" + height);
                this.context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

                {
                    // The new row's id is taken as the largest id in the video table; if another
                    // insert lands between the two calls, the thumbnail is tied to the wrong
                    // video.
                    String[] projection = { "max(_id)" };
                    Cursor cursor = this.context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
                    if (cursor.moveToFirst()) {
                        int videoId = cursor.getInt(0);
                        cursor.close();

                        Log.i(TAG, "videoId=>" + videoId);

                        Bitmap bitmap = mmr.getFrameAtTime();
                        // Thumbnail names use the current millisecond, so two videos handled
                        // within the same millisecond would write to the same file.
                        String thumbPath = "/sdcard/DCIM/.thumbnails/" + System.currentTimeMillis() + ".jpg";

                        // A failure here, or a null frame from getFrameAtTime, skips the
                        // thumbnail, but the video row inserted above stays.
                        FileOutputStream out = new FileOutputStream(thumbPath);
                        try {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                        } finally {
                            out.close();
                        }

                        try {
                            Log.i(TAG, "addThumb:" + bitmap.getWidth() + "x" + bitmap.getHeight());

                            ContentValues valuesImage = new ContentValues();
                            valuesImage.put(MediaStore.MediaColumns.DATA, new File(thumbPath).getCanonicalPath());
                            valuesImage.put(MediaStore.Video.Thumbnails.VIDEO_ID, ""+videoId);
                            valuesImage.put(MediaStore.MediaColumns.WIDTH, ""+bitmap.getWidth());
                            valuesImage.put(MediaStore.MediaColumns.HEIGHT, ""+bitmap.getHeight());
                            this.context.getContentResolver().insert(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, valuesImage);
                        } catch (Exception ex) {
                            Log.i(TAG, "addThumb Err:" + ex.toString());
                        }

                        // Recycling only after the thumbnail insert keeps the bitmap's width and
                        // height readable while building that row.
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                }

                Log.i(TAG, "addVideo:" + fullPath);
            } catch (Exception ex) {
                try {
                    Log.i(TAG, "addVideo err:" + fullPath + ";" + ex.toString());
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ex) {
            Log.i(TAG, "addVideo err:" + fullPath + ";" + ex.toString());
            return;
        } finally {
            try {
                mmr.release();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Types other than video, image and music are ignored, so no delete is issued for unknown
     * extensions.
     */
    private void deleteMediaById(int id, MediaType type) {
        try {
            Uri uriTmp = null;
            if (type == MediaType.VIDEO_TYPE) {
                uriTmp = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if (type == MediaType.IMAGE_TYPE) {
                uriTmp = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if (type == MediaType.MUSIC_TYPE) {
                uriTmp = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                return;
            }

            this.context.getContentResolver().delete(uriTmp, MediaStore.MediaColumns._ID + "=?", new String[] { "" + id });
        } catch (Exception ex) {
            Log.i(TAG, "dleteVideo err:" + ex.toString());
        }
    }

    private void deleteMediaByPath(String fullPath, MediaType type) {
        Log.i(TAG, "deleteMedia:" + fullPath);

        try {
            Uri uriTmp = null;
            if (type == MediaType.VIDEO_TYPE) {
                uriTmp = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if (type == MediaType.IMAGE_TYPE) {
                uriTmp = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if (type == MediaType.MUSIC_TYPE) {
                uriTmp = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                return;
            }

            this.context.getContentResolver().delete(uriTmp, MediaStore.MediaColumns.DATA + "=?", new String[] { fullPath });
        } catch (Exception ex) {
            Log.i(TAG, "dleteVideo err:" + ex.toString());
        }
    }

    /**
     * The file map built here is filled but never read; only the stale-row pass and the add pass
     * below affect the media store.
     */
    private void scanDirectory(String path, final ScanCallback callback) {
        Map<String, Integer> files = new HashMap<String, Integer>();

        try {
            File f = new File(path);
            File[] filesTmp = f.listFiles();

            // listFiles returns null for a missing or unreadable directory; the loop then throws
            // and the catch skips the step.
            for (File fileTmp : filesTmp) {
                Log.i(TAG, "doScanner:" + fileTmp.getCanonicalPath());
                files.put(fileTmp.getCanonicalPath(), 1);
            }
        } catch (Exception ex) {
        }

        {
            // Every video row in the whole store is checked, not just those under this path, and
            // rows whose file is gone are deleted; this repeats once per scanned directory.
            ArrayList<MediaInfo> videos = this.queryVideos(this.context);

            if (videos != null && videos.size() > 0) {
                for (MediaInfo info : videos) {
                    try {
                        File fileTmp = new File(info.path);
                        String fullPath = fileTmp.getCanonicalPath();

                        fileTmp = new File(info.path);
                        if (!fileTmp.exists()) {
                            // The type comes from the stored path's extension.
                            MediaFileInfo fileInfo = getFileInfo(info.path);
                            Log.i(TAG, "delete=>" + fullPath + ";" + info.id);
                            deleteMediaById(info.id, fileInfo.type);
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        }

        try {
            File f = new File(path);
            File[] filesTmp = f.listFiles();

            // A file that already has a row in the store is not added again.
            for (File fileTmp : filesTmp) {
                if (!hasMediaRow(fileTmp.getCanonicalPath())) {
                    processFile(fileTmp.getCanonicalPath(), true);
                }
            }

        } catch (Exception ex) {
        }

        this.handler.post(new Runnable() {

            @Override
            public void run() {
                callback.onScanComplete();
            }

        });
    }

    /**
     * Whether the store already holds a row for this path, in the video table for a video and in
     * the image table otherwise.
     */
    private boolean hasMediaRow(String fullPath) {
        Uri uriTmp = getFileInfo(fullPath).type == MediaType.VIDEO_TYPE ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = null;
        try {
            cursor = this.context.getContentResolver().query(uriTmp, new String[] { MediaStore.MediaColumns._ID },
                    MediaStore.MediaColumns.DATA + "=?", new String[] { fullPath }, null);
            return cursor != null && cursor.moveToFirst();
        } catch (Exception ex) {
            Log.i(TAG, "hasMediaRow err:" + fullPath + ";" + ex.toString());
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Adding waits 200 ms per file first, so a directory of 50 files takes at least 10 seconds;
     * music files are matched but never inserted.
     */
    private void processFile(String file, boolean add) {
        MediaFileInfo fileInfo = getFileInfo(file);

        if (add) {
            try {
                Thread.sleep(200);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (fileInfo.type == MediaType.VIDEO_TYPE) {
                this.addVideo(file, fileInfo.mimeType);
            } else if (fileInfo.type == MediaType.IMAGE_TYPE) {
                this.addImage(file, fileInfo.mimeType);
            } else if (fileInfo.type == MediaType.MUSIC_TYPE) {
            }
        } else {
            deleteMediaByPath(file, fileInfo.type);
        }
    }

    private MediaFileInfo getFileInfo(String file) {
        MediaFileInfo fileInfo = new MediaFileInfo();
        fileInfo.mimeType = "";
        fileInfo.type = MediaType.OTHER_TYPE;
        fileInfo.path = file;

        // Takes everything from the last dot on, so "a.b/clip" gives ".b/clip" and falls to
        // OTHER_TYPE; a name with no dot has no extension and stays OTHER_TYPE.
        String ext = file.lastIndexOf(".") < 0 ? "" : file.substring(file.lastIndexOf("."));

        if (ext.equalsIgnoreCase(".mp4")) {
            fileInfo.mimeType = "video/mp4";
            fileInfo.type = MediaType.VIDEO_TYPE;
        } else if (ext.equalsIgnoreCase(".mpeg")) {
            fileInfo.mimeType = "video/mpeg";
            fileInfo.type = MediaType.VIDEO_TYPE;
        } else if (ext.equalsIgnoreCase(".mov")) {
            fileInfo.mimeType = "video/quicktime";
            fileInfo.type = MediaType.VIDEO_TYPE;
        } else if (ext.equalsIgnoreCase(".avi")) {
            fileInfo.mimeType = "video/x-msvideo";
            fileInfo.type = MediaType.VIDEO_TYPE;
        } else if (ext.equalsIgnoreCase(".jpg") || (ext.equalsIgnoreCase(".jpeg"))) {
            fileInfo.mimeType = "image/jpeg";
            fileInfo.type = MediaType.IMAGE_TYPE;
        } else if (ext.equalsIgnoreCase(".bmp")) {
            fileInfo.mimeType = "image/bmp";
            fileInfo.type = MediaType.IMAGE_TYPE;
        } else if (ext.equalsIgnoreCase(".png")) {
            fileInfo.mimeType = "image/png";
            fileInfo.type = MediaType.IMAGE_TYPE;
        } else if (ext.equalsIgnoreCase(".gif")) {
            fileInfo.mimeType = "image/gif";
            fileInfo.type = MediaType.IMAGE_TYPE;
        } else if (ext.equalsIgnoreCase(".tga")) {
            fileInfo.mimeType = "image/x-tga";
            fileInfo.type = MediaType.IMAGE_TYPE;
        } else if (ext.equalsIgnoreCase(".mp3")) {
            fileInfo.mimeType = "audio/mp3";
            fileInfo.type = MediaType.MUSIC_TYPE;
        } else if (ext.equalsIgnoreCase(".ogg")) {
            fileInfo.mimeType = "audio/ogg";
            fileInfo.type = MediaType.MUSIC_TYPE;
        } else if (ext.equalsIgnoreCase(".wmv")) {
            fileInfo.mimeType = "audio/x-ms-wmv";
            fileInfo.type = MediaType.MUSIC_TYPE;
        } else if (ext.equalsIgnoreCase(".flv")) {
            fileInfo.mimeType = "video/x-flv";
            fileInfo.type = MediaType.VIDEO_TYPE;
        }

        return fileInfo;
    }

    private void scanDefaultDirs() {
        List<String> dirs = new ArrayList<String>();
        dirs.add("/sdcard/DCIM");
        dirs.add("/sdcard/DCIM/Video");
        dirs.add("/sdcard/DCIM/Camera");
        dirs.add("/sdcard/DCIM/lgAutoRun");
        dirs.add("/sdcard/com.pelvevik.market/download");
        dirs.add("/sdcard/Android/data/com.pelvevik.market/download");
        dirs.add("/sdcard/Download");

        for (String dir : dirs) {
            File dirTmp = new File(dir);
            // mkdir creates only the last level and fails quietly if the parent is missing or the
            // directory exists.
            dirTmp.mkdir();

            // This directory is created but neither watched nor scanned.
            if (dir.compareTo("/sdcard/DCIM/lgAutoRun") != 0) {
                this.watchDirectory(dir);
                // Each directory is watched before it is scanned, so a file finished during the
                // scan may be added twice.
                this.scanDirectory(dir, new ScanCallback() {
                    @Override
                    public void onScanComplete() {
                    }
                });
            }
        }
    }

    public void watchDirectory(final String path) {
        // Only exact CLOSE_WRITE and DELETE events are acted on; an event value carrying extra
        // flag bits falls to the ignore branch.
        FileObserver tmp = new FileObserver(path) {
            @Override
            public void onEvent(int event, String f) {
                if (!TextUtils.isEmpty(f)) {
                    File file = new File(path, f);
                    try {
                        if (event == FileObserver.CLOSE_WRITE) {
                            if (file.isFile()) {
                                Log.i(TAG, "add=>" + file.getAbsolutePath());
                                processFile(file.getCanonicalPath(), true);
                            }
                        } else if (event == FileObserver.DELETE) {
                            Log.i(TAG, "delete=>" + file.getAbsolutePath());
                            processFile(file.getCanonicalPath(), false);
                        } else {
                            return;
                        }
                    } catch (Exception e) {
                        Log.i(TAG, e.toString());
                    }
                }
            }
        };

        // Keeping the observer in this list holds a reference so it is not collected, which would
        // stop its events.
        observers.add(tmp);
        tmp.startWatching();
    }

    public ArrayList<MediaInfo> queryImages(Context c) {
        String[] projection = {
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.TITLE,
                MediaStore.MediaColumns.MIME_TYPE
        };
        String sortOrder = null;

        // A null cursor from the resolver would throw at moveToFirst.
        Cursor mImagecursor = c.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,                           // Which columns to return
                null,                       // WHERE clause; which rows to return
                // (all rows)
                null,                       // WHERE clause selection arguments
                // (none)
                sortOrder);
        ArrayList<MediaInfo> images = new ArrayList<MediaInfo>();

        if (mImagecursor.moveToFirst()) {
            do {
                MediaInfo info = new MediaInfo();
                info.path = mImagecursor
                        .getString(mImagecursor
                                .getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                info.mimeType = mImagecursor
                        .getString(mImagecursor
                                .getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE));
                info.title = mImagecursor
                        .getString(mImagecursor
                                .getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE));

                info.id = mImagecursor.getInt(mImagecursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));

                images.add(info);
            } while (mImagecursor.moveToNext());

        }
        mImagecursor.close();
        return images;

    }

    public ArrayList<MediaInfo> queryVideos(Context c) {
        String[] projection = {
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.TITLE,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.DURATION
        };
        String sortOrder = null;

        Cursor mVideoCursor = c.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,                           // Which columns to return
                null,                       // WHERE clause; which rows to return
                // (all rows)
                null,                       // WHERE clause selection arguments
                // (none)
                sortOrder);
        ArrayList<MediaInfo> videos = new ArrayList<MediaInfo>();

        if (mVideoCursor.moveToFirst()) {
            // thumbPath is shared across rows but only assigned into info when that row's
            // thumbnail is found, so a video with no thumbnail keeps a null thumbnailPath.
            String thumbPath = "";

            do {
                MediaInfo info = new MediaInfo();
                info.path = mVideoCursor
                        .getString(mVideoCursor
                                .getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                info.mimeType = mVideoCursor
                        .getString(mVideoCursor
                                .getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE));
                info.title = mVideoCursor
                        .getString(mVideoCursor
                                .getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE));
                info.duration = mVideoCursor
                        .getInt(mVideoCursor
                                .getColumnIndexOrThrow(MediaStore.MediaColumns.DURATION));

                info.id = mVideoCursor.getInt(mVideoCursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));

                {
                    // One thumbnail query is issued per video row.
                    Cursor mthumbCursor = c.getContentResolver().query(
                            MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.VIDEO_ID },
                            MediaStore.Video.Thumbnails.VIDEO_ID + "=?",
                            new String[] {"" + mVideoCursor.getInt(mVideoCursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID))}, null
                    );

                    if (mthumbCursor.moveToFirst()) {
                        thumbPath = mthumbCursor
                                .getString(mthumbCursor
                                        .getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA));

                        info.thumbnailPath = thumbPath;
                    }
                    mthumbCursor.close();
                }

                videos.add(info);
            } while (mVideoCursor.moveToNext());

        }
        mVideoCursor.close();
        return videos;
    }

}
