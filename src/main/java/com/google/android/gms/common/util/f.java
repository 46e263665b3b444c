package com.google.android.gms.common.util;

import android.annotation.TargetApi;
import android.content.Context;

public final class f
{
  private static Boolean a;
  private static Boolean b;

  @TargetApi(20)
  public static boolean a(Context context)
  {
    // The result is cached for the life of the process, so the first Context passed decides it;
    // two threads may both compute it, with the same outcome.
    if (a == null)
    {
      boolean value;
      if ((m.g()) && (context.getPackageManager().hasSystemFeature("android.hardware.type.watch")))
        value = true;
      else
        value = false;
      a = Boolean.valueOf(value);
    }
    return a.booleanValue();
  }

  @TargetApi(21)
  public static boolean b(Context context)
  {
    // Cached like the watch check; false whenever m.i() does not hold.
    if (b == null)
    {
      boolean value;
      if ((m.i()) && (context.getPackageManager().hasSystemFeature("cn.google")))
        value = true;
      else
        value = false;
      b = Boolean.valueOf(value);
    }
    return b.booleanValue();
  }
}
