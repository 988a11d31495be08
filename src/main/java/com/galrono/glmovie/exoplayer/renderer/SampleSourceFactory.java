/*
 * Creates ExoPlayer ExtractorSampleSource objects that read a Uri through a DefaultUriDataSource.
 * The private constructor means instances come only from Builder, which fills in defaults for
 * buffer sizes, the event handler and the bandwidth meter. Every createSampleSource call builds
 * its own allocator and data source.
 */
package com.galrono.glmovie.exoplayer.renderer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class SampleSourceFactory {
  private Context context;
  private String userAgent;
  private int allocatorSize;
  private int sampleBufferSize;
  private com.google.android.exoplayer.extractor.ExtractorSampleSource.EventListener eventListener;
  private Handler handler;
  private com.google.android.exoplayer.upstream.BandwidthMeter bandwidthMeter;

  private SampleSourceFactory(Context context, String userAgent, int allocatorSize,
                              int sampleBufferSize, com.google.android.exoplayer.extractor.ExtractorSampleSource.EventListener eventListener, Handler handler,
                              com.google.android.exoplayer.upstream.BandwidthMeter bandwidthMeter) {
    this.context = context;
    this.userAgent = userAgent;
    this.allocatorSize = allocatorSize;
    this.sampleBufferSize = sampleBufferSize;
    this.eventListener = eventListener;
    this.handler = handler;
    this.bandwidthMeter = bandwidthMeter;
  }

  public com.google.android.exoplayer.extractor.ExtractorSampleSource createSampleSource(Uri uri) {
    // A new allocator per source means sources never share buffer memory. allocatorSize is the
    // segment size of each allocation, 65,536 bytes by default.
    com.google.android.exoplayer.upstream.Allocator allocator = new com.google.android.exoplayer.upstream.DefaultAllocator(allocatorSize);

    com.google.android.exoplayer.upstream.DataSource dataSource =
        new com.google.android.exoplayer.upstream.DefaultUriDataSource(context, bandwidthMeter, userAgent);

    // Event callbacks go to the handler and listener given at build time, with event source id 0.
    com.google.android.exoplayer.extractor.ExtractorSampleSource sampleSource = new com.google.android.exoplayer.extractor.ExtractorSampleSource(uri, dataSource, allocator,
        sampleBufferSize, handler, eventListener, 0);

    return sampleSource;
  }

  public static class Builder {
    /**
     * Default segment size: 64 × 1024 = 65,536 bytes.
     */
    private final int allocatorSegmentSize = 1 * 64 * 1024;
    private final int initialAllocationCount = 256;
    private Context context;
    private String userAgent;
    private int bufferSegmentSize = allocatorSegmentSize;
    /**
     * Default sample buffer: 256 segments of 65,536 bytes, which is 16,777,216 bytes (16 MiB).
     */
    private int sampleBufferSize = allocatorSegmentSize * 256;
    private com.google.android.exoplayer.extractor.ExtractorSampleSource.EventListener eventListener = null;
    private Handler handler = null;
    private com.google.android.exoplayer.upstream.BandwidthMeter bandwidthMeter = null;

    public Builder(Context context, String userAgent) {
      this.context = context;
      this.userAgent = userAgent;
    }

    public Builder setBufferSegmentSize(int bufferSegmentSize) {
      this.bufferSegmentSize = bufferSegmentSize;
      return this;
    }

    public Builder setSampleBufferSize(int sampleBufferSize) {
      this.sampleBufferSize = sampleBufferSize;
      return this;
    }

    public Builder setEventListener(com.google.android.exoplayer.extractor.ExtractorSampleSource.EventListener eventListener) {
      this.eventListener = eventListener;
      return this;
    }

    public Builder setHandler(Handler handler) {
      this.handler = handler;
      return this;
    }

    public Builder setBandwidthMeter(com.google.android.exoplayer.upstream.BandwidthMeter bandwidthMeter) {
      this.bandwidthMeter = bandwidthMeter;
      return this;
    }

    public SampleSourceFactory build() {
      // Without a handler, events are posted on the main looper, and the default
      // DefaultBandwidthMeter uses that same handler with no listener.
      final Handler handler = this.handler != null ? this.handler : new Handler(Looper.getMainLooper());
      return new SampleSourceFactory(context, userAgent, bufferSegmentSize,
          sampleBufferSize, eventListener, handler,
          this.bandwidthMeter != null ? this.bandwidthMeter : new com.google.android.exoplayer.upstream.DefaultBandwidthMeter(handler, null));
    }
  }
}
