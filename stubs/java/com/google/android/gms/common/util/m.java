// Stand-in for a Play services internal (obfuscated name "m"): the platform level checks its
// callers in this package make.
package com.google.android.gms.common.util;

import android.os.Build;

public final class m {

    /**
     * Honeycomb MR1 (API 12) or later.
     */
    public static boolean b() {
        return Build.VERSION.SDK_INT >= 12;
    }

    /**
     * KitKat Watch (API 20) or later.
     */
    public static boolean g() {
        return Build.VERSION.SDK_INT >= 20;
    }

    /**
     * Lollipop (API 21) or later.
     */
    public static boolean i() {
        return Build.VERSION.SDK_INT >= 21;
    }
}
