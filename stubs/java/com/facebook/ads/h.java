// Stand-in for the Facebook Audience Network SDK's banner view (obfuscated name "h"): a plain
// View; no ads are fetched. a() loads and answers through the listener on the main thread, with
// success unless a test sets fail; b() destroys.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class h extends View implements a {

    /**
     * Test hook: while true, every later load reports an error instead of success.
     */
    public static boolean fail = false;

    private d listener;

    public h(Context context, String placementId, g size) {
        super(context);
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
