/*
 * Answers two device-feature questions: whether the device reports a watch feature, and whether it
 * reports "cn.google". Each answer is computed on the first call and kept in a static Boolean for
 * the life of the process.
 */
package com.google.android.gms.common.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

public final class DeviceProperties
{
  private static Boolean wearable;
  private static Boolean sidewinder;

  @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
  public static boolean isWearable(Context context)
  {
    // Null means not yet asked. Below KitKat Watch the && skips the package manager and stores
    // false, and later calls ignore their context.
    if (wearable == null)
      wearable = Boolean.valueOf((PlatformVersion.isAtLeastKitKatWatch()) && (context.getPackageManager().hasSystemFeature("android.hardware.type.watch")));
    return wearable.booleanValue();
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public static boolean isSidewinder(Context context)
  {
    // Cached like the watch check; false before Lollipop.
    if (sidewinder == null)
      sidewinder = Boolean.valueOf((PlatformVersion.isAtLeastLollipop()) && (context.getPackageManager().hasSystemFeature("cn.google")));
    return sidewinder.booleanValue();
  }
}
