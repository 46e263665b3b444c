package com.google.android.gms.common.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.common.wrappers.Wrappers;

public class ClientLibraryUtils
{
  /**
   * Always false here, so for the Play services package the check in isPackageStopped depends only
   * on the version.
   */
  public static boolean isPackageSide()
  {
    return false;
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
  public static boolean isPackageStopped(Context context, String packageName)
  {
    boolean result = false;
    // The check runs only from Honeycomb MR1 on, and is skipped for the Play services package
    // itself while isPackageSide() is true; it always returns false here, so that package is never
    // skipped.
    if ((PlatformVersion.isAtLeastHoneycombMR1()) && ((!"com.google.android.gms".equals(packageName)) || (!isPackageSide())))
    {
      try
      {
        // A package in the stopped state has FLAG_STOPPED set in its ApplicationInfo flags.
        if ((Wrappers.packageManager(context).getApplicationInfo(packageName, 0).flags & ApplicationInfo.FLAG_STOPPED) != 0)
          result = true;
      }
      catch (PackageManager.NameNotFoundException e)
      {
      }
    }
    // Returns false whenever the check is skipped or the package is not installed.
    return result;
  }
}
