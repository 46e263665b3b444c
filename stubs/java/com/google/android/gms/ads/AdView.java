// Stand-in for the AdMob SDK's banner view: a plain View; no ads are fetched. A load answers
// through the listener on the main thread, with success unless a test sets failWithCode.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {

    /**
     * Test hook: an AdMob error code (0 internal, 1 invalid request, 2 network, 3 no fill) that
     * every later load reports instead of success; -1 means loads succeed.
     */
    public static int failWithCode = -1;

    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    public void loadAd(AdRequest request) {
        final int code = failWithCode;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null)
                    return;
                if (code >= 0)
                    listener.onAdFailedToLoad(code);
                else
                    listener.onAdLoaded();
            }
        });
    }

    public void resume() {
    }

    public void pause() {
    }

    /**
     * Drops the listener, so a load still in flight reports nothing.
     */
    public void destroy() {
        listener = null;
    }
}
