// Stand-in for the Google Analytics SDK's tracker, with the calls App makes. A sent hit
// is logged with android.util.Log under the tag "Tracker" together with the params set on the
// tracker, instead of being sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {

    private final Map<String, String> params = new LinkedHashMap<String, String>();
    private boolean exceptionReporting = false;
    private boolean advertisingIdCollection = false;

    Tracker() {
    }

    public void set(String key, String value) {
        params.put(key, value);
    }

    /**
     * Enables exception reporting.
     */
    public void enableExceptionReporting(boolean enabled) {
        // Only stored here; the SDK installs an uncaught exception handler.
        exceptionReporting = enabled;
    }

    /**
     * Enables advertising id collection.
     */
    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void send(Map<String, String> hit) {
        Log.i("Tracker", "params=" + params + " hit=" + hit);
    }
}
