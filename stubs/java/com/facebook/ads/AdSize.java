// Stand-in for the Facebook Audience Network SDK's banner sizes: markers only; BannerAdHelper
// picks BANNER_HEIGHT_50 on phones and BANNER_HEIGHT_90 on tablets.
package com.facebook.ads;

public class AdSize {

    public static final AdSize BANNER_HEIGHT_50 = new AdSize();
    public static final AdSize BANNER_HEIGHT_90 = new AdSize();

    private AdSize() {
    }
}
