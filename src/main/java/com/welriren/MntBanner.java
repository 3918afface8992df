package com.welriren;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welriren.impl.image.ImageLoadTask;
import com.welriren.impl.load.ImageLoadCallback;

/**
 * A banner ad view (320x50 dp): reports shown when attached to a window, and a click opens the
 * click address.
 */
public class MntBanner extends ImageView {

    private final MntBuild build;

    private IAdListener listener;

    public MntBanner(Context context, MntBuild build) {
        this(context, build, 320, 50);
    }

    MntBanner(Context context, final MntBuild build, int widthDp, int heightDp) {
        super(context);
        this.build = build;
        float density = getResources().getDisplayMetrics().density;
        setLayoutParams(new ViewGroup.LayoutParams((int) (widthDp * density), (int) (heightDp * density)));
        setScaleType(ScaleType.FIT_XY);
        setOnClickListener(v -> {
            build.mAd.open(getContext());
            listener.onAdClicked();
        });
    }

    public void setAdListener(IAdListener listener) {
        this.listener = listener;
    }

    /** Preloads the image, then puts it into this view and reports loaded; or reports the error. */
    public void load() {
        new ImageLoadTask(getContext(), build.mAd.image, new ImageLoadCallback() {
            @Override
            public void onLoaded(Object result) {
                new ImageLoadTask(MntBanner.this, build.mAd.image).execute();
                listener.onAdLoadFinish(MntBanner.this);
            }

            @Override
            public void onFailed() {
                listener.onAdError(new AdError(AdError.IMAGE_ERROR, "image load failed"));
            }
        }).execute();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        listener.onAdShowed();
    }
}
