// Stand-in for the AdMob SDK's banner view: a plain green strip of the smart banner's size, with
// "AdMob" on it; no ads are fetched. A load answers through the listener on the main thread, with
// success unless a test sets failWithCode.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    /**
     * Test hook: an AdMob error code (0 internal, 1 invalid request, 2 network, 3 no fill) that
     * every later load reports instead of success; -1 means loads succeed.
     */
    public static int failWithCode = -1;

    private AdListener listener;
    private boolean destroyed = false;

    public AdView(Context context) {
        super(context);
        setText("AdMob");
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xFF2E7D32);
    }

    /**
     * Ignored here; the SDK's AdView throws IllegalStateException when the id is set twice or
     * missing at load.
     */
    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Sizes the strip as the smart banner, the only size the project uses: the screen's width, and
     * 32, 50 or 90 dp high as the screen's height goes.
     */
    public void setAdSize(AdSize adSize) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float screenHeightDp = metrics.heightPixels / metrics.density;
        setWidth(metrics.widthPixels);
        setHeight(Math.round((screenHeightDp <= 400 ? 32 : screenHeightDp <= 720 ? 50 : 90) * metrics.density));
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    public void loadAd(AdRequest request) {
        final int code = failWithCode;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null || destroyed)
                    return;
                if (code >= 0)
                    listener.onAdFailedToLoad(code);
                else
                    listener.onAdLoaded();
            }
        });
    }

    /**
     * No-op here; the SDK pauses and resumes banner refresh.
     */
    public void resume() {
    }

    public void pause() {
    }

    /**
     * Drops the listener, so a load still in flight reports nothing; a destroyed view loads nothing
     * again.
     */
    public void destroy() {
        listener = null;
        destroyed = true;
    }
}
