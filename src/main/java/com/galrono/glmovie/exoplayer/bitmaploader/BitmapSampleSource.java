/*
 * Prefetches photo bitmaps for a clip timeline on a background ExoPlayer Loader and serves them to
 * the renderer by clip. One BitmapLoadable walks the clips from a start position and fills a
 * BitmapCache that is bounded by bytes or by item count. The loader thread blocks while the cache
 * is full, and playback eviction through releaseBefore or seekTo wakes it. A seek to an uncached
 * clip cancels the load and starts a new one at the seek position. An optional LruCache keeps
 * bitmaps that were already handed out, so they outlive eviction. Call startLoading before the
 * other loading methods and before release.
 */
package com.galrono.glmovie.exoplayer.bitmaploader;

import android.support.v4.util.LruCache;

import com.google.android.exoplayer.upstream.Loader;
import com.galrono.glmovie.exoplayer.clip.PhotoClip;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BitmapSampleSource implements Loader.Callback {
    private static final String tag = BitmapSampleSource.class.getSimpleName();

    private final List<PhotoClip> clips;
    private final long totalDurationUs;

    // Buffers
    private final long bufferSize;
    /**
     * Forward buffer shared between the playback thread and the loader thread, which is why its
     * methods are synchronized.
     */
    private final BitmapCache cache;

    // Cache
    private final long cacheSize;
    /**
     * Null when the configured cache size is zero or less. Otherwise it is sized in bytes through
     * sizeOf.
     */
    private final LruCache<PhotoClip, BitmapHolder> lruCache;

    // Loader
    private boolean prepared = false;
    private Loader loader;
    private final BitmapLoader bitmapLoader;
    private boolean loadingFinished = false;
    /**
     * Long.MIN_VALUE means no restart is pending, and the next load then starts from zero.
     */
    private long pendingPositionUs = Long.MIN_VALUE;

    public BitmapSampleSource(final List<PhotoClip> imageClips, LoaderOptions imageLoaderOption) {
        this.clips = new ArrayList<PhotoClip>(imageClips);
        this.bitmapLoader = imageLoaderOption.getOperation();
        this.bufferSize = imageLoaderOption.getBufferSize();
        // A positive buffer size caps the cache in bytes and makes the item limit of -1 unused.
        // Otherwise the byte cap is off and the cache holds at most one bitmap, because hasRoom
        // compares 1 > size.
        this.cache = new BitmapCache(bufferSize, bufferSize > 0 ? -1 : 1);

        this.cacheSize = imageLoaderOption.getCacheSize();
        if(cacheSize > 0) {
            // The int cast means a byte budget above Integer.MAX_VALUE does not fit.
            this.lruCache = new LruCache<PhotoClip, BitmapHolder>((int)cacheSize) {
                @Override
                protected int sizeOf(PhotoClip imageClipInfoe, BitmapHolder bitmapHolder) {
                    return bitmapHolder.bitmap.getByteCount();
                }
            };
        } else {
            this.lruCache = null;
        }

        // The list must not be empty. The end of the last clip is taken as the end of the
        // timeline, for example a clip at 8s lasting 2s gives 10s.
        final PhotoClip lastClip = imageClips.get(imageClips.size()-1);
        this.totalDurationUs = lastClip.getPlaybackPositionUs() + lastClip.getDurationUs();

        loadingFinished = false;
        pendingPositionUs = Long.MIN_VALUE;
    }

    /**
     * The position is not used. The method only starts a new load when none is running and loading
     * has not finished.
     */
    public void maybeContinueLoading(long positionUs) {
        if(!loadingFinished)
            loadNext();
    }

    /**
     * If the clip at the seek position, or the next clip when the position falls in a gap, is
     * already buffered, only the older entries are dropped and the current load goes on. Otherwise
     * buffering restarts at the seek position.
     */
    public void seekTo(long positionUs) {
        PhotoClip clip = findClipAt(positionUs);
        if(clip == null) {
            clip = findNextClip(positionUs);
        }
        if(clip != null && cache.containsClip(clip)) {
            cache.evictBefore(positionUs);
        } else {
            restartFrom(positionUs);
        }
    }

    /**
     * During a pending restart this reports the restart position. Otherwise it reports the end of
     * the latest buffered clip.
     */
    public long getBufferedPositionUs() {
        if(!loadingFinished) {
            if(pendingPositionUs != Long.MIN_VALUE) {
                if(pendingPositionUs < totalDurationUs)
                    return pendingPositionUs;
            } else {
                final long maxBufferedPositionUs = cache.getBufferedEndUs();
                if(maxBufferedPositionUs < totalDurationUs)
                    return maxBufferedPositionUs;
            }
        }
        // Returned once loading has finished or the buffered position has reached the end of the
        // timeline.
        return -3;
    }

    /**
     * The LruCache is checked first. A hit in the buffer is copied into it, so the bitmap stays
     * available after the buffer evicts it.
     */
    public BitmapHolder getBitmap(PhotoClip imageClipInfo) {
        BitmapHolder bitmapHolder = null;
        if(lruCache != null) {
            bitmapHolder = lruCache.get(imageClipInfo);
        }
        if(bitmapHolder == null) {
            bitmapHolder = cache.getBitmap(imageClipInfo);
            if(bitmapHolder != null && lruCache != null) {
                lruCache.put(imageClipInfo, bitmapHolder);
            }
        }
        return bitmapHolder;
    }

    public void releaseBefore(long positionUs, boolean force) {
        // Without force, clips ending at or before the position are always evicted. With force,
        // they are evicted only when the buffer is full.
        if(!force || ( force && !cache.hasRoom()) ) {
            cache.evictBefore(positionUs);
        }
    }

    /**
     * Does nothing if the source is already prepared. The Loader is created here, so release and
     * the seek path need this call first.
     */
    public void startLoading() {
        if(!prepared) {
            loader = new Loader(String.format("%s", tag));
            prepared = true;
            loadingFinished = false;

            loadNext();
        }
    }

    public void release() {
        loader.release();
        loader = null;
        prepared = false;
        // Every entry ends at or before bufferedEndUs, so this clears the buffer and resets its
        // end to zero.
        cache.evictBeforeBuffered();
        if(lruCache != null) {
            lruCache.evictAll();
        }
    }

    /**
     * The position is stored before cancelling so that onLoadCanceled can restart from it. If
     * nothing is loading, the buffer is cleared and loading starts at once.
     */
    private void restartFrom(long positionUs) {
        pendingPositionUs = positionUs;
        loadingFinished = false;
        if (loader.isLoading()) {
            loader.cancelLoading();
        } else {
            cache.evictBeforeBuffered();
            loadNext();
        }
    }

    /**
     * Starts a new load only when there is a loader, loading has not finished, and no load is
     * running. A pending position at or past the end of the timeline marks loading as finished
     * without starting a load.
     */
    private void loadNext() {
        if(loader != null && !loadingFinished && !loader.isLoading()) {
            BitmapLoadable loadable = null;
            if(pendingPositionUs == Long.MIN_VALUE) {
                loadable = createLoadable(0);
            } else if (pendingPositionUs < totalDurationUs){
                loadable = createLoadable(pendingPositionUs);
            }

            if(loadable != null) {
                pendingPositionUs = Long.MIN_VALUE;
                loader.startLoading(loadable, this);
            } else {
                loadingFinished = true;
                pendingPositionUs = Long.MIN_VALUE;
            }
        }
    }

    private BitmapLoadable createLoadable(final long startPositionUs) {
        return new BitmapLoadable(clips, cache, bitmapLoader, startPositionUs);
    }

    /**
     * Uses a half-open range. A clip from 2s lasting 3s covers 2s up to, but not including, 5s.
     */
    private PhotoClip findClipAt(long playbackPositionUs) {
        PhotoClip currClip = null;
        for(PhotoClip ci : clips) {
            if(ci.getPlaybackPositionUs() <= playbackPositionUs && playbackPositionUs < ci.getPlaybackPositionUs() +ci.getDurationUs()) {
                currClip = ci;
                break ;
            }
        }
        return currClip;
    }

    /**
     * Scans backwards and stops at the first clip that starts before the position. With sorted
     * starts 0s, 2s and 4s and a position of 3s, it returns the 4s clip. It returns null when
     * every clip starts earlier.
     */
    private PhotoClip findNextClip(final long playbackPositionUs) {
        PhotoClip imageClipInfo = null;
        for(int i = clips.size()-1 ; i >= 0 ; --i) {
            final PhotoClip curr = clips.get(i);
            if (curr.getPlaybackPositionUs() < playbackPositionUs)
                break;
            imageClipInfo = curr;
        }
        return imageClipInfo;
    }

    /**
     * A cancel that restartFrom triggered comes back here and restarts from the stored position.
     * After release has nulled the loader, a late cancel only clears the buffer.
     */
    @Override
    public void onLoadCanceled(Loader.Loadable loadable) {
        if(loader != null) {
            restartFrom(pendingPositionUs);
        } else {
            cache.evictBeforeBuffered();
        }
    }

    /**
     * Loading stays finished until a seek calls restartFrom.
     */
    @Override
    public void onLoadCompleted(Loader.Loadable loadable) {
        loadingFinished = true;
    }

    @Override
    public void onLoadError(Loader.Loadable loadable, IOException e) {

    }

    /**
     * Forward buffer keyed by clip. It tracks total bytes and the end time of the furthest
     * buffered clip.
     */
    private class BitmapCache {
        private Map<PhotoClip, BitmapHolder> holders = new HashMap<PhotoClip, BitmapHolder>();
        private long maxSizeBytes;
        private long maxItemCount;
        private long currentSizeBytes;
        private long bufferedEndUs;

        public BitmapCache(long maxSizeInByte, int maxItemCount) {
            this.maxSizeBytes = maxSizeInByte;
            this.maxItemCount = maxItemCount;
            bufferedEndUs = 0;
        }

        public synchronized long getBufferedEndUs() {
            return bufferedEndUs;
        }

        public synchronized boolean containsClip(PhotoClip imageClipInfo) {
            return holders.containsKey(imageClipInfo);
        }

        /**
         * Replacing a clip's bitmap first subtracts the old bitmap's bytes, so currentSizeBytes
         * counts each clip once.
         */
        public synchronized void putBitmap(PhotoClip imageClipInfo, BitmapHolder bitmapHolder) {
            if(holders.containsKey(imageClipInfo)) {
                currentSizeBytes -= holders.get(imageClipInfo).bitmap.getByteCount();
            }
            holders.put(imageClipInfo, bitmapHolder);
            currentSizeBytes += bitmapHolder.bitmap.getByteCount();

            bufferedEndUs = Math.max(imageClipInfo.getPlaybackPositionUs() + imageClipInfo.getDurationUs(), bufferedEndUs);
        }

        public synchronized BitmapHolder getBitmap(PhotoClip imageClipInfo) {
            return holders.containsKey(imageClipInfo) ? holders.get(imageClipInfo) : null;
        }

        public synchronized void evictBeforeBuffered() {
            evictBefore(bufferedEndUs);
        }

        /**
         * Removes clips whose end is at or before the position, so a clip from 0s to 2s goes at
         * 2s. notifyAll wakes a loader blocked in waitForSpace.
         */
        public synchronized void evictBefore(long positionUs) {
            Iterator<Map.Entry<PhotoClip, BitmapHolder>> it = holders.entrySet().iterator();
            while(it.hasNext()) {
                final PhotoClip imageClipInfo = it.next().getKey();
                if(imageClipInfo.getPlaybackPositionUs() + imageClipInfo.getDurationUs() <= positionUs) {
                    final BitmapHolder bitmapHolder = holders.get(imageClipInfo);
                    it.remove();
                    currentSizeBytes -= bitmapHolder.bitmap.getByteCount();
                }
            }
            // The cached end is recomputed only when the eviction reaches or passes it.
            if(positionUs >= bufferedEndUs) {
                recomputeBufferedEnd();
            }
            notifyAll();
        }

        /**
         * Blocks the loader thread until an eviction makes room.
         */
        public synchronized void waitForSpace() throws InterruptedException {
            while(!hasRoom()) {
                wait();
            }
        }

        /**
         * A positive byte cap takes priority. Otherwise the item count limit applies.
         */
        public synchronized boolean hasRoom() {
            boolean room = true;
            if(maxSizeBytes > 0)
                room = maxSizeBytes > currentSizeBytes;
            else
                room = maxItemCount > holders.size();
            return room;
        }

        private synchronized void recomputeBufferedEnd() {
            long pos = 0;
            Iterator<Map.Entry<PhotoClip, BitmapHolder>> it = holders.entrySet().iterator();
            while(it.hasNext()) {
                final PhotoClip imageClipInfo = it.next().getKey();
                pos = Math.max(imageClipInfo.getPlaybackPositionUs() + imageClipInfo.getDurationUs(), bufferedEndUs);
            }

            bufferedEndUs = pos;
        }
    }

    /**
     * The background task. It loads clips in list order and stores each one in the shared buffer.
     */
    private class BitmapLoadable implements Loader.Loadable {
        private List<PhotoClip> clips;
        private BitmapCache cache;
        private BitmapLoader operation;
        /**
         * Volatile because the playback thread sets it and the loader thread reads it.
         */
        private volatile boolean canceled;
        private long startPositionUs = 0;

        public BitmapLoadable(List<PhotoClip> imageClipInfoList, BitmapCache bitmapBuffers, BitmapLoader bitmapOperation, long startPositionUs) {
            this.clips = imageClipInfoList;
            this.cache = bitmapBuffers;
            this.operation = bitmapOperation;
            this.startPositionUs = startPositionUs;
        }

        @Override
        public void cancelLoad() {
            canceled = true;
        }

        @Override
        public boolean isLoadCanceled() {
            return canceled;
        }

        @Override
        public void load() throws IOException, InterruptedException {
            // The cancel flag is checked before each clip, so a cancel takes effect after the
            // current clip's decode finishes.
            for(int i = 0 ; i < clips.size() && !canceled ; ++i) {
                final PhotoClip imageClipInfo = clips.get(i);
                // Skips clips that end before the start position. A clip ending exactly at the
                // start position is still loaded.
                if(imageClipInfo.getPlaybackPositionUs() + imageClipInfo.getDurationUs() >= startPositionUs) {
                    // Waiting happens before decoding, so a full buffer never holds an extra
                    // decoded bitmap.
                    cache.waitForSpace();

                    BitmapHolder bitmapHolder = operation.load(imageClipInfo);
                    cache.putBitmap(imageClipInfo, bitmapHolder);
                }

            }
        }
    }
}
