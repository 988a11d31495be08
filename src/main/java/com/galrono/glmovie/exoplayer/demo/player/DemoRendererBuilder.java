/*
 * Stores the Context, user agent and Uri given at construction, and implements the RendererBuilder
 * cancel hook as a no-op; DemoPlayer.release calls that hook.
 */
package com.galrono.glmovie.exoplayer.demo.player;

import android.content.Context;
import android.net.Uri;

public class DemoRendererBuilder implements DemoPlayer.RendererBuilder {

  private final Context context;
  private final String userAgent;
  private final Uri uri;

  public DemoRendererBuilder(Context context, String userAgent, Uri uri) {
    this.context = context;
    this.userAgent = userAgent;
    this.uri = uri;
  }

  @Override
  public void cancel() {

  }
}
