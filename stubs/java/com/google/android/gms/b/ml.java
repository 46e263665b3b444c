// Stand-in for a Play services internal (obfuscated name "ml"): a wrapper around a context's
// PackageManager.
package com.google.android.gms.b;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ml {

    private final PackageManager packageManager;

    private ml(PackageManager packageManager) {
        this.packageManager = packageManager;
    }

    public static ml b(Context context) {
        return new ml(context.getPackageManager());
    }

    public ApplicationInfo a(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return packageManager.getApplicationInfo(packageName, flags);
    }
}
