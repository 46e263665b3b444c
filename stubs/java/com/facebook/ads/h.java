// Stand-in for the Facebook Audience Network SDK's banner view (obfuscated name "h"): a plain
// blue 320x50 dp strip with "Facebook" on it; no ads are fetched. a() loads and answers through
// the listener on the main thread, with success unless a test sets fail; b() destroys.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class h extends TextView implements a {

    /**
     * Test hook: while true, every later load reports an error instead of success.
     */
    public static boolean fail = false;

    private d listener;

    public h(Context context, String placementId, g size) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        setText("Facebook");
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xFF3B5998);
        setWidth(Math.round(320 * density));
        setHeight(Math.round(50 * density));
    }

    public void setAdListener(d adListener) {
        listener = adListener;
    }

    /**
     * Loads an ad.
     */
    public void a() {
        final boolean failing = fail;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null)
                    return;
                if (failing)
                    listener.onError(h.this, new c());
                else
                    listener.onAdLoaded(h.this);
            }
        });
    }

    /**
     * Destroys the view: drops the listener, so a load still in flight reports nothing.
     */
    public void b() {
        listener = null;
    }
}
