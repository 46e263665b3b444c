package com.fendenix.poool.billliard1.utils;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

/**
 * Loads interstitials from the networks in App.interstitialStack and shows one when the activity
 * asks, at most once every minWaitBetweenInterstitialsMs. It also holds the ad counters that App
 * sets from the config and GameActivity reads.
 */
public class AdScheduler {

    // Game-end banner: shown every maxAdRetries finished games, from game maxAdShows on.
    public static int maxAdShows = 3;
    public static int maxAdRetries = 4;

    // Set by App from the config. Interstitial after a game: from game maxWaitCount on, every
    // maxNetworkCount games, nextAdDelayMillis after the game ends. Banner on the back key: from
    // press maxAdLoads on, every maxAdFailures presses.
    public static int maxWaitCount, maxNetworkCount;
    public static long nextAdDelayMillis;
    public static int maxAdLoads, maxAdFailures;

    public static String primaryAdUnitId, secondaryAdUnitId;
    public static long minWaitBetweenInterstitialsMs, showInterstitialAfterProgressbarMs;
    // BannerAdHelper also moves it, so banner clicks and closes delay the next interstitial.
    public static long lastInterstitialShownAt = 0;

    // The instance last attached, for preloadInterstitial.
    private static AdScheduler current;

    // adPending: an interstitial was asked for and shows as soon as one is loaded. adShown: one
    // was shown since GameActivity last cleared it. loaded: one is ready to show.
    public boolean adPending = false;
    public boolean adShown = false;
    public boolean loaded = false;

    private Activity activity;
    private InterstitialAd interstitial;
    private boolean loading = false;
    private boolean paused = false;

    /**
     * With preload set, loading starts at once.
     */
    public AdScheduler(Activity activity, boolean preload) {
        attach(activity, preload);
    }

    public static void preloadInterstitial() {
        if (current != null)
            current.load();
    }

    public static AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }

    public void attach(Activity activity) {
        attach(activity, false);
    }

    public void attach(Activity activity, boolean preload) {
        this.activity = activity;
        current = this;
        if (preload)
            load();
    }

    /**
     * A stopped activity is no longer used to load; a loaded interstitial stays ready.
     */
    public void detach(Activity activity) {
        // An older activity stopping after a newer one attached leaves the newer one in place.
        if (activity == this.activity)
            this.activity = null;
    }

    /**
     * Nothing shows while the activity is paused, not even a pending interstitial that loads.
     */
    public void pause(Activity activity) {
        // The activity argument is not used.
        paused = true;
    }

    public void resume(Activity activity) {
        this.activity = activity;
        paused = false;
    }

    /**
     * Drops the interstitial, so its late callbacks are ignored. A newer activity already attached
     * keeps it: an activity is detached (onStop) before it is destroyed.
     */
    public void destroy(Activity activity) {
        // With no activity attached, destroy also clears the state.
        if (this.activity == null || this.activity == activity) {
            this.activity = null;
            interstitial = null;
            loading = false;
            loaded = false;
            adPending = false;
        }
    }

    public void cancelPending() {
        adPending = false;
    }

    /**
     * Shows the loaded interstitial unless the last one was shown less than
     * minWaitBetweenInterstitialsMs ago. With none loaded, it becomes pending and a load starts.
     */
    public void showInterstitial(Activity activity) {
        // The activity is stored before load(), which returns at once without one.
        this.activity = activity;
        if (loaded) {
            // A loaded ad asked for before the wait has passed is neither shown nor made pending.
            if (canShow())
                show();
        } else {
            adPending = true;
            load();
        }
    }

    private boolean canShow() {
        // For example, with a wait of 60000 ms and the last ad shown 30000 ms ago, this is false.
        // Starting from 0, the first ad passes unless the wait exceeds the clock.
        return !paused && System.currentTimeMillis() - lastInterstitialShownAt >= minWaitBetweenInterstitialsMs;
    }

    private void show() {
        // The flags are cleared before load(), whose loaded check would otherwise return at once.
        interstitial.show();
        adShown = true;
        adPending = false;
        loaded = false;
        lastInterstitialShownAt = System.currentTimeMillis();
        AnalyticsTracker.trackInterstitialEvent("shown");
        // Loads the next one straight away.
        load();
    }

    /**
     * Does nothing while an interstitial is loaded or loading, with no activity, or offline.
     */
    private void load() {
        // The loading flag keeps two load passes from overlapping.
        if (loaded || loading || activity == null || !NetworkUtils.isNetworkConnected())
            return;
        loading = true;
        AnalyticsTracker.trackInterstitialEvent("req");
        // Works on a copy, as BannerAdHelper does, so App.interstitialStack never changes.
        loadNextProvider(new ArrayList<String>(App.interstitialStack));
    }

    /**
     * Takes the head of the list and tries it. Only "M" (AdMob) has a network here; other codes
     * are skipped. The pass ends, with nothing loaded, when the list is empty.
     */
    private void loadNextProvider(ArrayList<String> stackCopy) {
        if (stackCopy.isEmpty()) {
            loading = false;
            return;
        }
        // Entries are tried in list order, head first.
        String provider = stackCopy.remove(0);
        if (provider.equals("M"))
            loadAdmob(stackCopy, primaryAdUnitId, true);
        else
            loadNextProvider(stackCopy);
    }

    /**
     * A failure with the primary id retries once with the secondary id, then goes on with the
     * rest of the list.
     */
    private void loadAdmob(final ArrayList<String> stackCopy, String adUnitId, final boolean primary) {
        final InterstitialAd ad = new InterstitialAd(activity);
        ad.setAdUnitId(adUnitId);
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // A newer ad or destroy() replaced this one, so this callback changes nothing.
                if (ad != interstitial)
                    return;
                loading = false;
                loaded = true;
                AnalyticsTracker.trackInterstitialEvent("loaded");
                // If the wait has not passed, the ad stays loaded and pending until the next
                // showInterstitial.
                if (adPending && canShow())
                    show();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (ad != interstitial)
                    return;
                AnalyticsTracker.trackInterstitialEvent("fail_" + NetworkUtils.getErrorMessage(errorCode));
                // Each "M" entry tries the primary id, then the secondary id, then moves on.
                if (primary)
                    loadAdmob(stackCopy, secondaryAdUnitId, false);
                else
                    loadNextProvider(stackCopy);
            }
        });
        // Set before loadAd, so any callback from this ad passes the identity check.
        interstitial = ad;
        ad.loadAd(buildAdRequest());
    }
}
