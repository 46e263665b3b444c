// Stand-in for the MoPub SDK's banner view: a plain orange 320x50 dp strip with "MoPub" on it; no
// ads are fetched. A load answers through the listener on the main thread, with success unless a
// test sets fail.
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class MoPubView extends TextView {

    /**
     * Test hook: while true, every later load fails with NO_FILL instead of succeeding.
     */
    public static boolean fail = false;

    private BannerAdListener listener;

    public interface BannerAdListener {

        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    public MoPubView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        setText("MoPub");
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xFFBF360C);
        setWidth(Math.round(320 * density));
        setHeight(Math.round(50 * density));
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setBannerAdListener(BannerAdListener adListener) {
        listener = adListener;
    }

    public void loadAd() {
        final boolean failing = fail;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null)
                    return;
                if (failing)
                    listener.onBannerFailed(MoPubView.this, MoPubErrorCode.NO_FILL);
                else
                    listener.onBannerLoaded(MoPubView.this);
            }
        });
    }

    /**
     * Drops the listener, so a load still in flight reports nothing.
     */
    public void destroy() {
        listener = null;
    }
}
