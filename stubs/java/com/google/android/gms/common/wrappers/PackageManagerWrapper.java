// Stand-in for a Play services internal: a wrapper around a context's PackageManager.
package com.google.android.gms.common.wrappers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class PackageManagerWrapper {

    private final PackageManager packageManager;

    public PackageManagerWrapper(Context context) {
        this.packageManager = context.getPackageManager();
    }

    public ApplicationInfo getApplicationInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return packageManager.getApplicationInfo(packageName, flags);
    }
}
