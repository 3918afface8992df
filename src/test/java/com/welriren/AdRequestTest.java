package com.welriren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welriren.impl.ads.AdManager;
import com.welriren.impl.image.ImageLoadTask;
import com.welriren.impl.load.ImageLoadCallback;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

public class AdRequestTest extends SdkTestBase {

    /**
     * Collects the listener calls: show, click and close in order in events; the load result and
     * the error in their own fields.
     */
    static class Rec implements IAdListener {
        final List<String> events = new ArrayList<>();
        MntBuild build;
        Object loaded;
        AdError error;

        public void onAdClicked() { events.add("clicked"); }
        public void onAdClosed() { events.add("closed"); }
        public void onAdError(AdError e) { error = e; }
        public void onAdLoadFinish(Object o) { loaded = o; }
        public void onAdShowed() { events.add("showed"); }
    }

    private Activity activity;

    /**
     * Only the first request in a test initialises the SDK and creates the Activity; later ones
     * reuse both.
     */
    private Rec request(String placement) throws Exception {
        if (activity == null) {
            init(server.url());
            activity = Robolectric.buildActivity(Activity.class).setup().get();
        }
        Rec rec = new Rec();
        AdManager.requestAd(rec.build = new MntBuild(activity, placement, rec));
        // Returns as soon as either callback has fired, so callers check whichever field they
        // expect.
        await(() -> rec.loaded != null || rec.error != null);
        return rec;
    }

    private void assertOpened(Rec rec) {
        // A click must start a VIEW intent for the ad's click URL, flagged to start a new task.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(rec.build.mAd.click, intent.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void requestAdDeliversEachTypeOrError() throws Exception {
        assertEquals(MntBanner.class, request("banner1").loaded.getClass());
        assertEquals(MntRectangleBanner.class, request("rect1").loaded.getClass());
        assertEquals(MntInterstitial.class, request("inter1").loaded.getClass());
        assertEquals("native", ((Ad) request("native1").loaded).type);
        // An unknown placement yields error code 404.
        assertEquals(404, request("nosuch").error.code);
        assertEquals(AdError.IMAGE_ERROR, request("badimage").error.code);
    }

    @Test
    public void adsReportShownClickedClosed() throws Exception {
        Rec rec = request("banner1");
        MntBanner banner = (MntBanner) rec.loaded;
        activity.setContentView(banner);
        // Waits for the banner image before clicking, so the showed event already precedes
        // clicked.
        await(() -> bitmap(banner) != null);
        banner.performClick();
        assertOpened(rec);
        assertEquals(List.of("showed", "clicked"), rec.events);

        rec = request("inter1");
        ((MntInterstitial) rec.loaded).show();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertOpened(rec);
        dialog.dismiss();
        // Idling lets the dismissal's close callback run before events is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("showed", "clicked", "closed"), rec.events);

        rec = request("native1");
        View view = new View(activity);
        ((Ad) rec.loaded).registerView(view);
        view.performClick();
        assertOpened(rec);
        assertEquals(List.of("showed", "clicked"), rec.events);
    }

    private static Bitmap bitmap(ImageView view) {
        // Null when the view has no drawable. Otherwise the drawable is cast to BitmapDrawable, as
        // the SDK's image loading is expected to set.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void imageLoadTaskFetchesCachesAndClearsOnFailure() throws Exception {
        String url = server.url() + "/files/placeholder.png";
        ImageView view = new ImageView(app);
        new ImageLoadTask(view, url).execute();
        await(() -> bitmap(view) != null);

        new ImageLoadTask(view, server.url() + "/files/none.png").execute();
        // A failed load clears the view rather than keeping the earlier image.
        await(() -> bitmap(view) == null);

        server.stop(); // only the cache can answer now
        server = null;
        String[] result = new String[1];
        // This callback form is expected to answer from the image cache filled by the first load,
        // since the server is gone.
        new ImageLoadTask(app, url, new ImageLoadCallback() {
            public void onLoaded(Object o) { result[0] = "loaded"; }
            public void onFailed() { result[0] = "failed"; }
        }).execute();
        await(() -> result[0] != null);
        assertEquals("loaded", result[0]);
    }
}
