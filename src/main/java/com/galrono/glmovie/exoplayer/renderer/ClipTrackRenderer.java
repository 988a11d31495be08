/*
 * Abstract ExoPlayer renderer for a clip timeline. It reports playback events to a
 * RendererListener, which is installed through renderer message 1000. Each notification is posted
 * to the listener's Handler when there is one, and is otherwise called directly on the renderer's
 * thread. doSomeWork tracks the clip under the playback position and reports only changes. The
 * clip lookup helpers are for subclasses.
 */
package com.galrono.glmovie.exoplayer.renderer;

import android.os.Handler;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.TrackRenderer;
import com.galrono.common.util.AppUtils;
import com.galrono.glmovie.exoplayer.clip.Clip;
import com.galrono.mediapicker.model.Roi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract public class ClipTrackRenderer extends TrackRenderer {

    public enum ScaleType {
        CENTER_CROP,
        FIT_CENTER
    }

    public interface RendererListener {
        void onStart();
        void onFrame(long positionUs);
        void onFrameAvailable(Clip clipInfo, float frameAspectRatio, ScaleType scaleType, Roi roi, float unappliedRotationDegreeCW, long presentationTimeUs);
        void onClipChanged(Clip clipInfo, long positionUs);
        void onStop();
        void onSeek(long positionUs);
        Handler getHandler();
    }

    /**
     * Returned as the track duration. The clips are not used to derive it.
     */
    private long durationUs;
    private List<Clip> clips;
    private boolean encoding = false;

    ClipTrackRenderer(List<Clip> clips, long durationUs, boolean encoding) {
        this.clips = clips;
        this.durationUs = durationUs;
        this.encoding = encoding;
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        // message type 1000 carries the RendererListener
        if(messageType == 1000) {
            setTrackStatusUpdateListener((RendererListener)message);
        } else {
            super.handleMessage(messageType, message);
        }
    }

    protected boolean isEncoding() {
        return encoding;
    }

    /**
     * Both stay null until message 1000 arrives, and every notify method does nothing until then.
     */
    protected RendererListener listener = null;
    protected Handler handler = null;
    private void setTrackStatusUpdateListener(RendererListener listener){
        AppUtils.Logger.debugWithThread(getClass().getSimpleName(), "setTrackStatusUpdateListener");
        this.listener = listener;
        // A null handler makes callbacks run synchronously on the renderer's thread.
        this.handler = listener.getHandler();
    }

    @Override
    protected void onStarted() throws ExoPlaybackException {
        super.onStarted();

        notifyEnabled();
    }

    @Override
    protected void onStopped() throws ExoPlaybackException {
        super.onStopped();

        notifyDisabled();
    }

    @Override
    protected void onDisabled() throws ExoPlaybackException {
        super.onDisabled();

        // Resetting the last reported clip makes the next enable report the current clip again,
        // even if it is unchanged.
        currentClip = null;
    }

    @Override
    protected long getDurationUs() {
        return durationUs;
    }

    /**
     * Uses a half-open range in list order and returns the first match. It returns null for
     * positions in gaps or past the end.
     */
    protected Clip findClipAt(long playbackPositionUs) {
        Clip currClip = null;
        for(Clip ci : clips) {
            if(ci.getPlaybackPositionUs() <= playbackPositionUs && playbackPositionUs < ci.getPlaybackPositionUs() +ci.getDurationUs()) {
                currClip = ci;
                break ;
            }
        }
        return currClip;
    }

    /**
     * Subclasses that override this must call super, or clip-change notifications stop.
     */
    @Override
    protected void doSomeWork(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        notifyPosition(positionUs);
    }

    /**
     * Returns the first clip in list order that starts strictly after the position. A clip
     * starting exactly at the position is not returned.
     */
    protected Clip findNextClip(long playbackPositionUs) {
        Clip nextClip = null;
        for(Clip ci : clips) {
            if(playbackPositionUs < ci.getPlaybackPositionUs()) {
                nextClip = ci;
                break ;
            }
        }
        return nextClip;
    }

    /**
     * Collects the contiguous run of clips whose URI matches the target, in list order. For URIs
     * A, B, B, B, C and a target at index 2, it returns indices 1 to 3. A target not in the list
     * gives an empty list.
     */
    protected List<Clip> getSiblingClips(Clip targetClip) {
        List<Clip> retClips = new ArrayList<Clip>();

        int position = clips.indexOf(targetClip);
        if(position >= 0) {
            for(int i = position ; i >= 0 ; --i) {
                Clip ci = clips.get(i);
                if(ci.getUri().compareTo(targetClip.getUri()) != 0)
                    break ;
                retClips.add(ci);
            }
            Collections.reverse(retClips);
            for(int i = position+1 ; i < clips.size() ; ++i) {
                Clip ci = clips.get(i);
                if(ci.getUri().compareTo(targetClip.getUri()) != 0)
                    break ;
                retClips.add(ci);
            }
        }

        return retClips;
    }

    /**
     * Builds a new list in which each listed clip that has a next clip is swapped for it. The
     * previous list object is left unchanged.
     */
    protected void replaceClips(List<Clip> clipsToReplace) {
        List<Clip> newClips = new ArrayList<Clip>();
        for(Clip clipInfo : clips) {
            Clip clipToAdd = clipInfo;
            if(clipsToReplace.indexOf(clipInfo) >= 0 && clipInfo.getNextClip() != null) {
                clipToAdd = clipInfo.getNextClip();
            }
            newClips.add(clipToAdd);
        }
        this.clips = newClips;
    }

    private Clip currentClip = null;
    /**
     * Reports only transitions, including a change to null when playback enters a gap. currClip
     * and positionUs are final so the posted runnable sees these values.
     */
    private void notifyPosition(final long positionUs) {
        if(listener == null || clips == null || clips.isEmpty())
            return;

        final Clip currClip = findClipAt(positionUs);
        if(currClip != currentClip) {
            if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onClipChanged(currClip, positionUs);
                    }
                });
            } else {
                listener.onClipChanged(currClip, positionUs);
            }
            this.currentClip = currClip;
        }
    }

    private void notifyEnabled(){
        if (listener != null){
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override public void run() {
                        listener.onStart();
                    }
                });
            } else {
                listener.onStart();
            }
        }
    }

    private void notifyDisabled(){
        if (listener != null){
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override public void run() {
                        listener.onStop();
                    }
                });
            } else {
                listener.onStop();
            }
        }
    }

    protected void notifyFrameAvailable(final Clip clipInfo, final float frameAspectRatio, final ScaleType scaleType, final Roi roi, final float unappliedRotationDegreeCW, final long presentationTimeUs) {
        if(listener != null) {
            if(handler != null) {
                handler.post(new Runnable() {
                    @Override public void run() {
                        listener.onFrameAvailable(clipInfo, frameAspectRatio, scaleType, roi, unappliedRotationDegreeCW, presentationTimeUs);
                    }
                });
            } else {
                listener.onFrameAvailable(clipInfo, frameAspectRatio, scaleType, roi, unappliedRotationDegreeCW, presentationTimeUs);
            }
        }
    }

    protected void notifyFrame(final long presentationTimeUs) {
        if(listener != null) {
            if(handler != null) {
                handler.post(new Runnable() {
                    @Override public void run() {
                        listener.onFrame(presentationTimeUs);
                    }
                });
            } else {
                listener.onFrame(presentationTimeUs);
            }
        }
    }

    protected void notifySeek(final long positionUs) {
        if(listener != null) {
            if(handler != null) {
                handler.post(new Runnable() {
                    @Override public void run() {
                        listener.onSeek(positionUs);
                    }
                });
            } else {
                listener.onSeek(positionUs);
            }
        }
    }

}
