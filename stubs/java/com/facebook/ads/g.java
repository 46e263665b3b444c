// Stand-in for the Facebook Audience Network SDK's banner sizes (obfuscated name "g"): markers
// only; "c" is the phone banner and "d" the tablet banner, as BannerAdHelper picks them.
package com.facebook.ads;

public class g {

    public static final g c = new g();
    public static final g d = new g();

    private g() {
    }
}
