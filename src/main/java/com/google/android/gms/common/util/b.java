package com.google.android.gms.common.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.b.ml;

public class b
{
  public static boolean a()
  {
    return false;
  }

  @TargetApi(12)
  public static boolean a(Context context, String packageName)
  {
    boolean result = false;
    // The check runs only when m.b() holds, and is skipped for the Play services package itself
    // while a() is true; a() always returns false here, so that package is never skipped.
    if ((m.b()) && ((!"com.google.android.gms".equals(packageName)) || (!a())))
    {
      try
      {
        // 0x200000 is ApplicationInfo.FLAG_STOPPED
        if ((ml.b(context).a(packageName, 0).flags & 0x200000) != 0)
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
