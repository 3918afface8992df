package com.welriren;

import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;

import com.welriren.impl.image.ImageLoadTask;
import com.welriren.impl.load.ImageLoadCallback;

/**
 * An interstitial ad, shown in a full-screen dialog; closing the dialog reports closed.
 */
public class MntInterstitial {

    private final Context context;

    private final MntBuild build;

    private IAdListener listener;

    public MntInterstitial(Context context, MntBuild build) {
        this.context = context;
        this.build = build;
    }

    public void setAdListener(IAdListener listener) {
        this.listener = listener;
    }

    /** Preloads the image, then reports loaded; or reports the error. */
    public void load() {
        new ImageLoadTask(context, build.mAd.image, new ImageLoadCallback() {
            @Override
            public void onLoaded(Object result) {
                listener.onAdLoadFinish(MntInterstitial.this);
            }

            @Override
            public void onFailed() {
                listener.onAdError(new AdError(AdError.IMAGE_ERROR, "image load failed"));
            }
        }).execute();
    }

    public void show() {
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView view = new ImageView(context);
        view.setOnClickListener(v -> {
            build.mAd.open(context);
            listener.onAdClicked();
        });
        new ImageLoadTask(view, build.mAd.image).execute();
        dialog.setContentView(view);
        dialog.setOnShowListener(d -> listener.onAdShowed());
        dialog.setOnDismissListener(d -> listener.onAdClosed());
        dialog.show();
    }
}
