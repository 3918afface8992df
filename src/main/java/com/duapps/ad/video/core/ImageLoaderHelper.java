/*
 * Sets up the shared Universal Image Loader singleton with a 30 MB memory cache and hands it out;
 * initImageLoader must run before the loader is used.
 */
package com.duapps.ad.video.core;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class ImageLoaderHelper {


    public static void initImageLoader(Context context) {


        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context)
                .memoryCacheSize(30 * 1024 * 1024)
                .build();
        ImageLoader.getInstance().init(configuration);

    }


    public static ImageLoader getImageLoader() {
        return ImageLoader.getInstance();
    }
}
