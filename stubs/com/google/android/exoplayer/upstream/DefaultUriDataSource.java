// Stands in for ExoPlayer v1 (com.google.android.exoplayer r1.5.x), which is not served here: only the members the app calls.
// Keeps the context so ExtractorSampleSource can open file, content and asset URIs.
package com.google.android.exoplayer.upstream;

import android.content.Context;

public final class DefaultUriDataSource implements DataSource {
  private final Context context;
  private final TransferListener listener;
  private final String userAgent;

  /**
   * userAgent is kept but never used here, while ExoPlayer sends it with HTTP requests.
   */
  public DefaultUriDataSource(Context context, TransferListener listener, String userAgent) {
    this.context = context;
    this.listener = listener;
    this.userAgent = userAgent;
  }

  /** Stand-in accessor for ExtractorSampleSource. */
  public Context getContext() {
    return context;
  }

  /** Stand-in accessor for ExtractorSampleSource. */
  public TransferListener getTransferListener() {
    return listener;
  }
}
