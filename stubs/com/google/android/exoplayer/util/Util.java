// Stands in for ExoPlayer v1 (com.google.android.exoplayer r1.5.x), which is not served here: only the members the app calls.
package com.google.android.exoplayer.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;

public final class Util {
  public static final int SDK_INT = Build.VERSION.SDK_INT;
  public static final String DEVICE = Build.DEVICE;
  public static final String MANUFACTURER = Build.MANUFACTURER;
  public static final String MODEL = Build.MODEL;

  private Util() {}

  public static String getUserAgent(Context context, String applicationName) {
    String versionName;
    try {
      String packageName = context.getPackageName();
      PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
      versionName = info.versionName;
    } catch (NameNotFoundException | RuntimeException e) {
      versionName = "?";
    }
    // The library version is the fixed text 1.5.x, not ExoPlayer's real version number.
    return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE
        + ") ExoPlayerLib/1.5.x";
  }
}
