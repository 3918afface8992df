/*
 * Gets a bitmap in the background, first from a file in the app cache directory named from the
 * URL's hash, then over HTTP, and writes a network result back to that cache as PNG. On the main
 * thread the result goes into an ImageView when one is still reachable, and a callback is told
 * whether loading worked. One constructor serves callback mode and the other serves view mode, so
 * at most one of the two targets is set.
 */
package com.welriren.impl.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.welriren.impl.AdConstants;
import com.welriren.impl.common.BaseTask;
import com.welriren.impl.load.ImageLoadCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This class is used to download image from web and show it on UI.
 * 
 * 本类用于从网络下载图片并将下载好的Bitmap设置给UI显示.
 */
public final class ImageLoadTask extends BaseTask {

    /**
     * loadBitmap calls getCacheDir on this outside its try block, so a task built with a null
     * context or view throws there.
     */
    private Context context;

    /**
     * A soft reference lets the view be reclaimed while loading, and onPostExecute then skips
     * setting it.
     */
    private SoftReference<ImageView> imageViewRef;

    private ImageLoadCallback callback;

    private String url;

    /**
     * To load image(asynchronously) and callback the instance of ImageLoadCallback.
     * 
     * 下载图片并回调.
     */
    public ImageLoadTask(Context context, String url, ImageLoadCallback callback) {
        if (context != null) {
            this.context = context.getApplicationContext();
        }
        this.imageViewRef = null;
        this.url = url;
        this.callback = callback;
    }

    /**
     * To download the specific image and set the bitmap to the ImageView instance.
     * 
     * 下载图片并设置给特定的ImageView.
     */
    public ImageLoadTask(ImageView view, String url) {
        if (view != null) {
            this.context = view.getContext().getApplicationContext();
            this.imageViewRef = new SoftReference<ImageView>(view);
        }
        this.url = url;
    }

    /**
     * 先从cache中获取,然后再从网络获取下来并存储.
     * 
     * @return the instance of bitmap
     */
    private Bitmap loadBitmap() {
        Bitmap bitmap = null;

        // 首先从cache中获取
        String fileName = String.format(AdConstants.IMAGE_CACHE_READ_FORMAT, url.hashCode());
        // The read and write formats are separate constants, so a cached file is found again only
        // if both give the same name for a hash. A missing or undecodable file yields null and
        // falls through to the network.
        bitmap = BitmapFactory.decodeFile(new File(context.getCacheDir(), fileName)
                .getAbsolutePath());
        if (bitmap == null) {
            // cache中没有,则从网络获取
            InputStream is = null;
            HttpURLConnection conn = null;
            try {
                URL imageUrl = new URL(url);
                conn = (HttpURLConnection) imageUrl.openConnection();
                conn.setRequestMethod(AdConstants.IMAGE_REQUEST_METHOD);
                // Each of the connect and read phases may take up to 8000 ms before an exception
                // ends the load with a null result.
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                // Only status 200 is decoded, and any other status leaves the result null.
                if (conn.getResponseCode() == 200) {
                    is = conn.getInputStream();
                    Bitmap decoded = BitmapFactory.decodeStream(is);
                    String cacheFileName = String.format(AdConstants.IMAGE_CACHE_WRITE_FORMAT, url.hashCode());
                    File cacheFile = new File(context.getCacheDir(), cacheFileName);
                    FileOutputStream fos;
                    // A failed cache write is ignored and the decoded bitmap is still returned. If
                    // decodeStream gave null, nothing is cached and the result stays null.
                    if (decoded != null) {
                        try {
                            fos = new FileOutputStream(cacheFile);
                            // PNG is lossless, so the quality value of 100 has no effect on the
                            // file.
                            decoded.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.flush();
                            fos.close();
                        } catch (Exception e) {
                        }
                    }
                    bitmap = decoded;
                }
            } catch (Exception e) {
                // Any network or decode failure is printed, and the method returns the null set
                // earlier.
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return bitmap;
    }

    @Override
    public Object doInBackground() {
        return loadBitmap();
    }

    @Override
    protected void onPostExecute(Object result) {
        // The result is null whenever loading failed, and in that case the view gets a null
        // bitmap, which clears its image.
        Bitmap bitmap = (Bitmap) result;
        if (imageViewRef != null) {
            ImageView imv = imageViewRef.get();
            if (imv != null) {
                imv.setImageBitmap(bitmap);
            }
        }
        // Success is reported with null rather than the bitmap, so a callback learns only whether
        // the load worked.
        if (callback != null) {
            if (bitmap != null) {
                callback.onLoaded(null);
            } else {
                callback.onFailed();
            }
        }
    }

}
