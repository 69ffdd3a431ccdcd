package com.pelvevik.autorunmarket.tool;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Loads images through Universal Image Loader, which MyApplication initialises.
 */
public class ImageLoadHelper {

    public static void displayImage(String uri, ImageView imageView, DisplayImageOptions options) {
        // Must run after MyApplication has initialised the loader; ImageLoader rejects calls
        // before that.
        ImageLoader.getInstance().displayImage(uri, imageView, options);
    }
}
