package com.duapps.ad.video.core;

import android.content.Context;

import com.duapps.ad.imageloader.core.ImageLoader;
import com.duapps.ad.imageloader.core.ImageLoaderConfiguration;

public class ImageLoaderHelper {


    /**
     * Builds the shared ImageLoader at SDK init. The builder receives 30 * 1024 * 1024 = 31457280.
     */
    public static void initImageLoader(Context context) {


        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context)
                .a(30 * 1024 * 1024)
                .a();
        ImageLoader.a().a(configuration);

    }


    public static ImageLoader getImageLoader() {
        return ImageLoader.a();
    }
}
