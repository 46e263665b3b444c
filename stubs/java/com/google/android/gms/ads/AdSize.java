// Stand-in for the AdMob SDK's banner sizes: only the size the project uses, as a marker.
package com.google.android.gms.ads;

public class AdSize {

    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
