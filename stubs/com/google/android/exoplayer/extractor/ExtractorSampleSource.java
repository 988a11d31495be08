// Stands in for ExoPlayer v1 (com.google.android.exoplayer r1.5.x), which is not served here: only the members the app calls.
// Reads samples through android.media.MediaExtractor (file, content and file:///android_asset/
// URIs) instead of ExoPlayer's own extractors.
package com.google.android.exoplayer.extractor;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaExtractor;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.C;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.SampleSource.SampleSourceReader;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.upstream.TransferListener;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class ExtractorSampleSource implements SampleSource, SampleSourceReader {

  public interface EventListener {
    void onLoadError(int sourceId, IOException e);
  }

  private static final String ASSET_PREFIX = "/android_asset/";

  private final Uri uri;
  private final DataSource dataSource;
  private final Handler eventHandler;
  private final EventListener eventListener;
  private final int eventSourceId;

  private MediaExtractor extractor;
  private MediaFormat[] trackFormats;
  private boolean[] trackEnabled;
  private boolean[] pendingFormat;
  private boolean[] pendingDiscontinuity;
  private long pendingResetPositionUs = Long.MIN_VALUE;
  private boolean prepared;
  private int enabledTrackCount;
  private int remainingReleaseCount;
  private IOException currentLoadableException;
  private boolean endOfStream;

  /**
   * The allocator and requestedBufferSize are ignored here, while ExoPlayer buffers loaded data in
   * allocations from that allocator, up to that size.
   */
  public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator,
      int requestedBufferSize, Handler eventHandler, EventListener eventListener,
      int eventSourceId) {
    this.uri = uri;
    this.dataSource = dataSource;
    this.eventHandler = eventHandler;
    this.eventListener = eventListener;
    this.eventSourceId = eventSourceId;
  }

  @Override
  public SampleSourceReader register() {
    remainingReleaseCount++;
    return this;
  }

  @Override
  public boolean prepare(long positionUs) {
    if (prepared) {
      return true;
    }
    // A failed prepare is never retried, and maybeThrowError keeps throwing that error, unlike
    // ExoPlayer, which retries failed loads before it reports the error.
    if (currentLoadableException != null) {
      return false;
    }
    MediaExtractor newExtractor = new MediaExtractor();
    TransferListener transferListener = dataSource instanceof DefaultUriDataSource
        ? ((DefaultUriDataSource) dataSource).getTransferListener() : null;
    try {
      // The listener hears only this start and end and never byte counts, so a bandwidth meter
      // sees no bytes, while ExoPlayer's data sources report each read.
      if (transferListener != null) {
        transferListener.onTransferStart();
      }
      setDataSource(newExtractor);
      int trackCount = newExtractor.getTrackCount();
      trackFormats = new MediaFormat[trackCount];
      for (int i = 0; i < trackCount; i++) {
        trackFormats[i] = MediaFormat.createFromFrameworkMediaFormat(Integer.toString(i),
            newExtractor.getTrackFormat(i));
      }
    } catch (IOException | RuntimeException e) {
      newExtractor.release();
      final IOException error = e instanceof IOException ? (IOException) e : new IOException(e);
      currentLoadableException = error;
      notifyLoadError(error);
      return false;
    } finally {
      if (transferListener != null) {
        transferListener.onTransferEnd();
      }
    }
    extractor = newExtractor;
    trackEnabled = new boolean[trackFormats.length];
    pendingFormat = new boolean[trackFormats.length];
    pendingDiscontinuity = new boolean[trackFormats.length];
    prepared = true;
    return true;
  }

  private void setDataSource(MediaExtractor mediaExtractor) throws IOException {
    Context context = dataSource instanceof DefaultUriDataSource
        ? ((DefaultUriDataSource) dataSource).getContext() : null;
    String path = uri.getPath();
    if ("file".equals(uri.getScheme()) && path != null && path.startsWith(ASSET_PREFIX)
        && context != null) {
      AssetFileDescriptor fd =
          context.getAssets().openFd(path.substring(ASSET_PREFIX.length()));
      try {
        mediaExtractor.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
      } finally {
        fd.close();
      }
    } else if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
      mediaExtractor.setDataSource(path);
    } else if (context != null) {
      mediaExtractor.setDataSource(context, uri, null);
    } else {
      mediaExtractor.setDataSource(uri.toString());
    }
  }

  @Override
  public int getTrackCount() {
    return trackFormats.length;
  }

  @Override
  public MediaFormat getFormat(int track) {
    return trackFormats[track];
  }

  @Override
  public void enable(int track, long positionUs) {
    enabledTrackCount++;
    trackEnabled[track] = true;
    pendingFormat[track] = true;
    pendingDiscontinuity[track] = false;
    extractor.selectTrack(track);
    if (enabledTrackCount == 1) {
      seekToUsInternal(positionUs);
    }
  }

  @Override
  public void disable(int track) {
    enabledTrackCount--;
    trackEnabled[track] = false;
    extractor.unselectTrack(track);
  }

  @Override
  public boolean continueBuffering(int track, long playbackPositionUs) {
    return true;
  }

  @Override
  public long readDiscontinuity(int track) {
    if (pendingDiscontinuity[track]) {
      pendingDiscontinuity[track] = false;
      return pendingResetPositionUs;
    }
    return NO_DISCONTINUITY;
  }

  @Override
  public int readData(int track, long playbackPositionUs, MediaFormatHolder formatHolder,
      SampleHolder sampleHolder) {
    if (pendingDiscontinuity[track]) {
      return NOTHING_READ;
    }
    if (pendingFormat[track]) {
      formatHolder.format = trackFormats[track];
      pendingFormat[track] = false;
      return FORMAT_READ;
    }
    if (endOfStream) {
      return END_OF_STREAM;
    }
    int sampleTrack = extractor.getSampleTrackIndex();
    if (sampleTrack < 0) {
      endOfStream = true;
      return END_OF_STREAM;
    }
    // One extractor gives samples in file order, so a track gets NOTHING_READ while another
    // enabled track's sample is next, while ExoPlayer keeps a queue per track.
    if (sampleTrack != track) {
      if (!trackEnabled[sampleTrack]) {
        extractor.advance();
      }
      return NOTHING_READ;
    }
    long sampleSize = extractor.getSampleSize();
    int size = sampleSize > 0 ? (int) sampleSize : 64 * 1024;
    if (sampleHolder.data == null || sampleHolder.data.capacity() - sampleHolder.data.position()
        < size) {
      sampleHolder.ensureSpaceForWrite(size);
    }
    ByteBuffer data = sampleHolder.data;
    int read = 0;
    if (data != null) {
      int position = data.position();
      read = extractor.readSampleData(data, position);
      if (read < 0) {
        read = 0;
      }
      data.position(position + read);
    }
    sampleHolder.size = read;
    sampleHolder.timeUs = extractor.getSampleTime();
    int flags = extractor.getSampleFlags();
    sampleHolder.flags = (flags & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? C.SAMPLE_FLAG_SYNC : 0;
    if ((flags & MediaExtractor.SAMPLE_FLAG_ENCRYPTED) != 0) {
      sampleHolder.flags |= C.SAMPLE_FLAG_ENCRYPTED;
      extractor.getSampleCryptoInfo(sampleHolder.cryptoInfo);
    }
    if (pendingResetPositionUs != Long.MIN_VALUE && sampleHolder.timeUs < pendingResetPositionUs) {
      sampleHolder.flags |= C.SAMPLE_FLAG_DECODE_ONLY;
    }
    if (!extractor.advance()) {
      endOfStream = true;
    }
    return SAMPLE_READ;
  }

  @Override
  public void maybeThrowError() throws IOException {
    if (currentLoadableException != null) {
      throw currentLoadableException;
    }
  }

  @Override
  public void seekToUs(long positionUs) {
    seekToUsInternal(positionUs);
    for (int i = 0; i < pendingDiscontinuity.length; i++) {
      if (trackEnabled[i]) {
        pendingDiscontinuity[i] = true;
      }
    }
  }

  private void seekToUsInternal(long positionUs) {
    pendingResetPositionUs = positionUs;
    endOfStream = false;
    extractor.seekTo(positionUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
  }

  @Override
  public long getBufferedPositionUs() {
    // Local media: everything counts as buffered.
    return -3; // TrackRenderer.END_OF_TRACK_US
  }

  @Override
  public void release() {
    remainingReleaseCount--;
    if (remainingReleaseCount == 0 && extractor != null) {
      extractor.release();
      extractor = null;
    }
  }

  private void notifyLoadError(final IOException e) {
    if (eventHandler != null && eventListener != null) {
      eventHandler.post(new Runnable() {
        @Override
        public void run() {
          eventListener.onLoadError(eventSourceId, e);
        }
      });
    }
  }
}
