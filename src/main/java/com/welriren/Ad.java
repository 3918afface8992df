/*
 * Holds one ad's fields read from JSON, each one empty when missing. For native ads it wires a
 * host view so that registering reports a show and a tap opens the click address.
 */
package com.welriren;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.welriren.listener.AdLoadListener;

import org.json.JSONObject;

/**
 * An ad's data; a native ad is shown in the host's own view given to registerView.
 */
public class Ad {

    /** "banner", "rectangle", "interstitial" or "native". */
    public final String type;

    public final String title;

    public final String text;

    /** Image and click addresses. */
    public final String image;

    public final String click;

    /** Told when a native ad is shown and clicked; set by the native loader. */
    public AdLoadListener listener;

    public Ad(JSONObject json) {
        type = json.optString("type");
        title = json.optString("title");
        text = json.optString("text");
        image = json.optString("image");
        click = json.optString("click");
    }

    /** Shows the native ad in the view: reports shown, and a click opens the click address. */
    public void registerView(final View view) {
        // The show is reported as soon as the view is registered; listener must already be set,
        // because it is used without a null check.
        listener.onAdShowed();
        view.setOnClickListener(v -> {
            open(view.getContext());
            // The viewer is started before the click is reported to the listener.
            listener.onAdClicked();
        });
    }

    void open(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(click));
        // NEW_TASK lets a non-activity context, such as the application, start the viewer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
