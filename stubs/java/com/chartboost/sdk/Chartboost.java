// Stand-in for the Chartboost SDK: only the back-key hook. No Chartboost interstitial is ever on
// screen here, so it never consumes the key.
package com.chartboost.sdk;

public class Chartboost {

    public static boolean onBackPressed() {
        return false;
    }
}
