/*
 * Plays a list of clips as one track, where each group of clips cut from the same media file is
 * read through one wrapped SampleSourceReader. ClipSourceReader converts every position between
 * playback time and file time using each clip's playback position, seek start and duration.
 * doPrepare keeps only the tracks the subclass supports, onEnabled enables one of them, and
 * doSomeWork and seekTo call maybeSwitchClip to build a new reader when the position lands in a
 * clip held by another source. Readers must be prepared before they are enabled, and enabled
 * before doSomeWork, seekTo or readData run.
 */
package com.galrono.glmovie.exoplayer.renderer;

import android.net.Uri;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.galrono.common.util.AppUtils.Logger;
import com.galrono.glmovie.exoplayer.clip.Clip;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

// 这个renderer用来管理多个clip, 一个sampleTrackRenderer中包含了多个clip的数据
public abstract class ClipSampleRenderer extends ClipTrackRenderer {

    private static final String TAG = ClipSampleRenderer.class.getSimpleName();

    /**
     * Reader used by prepare, getFormat and release; fallback and maybeSwitchClip replace it.
     */
    private ClipSourceReader currentSource;
    private SampleSourceFactory sourceFactory;
    protected final long noPositionUs = -1;
    /**
     * Maps a renderer track index to a source track index, holding only supported tracks; rebuilt
     * on every successful doPrepare.
     */
    private int[] trackIndices;
    /**
     * Source track index, already translated through trackIndices, of the enabled track.
     */
    private int activeTrack;
    /**
     * Reader of the enabled track: null before onEnabled and after onDisabled. Reads, seeks and
     * buffering all go through it.
     */
    private ClipSourceReader activeSource;
    /**
     * Clip last switched to; maybeSwitchClip compares it by identity.
     */
    private Clip currentClip = null;
    /**
     * Set while fallback runs, so the doPrepare that fallback calls cannot start a second nested
     * replacement.
     */
    boolean fallbackTried = false;

    /**
     * clips must be non-empty because the first one opens the initial reader; that reader covers
     * the first clip and its siblings and is not prepared here.
     */
    public ClipSampleRenderer(List<Clip> clips, long totalDurationUs, SampleSourceFactory sampleSourceFactory,
                    boolean syncEncoding) {
        super(clips, totalDurationUs, syncEncoding);
        currentClip = clips.get(0);
        sourceFactory = sampleSourceFactory;
        ExtractorSampleSource sampleSource = sourceFactory.createSampleSource(currentClip.getUri());
        List<Clip> siblingClips = getSiblingClips(currentClip);
        currentSource = new ClipSourceReader(sampleSource.register(), siblingClips);
    }

    @Override
    protected final boolean doPrepare(long positionUs) throws ExoPlaybackException {
        Logger.debug(TAG, String.format("%s [%08X] doPrepare %d", this.getClass().getSimpleName(), this.hashCode(), positionUs));

        // The position is mapped to file time first; false means the wrapped source is not ready
        // yet and the caller must call again.
        boolean prepared = currentSource.prepare(positionUs);
        if (!prepared) {
            return false;
        } else {

            // Sized for all source tracks, then trimmed: with 3 tracks where only index 2 is
            // supported, trackIndices becomes {2}.
            int[] trackIndices_ = new int[currentSource.getTrackCount()];
            int trackCount = 0;
            int sourceTrackCount = currentSource.getTrackCount();
            for(int i = 0; i < sourceTrackCount; i++) {
                MediaFormat format = currentSource.getFormat(i);
                boolean handledTrack;
                try {
                    handledTrack = isFormatSupported(format);
                } catch (MediaCodecUtil.DecoderQueryException e) {
                    // Decoder query failures surface as playback errors.
                    throw new ExoPlaybackException(e);
                }

                if (handledTrack) {
                    trackIndices_[trackCount++] = i ;
                }
            }

            trackIndices = Arrays.copyOf(trackIndices_, trackCount);
            // With no usable track, fallback tries the clip at this position in another file. true
            // is still returned; if fallback finds no clip, trackIndices stays empty and
            // getTrackCount reports 0.
            if (trackIndices.length == 0) {
                fallback(positionUs);
            }

            return true;
        }
    }

    // 当前source没有可处理的track时, 换到该位置对应clip的source重新准备
    protected void fallback(long playbackPositionUs) throws ExoPlaybackException {
        // A call nested through the doPrepare below skips this block, so each outer call replaces
        // the source at most once.
        if (!fallbackTried) {
            Logger.debug(TAG, String.format("%s [%08X] try fallback clips %d", this.getClass().getSimpleName(), this.hashCode(), playbackPositionUs));

            fallbackTried = true;
            replaceClips(currentSource.clips);
            // If no clip covers the position, the next clip after it is used.
            Clip clipInfo = findClipAt(playbackPositionUs);
            if (clipInfo == null) {
                clipInfo = findNextClip(playbackPositionUs);
            }
            // 重新创建currentSource, 准备
            if (clipInfo != null) {
                // The old reader is released before the new one is created.
                currentSource.release();
                currentSource = null;
                ExtractorSampleSource sampleSource = sourceFactory.createSampleSource(clipInfo.getUri());
                List<Clip> siblingClips = getSiblingClips(clipInfo);
                currentSource = new ClipSourceReader(sampleSource.register(), siblingClips);
                // 重新准备
                while (!doPrepare(playbackPositionUs)) {

                }
            }
        }
        // Cleared even when the block was skipped, so a later outer call can try again.
        fallbackTried = false;

    }


    @Override
    protected void onEnabled(int track, long positionUs, boolean joining) throws ExoPlaybackException {
        Logger.debug(TAG, String.format("%s [%08X] onEnabled %d", this.getClass().getSimpleName(), this.hashCode(), positionUs));

        // Default mapPosition leaves the position unchanged; subclasses may shift it.
        long seekUs = mapPosition(positionUs);

        activeSource = currentSource;
        // track counts only supported tracks, so it is translated to the source's own index.
        activeTrack = trackIndices[track];
        // Throws IllegalStateException if seekUs lies past this source's last clip.
        activeSource.enable(activeTrack, seekUs);

        notifyPosition(seekUs);
    }


    @Override
    protected final void seekTo(long positionUs) throws ExoPlaybackException {
        Logger.debugWithThread(TAG, "SampleSourceTrackRenderer seekTo " + positionUs);

        long seekUs = mapPosition(positionUs);
        // Inside this source's span the reader seeks in place and currentClip is left for
        // doSomeWork to update; otherwise maybeSwitchClip may build a new reader.
        if (activeSource.containsPosition(seekUs)) {
            activeSource.seekToUs(seekUs);
            syncDiscontinuity(seekUs);
        } else {
            maybeSwitchClip(seekUs);
        }
    }


    @Override
    protected final void doSomeWork(long playbackPositionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        super.doSomeWork(playbackPositionUs, elapsedRealtimeUs);

        Logger.debugWithThread(TAG, String.format("SampleSourceTrackRenderer doSomeWork %d, state %d", playbackPositionUs, getState()));

        long seekUs = mapPosition(playbackPositionUs);
        // The result is not used; what matters is that activeSource may now be a new reader
        // positioned at seekUs.
        if (maybeSwitchClip(seekUs)) {
        }

        // Counts as ready once the position is past this source's last clip.
        boolean sourceIsReady = activeSource.continueBuffering(activeTrack, seekUs);
        // 检查是否有不连续, 然后再读取数据
        long discontinuityUs = syncDiscontinuity(seekUs);

        doRender(discontinuityUs, elapsedRealtimeUs, sourceIsReady);

    }

    @Override
    protected long getBufferedPositionUs() {
        // Already converted to playback time, or one of the sentinel values.
        long bufferedPositionUs = activeSource.getBufferedPositionUs();
        return bufferedPositionUs;
    }

    @Override
    protected void maybeThrowError() throws ExoPlaybackException {
        // Before onEnabled activeSource is null, so errors come from the reader being prepared.
        if (activeSource != null) {
            maybeThrowSourceError(activeSource);
        } else {
            maybeThrowSourceError(currentSource);
        }
    }

    @Override
    protected void onDisabled() throws ExoPlaybackException {
        Logger.debug(TAG, String.format("%s [%08X] onDisabled", this.getClass().getSimpleName(), this.hashCode()));

        // Only disables the track; the reader itself is released in onReleased.
        activeSource.disable(activeTrack);
        activeSource = null;
        currentClip = null;
    }

    @Override
    protected void onReleased() throws ExoPlaybackException {
        // After onEnabled, currentSource and activeSource are the same reader, so releasing one
        // releases both.
        currentSource.release();
    }

    @Override
    protected final int getTrackCount() {
        return trackIndices.length;
    }

    @Override
    protected final MediaFormat getFormat(int track) {
        // Uses currentSource because formats are queried after doPrepare and before any track is
        // enabled.
        return currentSource.getFormat(trackIndices[track]);
    }

    protected abstract boolean isFormatSupported(MediaFormat format) throws MediaCodecUtil.DecoderQueryException;

    protected long mapPosition(long positionUs) {
        return positionUs;
    }

    protected abstract void doRender(long positionUs, long elapsedRealtimeUs,
                                     boolean sourceIsReady) throws ExoPlaybackException;

    protected abstract void notifyPosition(long positionUs) throws ExoPlaybackException;

    /**
     * Returns -1 when the position is past this source's last clip; only valid while a track is
     * enabled.
     */
    protected final int readData(long positionUs, MediaFormatHolder formatHolder, SampleHolder sampleHolder) {
        return activeSource.readData(activeTrack, positionUs, formatHolder, sampleHolder);
    }

    private long syncDiscontinuity(long seekPositionUs) throws ExoPlaybackException {
        // Long.MIN_VALUE means no discontinuity; any other value has already been mapped to
        // playback time, and is -1 if it falls outside every clip.
        long discontinuityUs = activeSource.readDiscontinuity(activeTrack);
        if (discontinuityUs != Long.MIN_VALUE) {
            notifyPosition(discontinuityUs);
        } else {
            discontinuityUs = seekPositionUs;
        }
        return discontinuityUs;
    }

    // 检查此TrackRenderer中的SourceReader是否正确，如果出错抛出异常
    private void maybeThrowSourceError(SampleSource.SampleSourceReader sourceReader) throws ExoPlaybackException {
        try {
            sourceReader.maybeThrowError();
        } catch (IOException e) {
            throw new ExoPlaybackException(e);
        }
    }


    /**
     * 切换到positionUs所在的clip, 当clip不在当前source中时创建新的source
     */
    private boolean maybeSwitchClip(long positionUs) throws ExoPlaybackException {
        // Returns false and changes nothing when no clip covers or follows the position.
        Clip newClip = findClipAt(positionUs);
        if (newClip == null) {
            newClip = findNextClip(positionUs);
        }
        if (newClip != null) {
            boolean switchedClip;
            // Identity comparison: an equal but distinct Clip object still counts as a switch.
            if (currentClip == null || currentClip != newClip) {
                switchedClip = true;
                Logger.debug(TAG, "maybeSeekToNewSourceOrClip, new clip");
            } else {
                switchedClip = false;
            }

            ClipSourceReader newSource = null;
            if (activeSource == null) {
                throw new IllegalStateException("No existing enabled SampleSource" );
            } else {
                // A new reader is needed when the file differs from the one named by the active
                // reader's first clip, or when the file matches but the clip is not among its
                // siblings.
                if (activeSource.getUri().compareTo(newClip.getUri()) != 0 ||
                        !activeSource.containsClip(newClip)) {
                    Logger.debug(TAG, "maybeSeekToNewSourceOrClip, different uri, new source");

                    ExtractorSampleSource sampleSource = sourceFactory.createSampleSource(newClip.getUri());
                    List<Clip> siblingClips = getSiblingClips(newClip);
                    newSource = new ClipSourceReader(sampleSource.register(), siblingClips);
                }
            }

            if (newSource != null) {
                // The old reader is disabled and released first; activeSource stays null until
                // onEnabled below sets it.
                activeSource.disable(activeTrack);
                activeSource.release();
                activeSource = null;
                currentSource = newSource;
                Logger.debug(TAG, "maybeSeekToNewSourceOrClip: getState "+getState());
                // Re-prepares only if the renderer had already been prepared, busy-waiting as
                // fallback does.
                if (getState() >= STATE_PREPARED) {
                    while (!doPrepare(positionUs)) { ;}
                }
                // Looked up again because doPrepare may have run fallback, which replaces the
                // clips.
                newClip = findClipAt(positionUs);
                if (newClip == null) {
                    newClip = findNextClip(positionUs);
                }
                Logger.debug(TAG, "maybeSeekToNewSourceOrClip: getState "+getState());
                if (getState() >= STATE_ENABLED) {
                    // Each onEnabled call overwrites activeSource and activeTrack, so the highest
                    // track index ends up active.
                    for (int i=0; i < getTrackCount(); i++) {
                        onEnabled(i, positionUs, false);
                    }
                }
            }

            // A new reader or a new clip means the reader must jump to the file time of the new
            // clip; the same clip in the same reader is left to play on.
            if (newSource != null || switchedClip) {
                activeSource.seekToUs(positionUs);
                syncDiscontinuity(positionUs);
            }
            currentClip = newClip;
            return newSource != null || switchedClip;
        } else {
            return false;
        }
    }

    /**
     * Gives -1 when the source position lies in no clip.
     */
    protected long toPlaybackPosition(long currSourcePositionUs) {
        return activeSource.toPlaybackPosition(currSourcePositionUs);
    }

    // ################ inner class ####################

    private class ClipSourceReader implements SampleSource.SampleSourceReader {
        private SampleSource.SampleSourceReader wrappedReader;
        private List<Clip> clips;

        ClipSourceReader(SampleSource.SampleSourceReader sampleSourceReader, List<Clip> clipInfoList) {
            wrappedReader = sampleSourceReader;
            clips = clipInfoList;
        }

        public Uri getUri() {
            // The first clip's URI stands for the whole reader.
            return clips.get(0).getUri();
        }

        // 抛出底层reader的错误
        @Override
        public void maybeThrowError() throws IOException {
            wrappedReader.maybeThrowError();
        }

        // 按source时间准备底层reader
        @Override
        public boolean prepare(long playbackPositionUs) {
            // A negative source position means the playback position is past the last clip.
            long sourceStartPos = toSourcePosition(playbackPositionUs);
            if (sourceStartPos < 0) {
                throw new IllegalStateException("sourcePositionUs < 0");
            }
            return wrappedReader.prepare(sourceStartPos);
        }

        // track 数量
        @Override
        public int getTrackCount() {
            return wrappedReader.getTrackCount();
        }

        // track 的 MediaFormat
        @Override
        public MediaFormat getFormat(int track) {
            return wrappedReader.getFormat(track);
        }

        // 在source时间上启用 track
        @Override
        public void enable(int track, long playbackPositionUs) {
            // Same past-the-end rule as prepare.
            long sourceStartPos = toSourcePosition(playbackPositionUs);
            if (sourceStartPos < 0) {
                throw new IllegalStateException("sourcePositionUs < 0");
            }
            wrappedReader.enable(track, sourceStartPos);
        }

        // 继续缓冲, 超出最后一个clip时视为已就绪
        @Override
        public boolean continueBuffering(int track, long playbackPositionUs) {
            long sourceStartPos = toSourcePosition(playbackPositionUs);
            boolean currClipGotAllData = true;
            if (sourceStartPos < 0) {
                Logger.debugWithThread(TAG, "SampleSourceReaderHelper.continueBuffering, the positionUs is after the last clips of this source");
            } else {
                currClipGotAllData = wrappedReader.continueBuffering(track, sourceStartPos);
            }
            return currClipGotAllData;
        }

        // 读取不连续位置, 没有时返回 Long.MIN_VALUE
        @Override
        public long readDiscontinuity(int track) {
            long discontinuityUs = wrappedReader.readDiscontinuity(track);
            if (discontinuityUs != Long.MIN_VALUE) {
                discontinuityUs = toPlaybackPosition(discontinuityUs); // 映射回播放时间
            }
            return discontinuityUs;
        }

        // 读取数据, 超出最后一个clip时返回 -1
        @Override
        public int readData(int track, long playbackPositionUs, MediaFormatHolder formatHolder, SampleHolder sampleHolder) {
            long sourceStartPos = toSourcePosition(playbackPositionUs);
            if (sourceStartPos < 0) {
                return -1;
            } else {
                return wrappedReader.readData(track, sourceStartPos, formatHolder, sampleHolder);
            }
        }

        // seek 到对应的source时间
        @Override
        public void seekToUs(long playbackPositionUs) {
            long sourceStartPos = toSourcePosition(playbackPositionUs);
            Logger.debug(TAG, String.format("SampleSourceReaderHelper.seekToUs: %d, src pos %d", playbackPositionUs, sourceStartPos));

            if (sourceStartPos < 0) {
                Logger.debugWithThread(TAG, "SampleSourceReaderHelper.seekToUs, the positionUs is after the last clips of this source");
            } else {
                wrappedReader.seekToUs(sourceStartPos);
            }
        }

        // 已缓冲位置, 映射回播放时间
        @Override
        public long getBufferedPositionUs() {
            long bufferedPositionUsSrc = wrappedReader.getBufferedPositionUs();

            Clip firstClip = clips.get(0);
            Clip lastClip = clips.get(clips.size()-1);
            long bufferedPositionUs;

            // Sentinel values pass through unchanged.
            if (bufferedPositionUsSrc == UNKNOWN_TIME_US) {
                bufferedPositionUs = UNKNOWN_TIME_US;
            } else if (bufferedPositionUsSrc == END_OF_TRACK_US) {
                bufferedPositionUs = END_OF_TRACK_US;
            } else if (bufferedPositionUsSrc < firstClip.getSeekStartTimeUs()) {
                bufferedPositionUs = firstClip.getPlaybackPositionUs();
            } else if (bufferedPositionUsSrc >= lastClip.getSeekStartTimeUs() + lastClip.getDurationUs()) {
                bufferedPositionUs = END_OF_TRACK_US;
            } else {
                Clip clip = lastClip;
                // Scanning backward leaves clip as the earliest clip whose file end is beyond the
                // buffered position.
                for (int i = clips.size()-1; i >= 0; i--) {
                    Clip clipInfo_ = clips.get(i);
                    if (bufferedPositionUsSrc < clipInfo_.getSeekStartTimeUs() + clipInfo_.getDurationUs()) {
                        clip = clipInfo_;
                    }
                }

                if (clip.getSeekStartTimeUs() <= bufferedPositionUsSrc &&
                        bufferedPositionUsSrc < clip.getSeekStartTimeUs() + clip.getDurationUs()) {
                    // Example: a clip at playback 10 s with seek start 4 s and 5 s duration;
                    // buffered file time 6 s gives 10 + 6 − 4 = 12 s.
                    bufferedPositionUs = clip.getPlaybackPositionUs() + bufferedPositionUsSrc - clip.getSeekStartTimeUs();
                } else {
                    // The buffered position falls in a gap between clips, so the next clip's
                    // playback start is reported.
                    bufferedPositionUs = clip.getPlaybackPositionUs();
                }
            }
            return bufferedPositionUs;
        }

        // 禁用 track
        @Override
        public void disable(int track) {
            wrappedReader.disable(track);
        }

        // 释放底层reader
        @Override
        public void release() {
            wrappedReader.release();
        }

        // 把source reader的时间映射回播放时间, 不在任何clip内时返回 -1
        protected long toPlaybackPosition(long sourcePositionUs) {
            // Stays -1 for positions in a gap between clips or outside all of them.
            long playbackPositionUs = -1;
            for (Clip clipInfo_ : clips) {
                if (clipInfo_.getSeekStartTimeUs() <= sourcePositionUs &&
                        sourcePositionUs < clipInfo_.getSeekStartTimeUs() + clipInfo_.getDurationUs()) {
                    playbackPositionUs = clipInfo_.getPlaybackPositionUs() + sourcePositionUs - clipInfo_.getSeekStartTimeUs();
                    break;
                }
            }
            return playbackPositionUs;
        }

        // 把播放时间转换成每个source reader对应的媒体文件时间
        protected long toSourcePosition(long playbackPositionus) {
            Clip firstClip = clips.get(0);
            Clip lastClip = clips.get(clips.size()-1);
            long sourcePositionUs;

            // Before the first clip, the reader starts at the first clip's seek start.
            if (playbackPositionus < firstClip.getPlaybackPositionUs()) {
                sourcePositionUs = firstClip.getSeekStartTimeUs();
            } else if (playbackPositionus >= lastClip.getPlaybackPositionUs() + lastClip.getDurationUs()) {
                // -1 signals past the end; callers check for a negative value.
                sourcePositionUs = -1;
            } else {
                // 到这里playbackPositionus必定是在firstclip, lastClip起始时间之间
                Clip clip = lastClip;
                // The same backward scan finds the earliest clip whose playback end lies beyond
                // the position.
                for (int i = clips.size()-1; i >= 0; i--) {
                    Clip clipInfo_ = clips.get(i);
                    if (playbackPositionus < clipInfo_.getPlaybackPositionUs() + clipInfo_.getDurationUs()) {
                        clip = clipInfo_;
                    }
                }

                if (clip.getPlaybackPositionUs() <= playbackPositionus &&
                        playbackPositionus < clip.getPlaybackPositionUs() + clip.getDurationUs()) {
                    // Example: clip A at playback 0 s lasting 3 s from file 10 s, clip B at 3 s
                    // lasting 2 s from file 20 s; playback 4 s picks B and gives 20 + 4 − 3 = 21
                    // s.
                    sourcePositionUs = clip.getSeekStartTimeUs() + playbackPositionus - clip.getPlaybackPositionUs();
                } else {
                    // A playback gap before the chosen clip maps to that clip's seek start.
                    sourcePositionUs = clip.getSeekStartTimeUs();
                }
            }
            return sourcePositionUs;
        }

        protected boolean containsClip(Clip clip) {
            boolean containsClip = false;
            for (Clip clipInfo_ : clips) {
                // Uses equals here, unlike the identity check in maybeSwitchClip.
                if (clipInfo_.equals(clip)) {
                    containsClip = true;
                    break;
                }
            }
            return containsClip;
        }

        protected boolean containsPosition(long positionUs) {
            Clip firstClip = clips.get(0);
            Clip lastClip = clips.get(clips.size()-1);
            // Half-open span from the first clip's start to the last clip's end; gaps between
            // clips count as contained.
            if (firstClip.getPlaybackPositionUs() <= positionUs &&
                    positionUs < lastClip.getPlaybackPositionUs() + lastClip.getDurationUs()) {
                return true;
            } else {
                return false;
            }
        }
    }
}
