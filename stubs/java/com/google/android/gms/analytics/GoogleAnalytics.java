// Stand-in for the Google Analytics SDK's entry point, with the calls App makes.
// Nothing is dispatched anywhere: the trackers it makes only log their hits.
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    /**
     * No-op here; the SDK sends screen views for activities.
     */
    public void enableAutoActivityReports(Application application) {
    }

    /**
     * Sets the dispatch period in seconds; nothing is dispatched here.
     */
    public void setLocalDispatchPeriod(int dispatchPeriod) {
    }

    /**
     * Sets dry run; every hit is only logged here anyway.
     */
    public void setDryRun(boolean dryRun) {
    }

    /**
     * Makes a tracker from its xml configuration (not read here).
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
