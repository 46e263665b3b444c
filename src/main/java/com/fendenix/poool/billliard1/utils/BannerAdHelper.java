/*
 * Shows one banner ad in the activity's llt_banner container, trying ad networks in the order
 * given by App.bannerStack until one loads. attachActivity builds one hidden view per network
 * (AdMob, MoPub, Facebook) and starts loadNextProvider on a copy of that stack. Each network's
 * failure callback, and each exception while requesting, passes the shortened copy on to the next
 * entry. Load callbacks set that network's loaded flag and display the banner at once only when
 * showBanner has set shouldShow; otherwise a later showBanner displays it. hideBanners clears
 * shouldShow, onResume and onPause reach the AdMob view only, and onDestroy releases every view
 * and the activity.
 */
package com.fendenix.poool.billliard1.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.fendenix.poool.billliard1.R;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;

public class BannerAdHelper {


    /**
     * Static, so one value is shared by every instance; setupViews reads it only when it creates
     * the AdMob view, so a change affects only views created afterwards.
     */
    public static String adUnitId = "YOUR_ADMOB_BANNER_UNIT_ID";
    private AdView admobView;
    private com.facebook.ads.AdView facebookView;
    private MoPubView mopubView;
    private Activity activity;

    private boolean admobLoaded = false;
    private boolean facebookLoaded = false;
    private boolean fallbackLoaded = false;
    private boolean mopubLoaded = false;
    /**
     * Set by showBanner and cleared by hideBanners; load callbacks check it to decide whether a
     * banner that finishes loading later is shown right away.
     */
    private boolean shouldShow = false;
    /**
     * Minimum height in pixels that resizeMopubBanner enforces on the MoPub view.
     */
    private int bannerHeightPx;

    private com.facebook.ads.AdSize facebookAdSize;

    private ViewGroup bannerContainer;
    private ViewGroup fallbackView;

    /**
     * True if at least one loaded flag is set; setupViews and onDestroy clear all of them.
     */
    public boolean isAdReady() {
        return admobLoaded || facebookLoaded || fallbackLoaded || mopubLoaded;
    }

    public BannerAdHelper() {
        // Extra-large screens get the 90dp-high Facebook size, others the 50dp one; the choice is
        // fixed for this helper's lifetime.
        facebookAdSize = BitmapUtils.isXLargeScreen() ? com.facebook.ads.AdSize.BANNER_HEIGHT_90 : com.facebook.ads.AdSize.BANNER_HEIGHT_50;
        bannerHeightPx = BitmapUtils.dpToPx(50.0, App.getContext().getResources().getDisplayMetrics()); // 50dp height definition for a standard banner
    }

    /**
     * Finds the container in the given activity and adds each network's view to it only if that
     * view doesn't exist yet, so existing views are reused. If llt_banner is missing, the
     * container is null and adding a new view fails; callers catch that.
     */
    private void setupViews(Activity activity) {

        bannerContainer = (ViewGroup) activity.findViewById(R.id.llt_banner);

        // AdMob
        if (admobView == null) {
            admobView = new AdView(activity);
            admobView.setAdUnitId(adUnitId);
            // Smart banner size lets AdMob pick a full-width size for the current screen.
            admobView.setAdSize(AdSize.SMART_BANNER);
            bannerContainer.addView(admobView);
        }
        admobView.setVisibility(View.GONE);

        // MoPub
        if (mopubView == null) {
            mopubView = new MoPubView(activity);
            mopubView.setAdUnitId("YOUR_MOPUB_AD_UNIT_ID");
            bannerContainer.addView(mopubView);
        }
        mopubView.setVisibility(View.GONE);

        // FAN
        if (facebookView == null) {
            facebookView = new com.facebook.ads.AdView(activity, "YOUR_FACEBOOK_PLACEMENT_ID", facebookAdSize);
            bannerContainer.addView(facebookView);
        }
        facebookView.setVisibility(View.GONE);


        // Clearing the flags means showBanner won't show a network again until its listener
        // reports a fresh load.
        admobLoaded = false;
        facebookLoaded = false;
        fallbackLoaded = false;
        mopubLoaded = false;

    }

    /**
     * Does nothing below Gingerbread or with no network. Views are set up again only when the
     * activity changes: the views of an earlier activity are destroyed and new ones made in the new
     * activity's container.
     */
    public void attachActivity(Activity activity) {
        if (isGingerbreadOrLater() && NetworkUtils.isNetworkConnected()) {
            try {

                // The activity must not be null, since equals is called on it. A different
                // activity first gets the old views destroyed (onDestroy also clears
                // this.activity) before new ones are built in its container; the same activity
                // keeps its views.
                if (!activity.equals(this.activity)) {
                    if (this.activity != null)
                        onDestroy();
                    setupViews(activity);
                    this.activity = activity;
                }

                // Every attach restarts the waterfall from the head of a fresh copy, so the
                // removals in loadNextProvider leave App.bannerStack itself untouched.
                loadNextProvider(activity, new ArrayList<String>(App.bannerStack));
            } catch (Throwable t) {
            }
        }

    }

    /**
     * Shows the first network that has already loaded, in the fixed order AdMob, Facebook, MoPub,
     * whatever the stack order. If none has loaded, it rebuilds the views and restarts loading.
     * shouldShow is set after the branch, so a banner that finishes loading later is shown by its
     * listener.
     */
    public void showBanner(Activity activity) {
        if (isGingerbreadOrLater() && NetworkUtils.isNetworkConnected()) {

            try {
                // The first else below belongs to the inner null check; the else-if chain belongs
                // to admobLoaded.
                if (admobLoaded)
                    if (admobView != null)
                        showAdmobBanner();
                    else {
                        // AdMob reported a load but its view has since been released, so the views
                        // are rebuilt and loading starts over.
                        setupViews(activity);
                        attachActivity(activity);
                    }

                else if (facebookLoaded)
                    showFacebookBanner();

                else if (mopubLoaded)
                    showMopubBanner();

                else {
                    setupViews(activity);
                    attachActivity(activity);
                }
            } catch (Throwable t) {
            }

            shouldShow = true;
        }

    }

    /**
     * Makes the AdMob view and the container visible and raises the container above its siblings.
     * It then hides the other network views so only one banner shows.
     */
    private void showAdmobBanner() {
        admobView.setVisibility(View.VISIBLE);
        bannerContainer.setVisibility(View.VISIBLE);
        bannerContainer.bringToFront();

        if (fallbackView != null)
            fallbackView.setVisibility(View.GONE);
        if (facebookView != null)
            facebookView.setVisibility(View.GONE);
        if (mopubView != null)
            mopubView.setVisibility(View.GONE);

    }

    private void showFacebookBanner() {
        facebookView.setVisibility(View.VISIBLE);
        bannerContainer.setVisibility(View.VISIBLE);
        bannerContainer.bringToFront();

        if (fallbackView != null)
            fallbackView.setVisibility(View.GONE);
        if (admobView != null)
            admobView.setVisibility(View.GONE);
        if (mopubView != null)
            mopubView.setVisibility(View.GONE);
    }

    /**
     * Same as the other show methods, but the MoPub view's height is also checked once it is
     * visible.
     */
    private void showMopubBanner() {

        mopubView.setVisibility(View.VISIBLE);
        bannerContainer.setVisibility(View.VISIBLE);
        bannerContainer.bringToFront();

        resizeMopubBanner();

        if (fallbackView != null)
            fallbackView.setVisibility(View.GONE);
        if (admobView != null)
            admobView.setVisibility(View.GONE);
        if (facebookView != null)
            facebookView.setVisibility(View.GONE);
    }

    /**
     * Raises the MoPub layout height to bannerHeightPx when it is below 90% of it. For example,
     * with bannerHeightPx 150 the threshold is 135: a WRAP_CONTENT value of -2, or a height of
     * 100, becomes 150, while 140 is kept.
     */
    private void resizeMopubBanner() {
        try {
            ViewGroup.LayoutParams params = mopubView.getLayoutParams();
            if (params != null) {
                if (params.height < bannerHeightPx * 0.9) {
                    params.height = bannerHeightPx;
                    mopubView.setLayoutParams(params);
                }
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Takes the head of the copied stack and starts the matching network: M for AdMob, F for
     * Facebook (only on Honeycomb or later once App.stackReady is set), and P for MoPub. An
     * unknown code or an unmet condition moves straight on to the next entry. Failure paths call
     * back here with the same list, so every entry is used up once and an empty or null list ends
     * the chain with no banner.
     */
    private void loadNextProvider(Activity activity, ArrayList<String> stackCopy) {

        if (stackCopy == null || stackCopy.isEmpty())
            return;
        String provider = stackCopy.get(0);
        // remove(Object) drops the first equal string, which is the head just read, so duplicates
        // further down stay for later attempts.
        stackCopy.remove(provider);

        if (provider.equals("M")) {
            loadAdmobBanner(activity, stackCopy);
        } else if (provider.equals("F") && isHoneycombOrLater() && App.stackReady) {
            loadFacebookBanner(activity, stackCopy);
        } else if (provider.equals("P") && isGingerbreadOrLater()) {
            loadMopubBanner(activity, stackCopy);
        } else {
            loadNextProvider(activity, stackCopy);
        }
    }


    /**
     * Replaces the MoPub listener with one tied to this attempt's remaining list before
     * requesting, so the result of this request reaches the right continuation.
     */
    private void loadMopubBanner(final Activity activity, ArrayList<String> stackCopy) {

        try {

            mopubView.setBannerAdListener(new MoPubView.BannerAdListener() {
                @Override
                public void onBannerLoaded(MoPubView banner) {

                    mopubLoaded = true;
                    if (shouldShow)
                        showMopubBanner();

                }

                @Override
                public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                    mopubLoaded = false;
                    mopubView.setVisibility(View.GONE);
                    loadNextProvider(activity, stackCopy);
                }

                @Override
                public void onBannerClicked(MoPubView banner) {
                }

                @Override
                public void onBannerExpanded(MoPubView banner) {
                }

                @Override
                public void onBannerCollapsed(MoPubView banner) {
                }

            });
            mopubView.loadAd();

        } catch (Throwable t) {
            mopubView.setVisibility(View.GONE);
            mopubLoaded = false;
            loadNextProvider(activity, stackCopy);
        }
    }

    /**
     * Same shape as the MoPub loader: the listener is bound to the remaining list, and a failure
     * callback or an exception hides the view and falls through to the next provider.
     */
    private void loadFacebookBanner(final Activity activity, ArrayList<String> stackCopy) {

        try {
            facebookView.setAdListener(new com.facebook.ads.AdListener() {

                @Override
                public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError error) {
                    // Ad failed to load, hide the ad view and try the next provider

                    facebookView.setVisibility(View.GONE);
                    facebookLoaded = false;
                    loadNextProvider(activity, stackCopy);

                }

                @Override
                public void onAdLoaded(com.facebook.ads.Ad ad) {

                    // Only a load event from the current facebookView counts; events from any
                    // other Ad object are ignored.
                    if (ad == facebookView) {
                        facebookLoaded = true;
                        if (shouldShow)
                            showFacebookBanner();
                    }

                }

                @Override
                public void onAdClicked(com.facebook.ads.Ad ad) {

                    // moves the interstitial timestamp one minute ahead
                    AdScheduler.lastInterstitialShownAt = (System.currentTimeMillis() + 60 * 1000);


                }
            });

            // Every Facebook banner attempt also asks AdScheduler to preload an interstitial
            // before the banner request is sent.
            AdScheduler.preloadInterstitial();


            facebookView.loadAd();

        } catch (Throwable t) {
            facebookView.setVisibility(View.GONE);
            facebookLoaded = false;
            loadNextProvider(activity, stackCopy);
        }

    }

    /**
     * Loads with a request built by AdScheduler; on failure, both the listener and the catch hide
     * the view and try the next provider with the same list.
     */
    private void loadAdmobBanner(final Activity activity, ArrayList<String> stackCopy) {

        try {
            admobView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The ad was loaded successfully
                    admobLoaded = true;
                    if (shouldShow)
                        showAdmobBanner();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // The ad attempt failed to load
                    admobView.setVisibility(View.GONE);
                    admobLoaded = false;
                    loadNextProvider(activity, stackCopy);
                }

                @Override
                public void onAdClosed() {
                    // When AdMob reports the ad closed, the current time is stored as
                    // AdScheduler.lastInterstitialShownAt.
                    AdScheduler.lastInterstitialShownAt = System.currentTimeMillis();
                }

            });
            admobView.loadAd(AdScheduler.buildAdRequest());
        } catch (Throwable t) {
            admobView.setVisibility(View.GONE);
            admobLoaded = false;
            loadNextProvider(activity, stackCopy);
        }

    }

    /**
     * Hides every view and the container and clears shouldShow, so later load callbacks keep the
     * banner hidden. The loaded flags stay set, so showBanner can display a loaded network again
     * without reloading.
     */
    public void hideBanners() {

        if (isGingerbreadOrLater()) {
            shouldShow = false;

            if (admobView != null)
                admobView.setVisibility(View.GONE);

            if (facebookView != null)
                facebookView.setVisibility(View.GONE);

            if (fallbackView != null)
                fallbackView.setVisibility(View.GONE);

            if (mopubView != null)
                mopubView.setVisibility(View.GONE);

            if (bannerContainer != null)
                bannerContainer.setVisibility(View.GONE);
        }
    }

    private boolean isGingerbreadOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    private boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public void onResume() {
        if (admobView != null)
            admobView.resume();
    }

    public void onPause() {
        if (admobView != null)
            admobView.pause();
    }

    /**
     * Destroys the network views and lets go of them and of the activity, so the next attach or show
     * sets up new views.
     */
    public void onDestroy() {
        if (admobView != null) {
            admobView.destroy();
            admobLoaded = false;
        }
        if (facebookView != null) {
            facebookView.destroy();
            facebookLoaded = false;
        }
        if (fallbackView != null) {
            fallbackView.setVisibility(View.GONE);
            fallbackLoaded = false;
        }
        if (mopubView != null) {
            mopubView.destroy();
            mopubLoaded = false;
        }


        // Runs while the fields still hold the views, so the container is hidden too, and it also
        // clears shouldShow.
        hideBanners();
        // With the views and activity null, the next attachActivity builds fresh views even for
        // the same activity.
        admobView = null;
        facebookView = null;
        mopubView = null;
        bannerContainer = null;
        activity = null;
    }
}
