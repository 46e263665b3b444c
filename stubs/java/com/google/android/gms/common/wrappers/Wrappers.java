// Stand-in for a Play services internal: hands out the package manager wrapper.
package com.google.android.gms.common.wrappers;

import android.content.Context;

public class Wrappers {

    public static PackageManagerWrapper packageManager(Context context) {
        return new PackageManagerWrapper(context);
    }
}
