// Stands in for ExoPlayer v1 (com.google.android.exoplayer r1.5.x), which is not served here: only the members the app calls.
package com.google.android.exoplayer.util;

import android.os.Trace;

public final class TraceUtil {
  private TraceUtil() {}

  public static void beginSection(String sectionName) {
    // Calls Trace with no API-level check, unlike ExoPlayer's.
    Trace.beginSection(sectionName);
  }

  public static void endSection() {
    Trace.endSection();
  }
}
