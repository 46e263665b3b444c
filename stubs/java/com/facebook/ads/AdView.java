// Stand-in for the Facebook Audience Network SDK's banner view: a plain blue 320x50 dp strip with
// "Facebook" on it; no ads are fetched. loadAd() answers through the listener on the main thread,
// with success unless a test sets fail.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView implements Ad {

    /**
     * Test hook: while true, every later load reports an error instead of success.
     */
    public static boolean fail = false;

    private AdListener listener;

    public AdView(Context context, String placementId, AdSize size) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        setText("Facebook");
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xFF3B5998);
        // Always 320x50 dp whatever AdSize is given, unlike the real banner, which takes its
        // height from it.
        setWidth(Math.round(320 * density));
        setHeight(Math.round(50 * density));
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    /**
     * Loads an ad.
     */
    public void loadAd() {
        final boolean failing = fail;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null)
                    return;
                if (failing)
                    listener.onError(AdView.this, new AdError());
                else
                    listener.onAdLoaded(AdView.this);
            }
        });
    }

    /**
     * Destroys the view: drops the listener, so a load still in flight reports nothing.
     */
    public void destroy() {
        listener = null;
    }
}
