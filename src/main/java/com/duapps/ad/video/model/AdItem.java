/*
 * Describes one video ad taken from a NativeAd, tracks its download and shown state, and can be
 * passed between components as a Parcelable. registerView attaches a view to the ad and swaps the
 * ad's click callback for a proxy that also notifies a ClickListener; destroy undoes that swap
 * before releasing the ad. Only the plain fields travel through a Parcel, so a restored copy has
 * no NativeAd and registerView on it does nothing.
 */
package com.duapps.ad.video.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;

import com.duapps.ad.AdError;
import com.duapps.ad.DuAdDataCallBack;
import com.duapps.ad.entity.strategy.NativeAd;
import com.duapps.ad.video.media.SdkLog;

import java.lang.reflect.Field;

/**
 * 视频类广告VO
 */
public class AdItem implements Parcelable {

    private static final String TAG = AdItem.class.getSimpleName();

    /**
     * Static, so it is looked up once, from the class of the first ad passed to registerView, and
     * reused by every later instance.
     */
    private static Field callbackField;  // DuAdDataCallback field

    /**
     * 视频下载状态
     */
    public enum DownloadState {
        /**
         * The ordinal is written to the Parcel, so reordering these constants changes what
         * previously parceled values decode to.
         */
        NOT_DOWNLOAD, DOWNLOADING, READY, PLAYED, SHOWN, ERROR
    }

    public interface ClickListener {
        void onClicked();
    }

    /**
     * 代理广告数据点击监听
     */
    private static class CallbackProxy implements DuAdDataCallBack {

        public CallbackProxy(DuAdDataCallBack callback, ClickListener listener) {
            this.delegate = callback;
            this.clickListener = listener;
        }

        public DuAdDataCallBack getDelegate() {
            return delegate;
        }

        /**
         * After release the proxy forwards nothing, even if the ad still holds a reference to it.
         */
        void release() {
            clickListener = null;
            delegate = null;
        }

        private ClickListener clickListener;
        private DuAdDataCallBack delegate;

        /**
         * The original callback runs first, then the extra listener; error and load events go only
         * to the original.
         */
        @Override
        public void onAdClick() {
            if (delegate != null) {
                delegate.onAdClick();
            }

            if (clickListener != null) {
                clickListener.onClicked();
            }
        }

        @Override
        public void onAdError(AdError error) {
            if (delegate != null) {
                delegate.onAdError(error);
            }
        }

        @Override
        public void onAdLoaded(NativeAd nativeAd) {
            if (delegate != null) {
                delegate.onAdLoaded(nativeAd);
            }
        }
    }


    public long adId;
    public String adTitle;
    public String appName;
    public String socialContext;
    public String adBody;
    public String iconUrl;
    public String source;
    public float starRating;
    public String coverImageUrl;
    public int videoWidth;
    public int videoHeight;
    public String callToAction;

    public String videoId;
    public String videoToken;
    public int keyMillis;

    private DownloadState downloadState = DownloadState.NOT_DOWNLOAD;
    private String filePath;
    private boolean shown = false;
    private NativeAd nativeAd;
    public int index;

    /**
     * Plain concatenation, e.g. videoId "v1" and adId 42 give "v142".
     */
    public String getUniqueKey() {
        return videoId + adId;
    }

    private CallbackProxy callbackProxy;

    public AdItem(NativeAd nativeAd, int index) {
        // The video controller's string form carries the video ID and token separated by "$$%";
        // fewer than two tokens makes tokens[1] throw ArrayIndexOutOfBoundsException, and a
        // non-numeric ad ID makes parseLong throw NumberFormatException.
        String uniqueId = nativeAd.getVideoController().toString();
        String tokens[] = uniqueId.split("\\$\\$%");
        this.adId = Long.parseLong(nativeAd.getId());
        this.index = index;
        this.videoId = tokens[0];
        this.adTitle = nativeAd.getAdTitle();
        this.videoToken = tokens[1];
        this.socialContext = nativeAd.getAdSocialContext();
        this.adBody = nativeAd.getAdBody();
        this.iconUrl = nativeAd.getAdIconUrl();
        this.source = nativeAd.getAdSource();
        this.starRating = nativeAd.getAdStarRating();
        this.coverImageUrl = nativeAd.getAdCoverImageUrl();
        this.callToAction = nativeAd.getAdCallToAction();
        this.keyMillis = nativeAd.getVideoController().getKeyMillis();
        // appName, videoWidth and videoHeight are not filled by this constructor, so they keep
        // null and 0 unless set elsewhere.
        this.nativeAd = nativeAd;
    }


    /**
     * Replaces the callback stored in nativeAd with a proxy that wraps it, after putting back the
     * original that an earlier proxy wraps. If no matching field was found, this does nothing.
     */
    private void hookCallback(ClickListener listener) throws IllegalAccessException {
        if (callbackField != null) {
            restoreCallback();
            // setAccessible lets reflection read and write the field even when it is private.
            callbackField.setAccessible(true);
            callbackProxy = new CallbackProxy((DuAdDataCallBack) callbackField.get(nativeAd), listener);
            callbackField.set(nativeAd, callbackProxy);
        }
    }

    private void restoreCallback() {
        try {
            if (callbackField != null) {
                callbackField.setAccessible(true);
                // Without a proxy there is nothing to put back, so the field is left as it is.
                if(callbackProxy != null){
                    callbackField.set(nativeAd, callbackProxy.getDelegate());
                }
            }
        } catch (Exception e) {
            SdkLog.log(TAG, e.getMessage());
        }
    }

    public void registerView(View view, ClickListener callback) {
        if (nativeAd != null) {
            nativeAd.registerViewForInteraction(view);
            Field fields[] = nativeAd.getClass().getDeclaredFields();
            try {
                // The field is chosen by its declared type being exactly DuAdDataCallBack; the
                // first such declared field wins, and if none exists hookCallback does nothing.
                if (callbackField == null) {
                    for (Field field : fields) {
                        if (DuAdDataCallBack.class.equals(field.getType())) {
                            callbackField = field;
                            break;
                        }
                    }
                }
                // Exceptions from reflection are logged rather than thrown, leaving the view
                // registered without the click hook.
                hookCallback(callback);
            } catch (Exception e) {
                SdkLog.log(TAG, e.getMessage());
            }
        }
    }

    public void setDownloadState(DownloadState downloadState) {
        this.downloadState = downloadState;
    }

    public void setFilePath(String path) {
        this.filePath = path;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    public boolean isShown() {
        return shown;
    }

    public boolean hasCoverImage() {
        // Treats both null and empty URLs as no cover image.
        return !TextUtils.isEmpty(coverImageUrl);
    }

    public void destroy() {
        nativeAd.unregisterView();
        // Restore must come before release: release nulls the proxy's delegate, so restoring
        // afterwards would write null into the ad's callback field.
        restoreCallback();
        if(callbackProxy != null){
            callbackProxy.release();
            callbackProxy = null;
        }
        nativeAd.destroy();
    }

    /**
     * 构造函数
     *
     * @param in Parcel形式进行恢复
     */
    protected AdItem(Parcel in) {
        // Reads must follow writeToParcel's order exactly, including videoToken before videoId;
        // nativeAd and the callback proxy are not restored.
        adId = in.readLong();
        adTitle = in.readString();
        appName = in.readString();
        socialContext = in.readString();
        adBody = in.readString();
        iconUrl = in.readString();
        source = in.readString();
        starRating = in.readFloat();
        coverImageUrl = in.readString();
        videoWidth = in.readInt();
        videoHeight = in.readInt();
        callToAction = in.readString();
        videoToken = in.readString();
        videoId = in.readString();
        keyMillis = in.readInt();
        int ordinal = in.readInt();
        // -1 marks a null state, matching the encoding in writeToParcel.
        downloadState = ordinal == -1 ? null : DownloadState.values()[ordinal];
        filePath = in.readString();
        shown = in.readByte() != 0x00;
        index = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public DownloadState getDownloadState() {
        return downloadState;
    }

    public String getFilePath() {
        return filePath;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(adId);
        dest.writeString(adTitle);
        dest.writeString(appName);
        dest.writeString(socialContext);
        dest.writeString(adBody);
        dest.writeString(iconUrl);
        dest.writeString(source);
        dest.writeFloat(starRating);
        dest.writeString(coverImageUrl);
        dest.writeInt(videoWidth);
        dest.writeInt(videoHeight);
        dest.writeString(callToAction);
        dest.writeString(videoToken);
        dest.writeString(videoId);
        dest.writeInt(keyMillis);
        // A null state is written as -1 since an ordinal cannot be null.
        dest.writeInt(downloadState == null ? -1 : downloadState.ordinal());
        dest.writeString(filePath);
        dest.writeByte((byte) (shown ? 0x01 : 0x00));
        dest.writeInt(index);
    }


    public static final Parcelable.Creator<AdItem> CREATOR = new Parcelable
            .Creator<AdItem>() {
        @Override
        public AdItem createFromParcel(Parcel in) {
            return new AdItem(in);
        }

        @Override
        public AdItem[] newArray(int size) {
            return new AdItem[size];
        }
    };
}
