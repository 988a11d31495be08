/*
 * Overlay that inflates a media controller layout into a parent FrameLayout and drives a
 * PlayerControl. A tap toggles play and pause, and a horizontal drag seeks relative to the
 * position at touch-down. Handler message 1 refreshes a 0 to 1000 progress bar every 33 ms while
 * playing. The player reports errors and completion through the ControllerListener, which update
 * errorOccurred and the visibility of the play, loading and error views. setParentView must run
 * before setPlayerControl, since the child views are bound only when the layout is inflated.
 */
package com.galrono.common.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.galrono.mediapicker.util.DurationFormatter;
import com.vlog.makers.R;

public class MediaControllerView extends FrameLayout {
    private PlayerControl playerControl;
    private View controllerView;
    private View playPauseButton;
    private View loadingView;
    private View errorView;
    private ProgressBar progressBar;
    private Context context;
    private boolean errorOccurred = false;
    private ViewGroup parentView;

    /**
     * Bound to the looper of the thread that creates the view. While playing, each message 1
     * refreshes progress and reposts itself, so the loop stops on its own once playback pauses;
     * updateControls and touch-up restart it.
     */
    private final Handler updateHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // show progress
                    updateProgress();
                    if (playerControl.isPlaying()) {
                        msg = obtainMessage(1);
                        sendMessageDelayed(msg, 33);
                    }
                    break;
            }
        }
    };

    /**
     * onError sets errorOccurred, so updateControls shows only the error view until togglePlayback
     * starts playback again. onCompletion pauses and rewinds to 0, so the play button reappears.
     */
    private ControllerListener listener = new ControllerListener() {
        @Override
        public void onError(final Exception exception) {
            errorOccurred = true;
            updateControls();
        }

        @Override
        public void onCompletion() {
            if (playerControl != null) {
                playerControl.pause();
                playerControl.seekTo(0);
            }
            updateControls();
        }
    };

    public MediaControllerView(final Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Requires a non-null player and an inflated layout, because updateControls touches the bound
     * views.
     */
    public void setPlayerControl(final PlayerControl player) {
        this.playerControl = player;
        playerControl.setListener(listener);
        updateControls();
    }

    public void attachListener() {
        if (playerControl != null) {
            playerControl.setListener(listener);
        }
    }

    /**
     * Passing null leaves the player holding no reference to this listener; attachListener
     * restores it.
     */
    public void detachListener() {
        if (playerControl != null) {
            playerControl.setListener(null);
        }
    }

    /**
     * Clears any earlier controller and inflates a fresh one that fills this view. This view must
     * not already have a parent, since addView rejects a child that has one.
     */
    public void setParentView(final FrameLayout view) {
        parentView = view;
        LayoutParams frameParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        removeAllViews();
        View v = inflateController();
        addView(v, frameParams);
        parentView.addView(this, frameParams);
    }

    protected View inflateController() {
        LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root, so the layout's own root params are ignored; setParentView
        // supplies match-parent params.
        controllerView = inflate.inflate(R.layout.media_controller, null);
        bindViews(controllerView);
        return controllerView;
    }

    private void bindViews(final View v) {
        context.getResources();

        playPauseButton = v.findViewById(R.id.mediacontroller_play_pause);

        // The touch listener sits on the whole overlay, not on the play button, so a tap anywhere
        // toggles playback.
        setOnTouchListener(new ControllerTouchListener());

        progressBar = (ProgressBar) v.findViewById(R.id.mediacontroller_progressbar);
        // Progress is kept in thousandths of the duration; see updateProgress.
        progressBar.setMax(1000);

        loadingView = v.findViewById(R.id.mediacontroller_loading);
        errorView = v.findViewById(R.id.mediacontroller_errormessage);

        // Freshly bound views start with no error shown.
        errorOccurred = false;
    }

    /**
     * When playing, all three views are hidden. When paused, the play button shows. An error
     * overrides both cases and shows only the error view. The final message gives at least one
     * progress refresh, even when paused.
     */
    public void updateControls() {
        if (playerControl != null) {
            if (playerControl.isPlaying()) {
                playPauseButton.setVisibility(View.INVISIBLE);
                loadingView.setVisibility(View.INVISIBLE);
                errorView.setVisibility(View.INVISIBLE);
            } else {
                boolean isLoading = false;
                if (isLoading) {
                    playPauseButton.setVisibility(View.INVISIBLE);
                    loadingView.setVisibility(View.VISIBLE);
                } else {
                    playPauseButton.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.INVISIBLE);
                }
            }

            if (errorOccurred) {
                playPauseButton.setVisibility(View.INVISIBLE);
                loadingView.setVisibility(View.INVISIBLE);
                errorView.setVisibility(View.VISIBLE);
            }

            updateHandler.sendEmptyMessage(1);
        }
    }

    private void seekTo(final int ms) {
        if (playerControl != null) {
            playerControl.seekTo(ms);
        }
    }

    /**
     * Works on int values: with position 15000 and a converted duration of 60000, pos = 1000 *
     * 15000 / 60000 = 250, a quarter of the bar. The 1000L keeps the product in long arithmetic so
     * it cannot overflow int. A duration of zero or less leaves the bar unchanged.
     */
    private void updateProgress() {
        if (playerControl != null) {
            int position = (int) playerControl.getCurrentPosition();
            int duration = (int) DurationFormatter.usToMs(playerControl.getDuration());

            if (progressBar != null) {
                if (duration > 0) {
                    long pos = 1000L * position / duration;
                    progressBar.setProgress((int) pos);
                }
            }
        }
    }

    /**
     * Starting playback clears the error flag, so a retry brings the normal controls back.
     */
    private void togglePlayback() {
        if (playerControl != null) {
            if (playerControl.isPlaying()) {
                playerControl.pause();
            } else {
                errorOccurred = false;
                playerControl.start();
            }

            updateControls();
        }
    }

    /**
     * Tells a tap from a drag by the pressed bit in flags. ACTION_DOWN sets the bit and posts
     * PressRunnable, which clears it after the tap timeout. An up while the bit is still set
     * toggles playback. Moves while it is set are consumed without seeking. After it clears, each
     * move seeks, and a later up does not toggle.
     */
    private class ControllerTouchListener implements View.OnTouchListener {
        /** X coordinate where the current touch started. */
        private float lastX;

        /** Playback position when the touch started, in milliseconds. */
        private long startPosition;

        private int flags;

        private final class PressRunnable implements Runnable {
            public float downX;

            public float downY;

            @Override
            public void run() {
                flags &= ~0x2000000;
            }
        }

        private PressRunnable pendingPress = null;

        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // 0x2000000 marks a press still within the tap timeout
                    flags |= 0x2000000;

                    // A single runnable is reused across touches, and its coordinates are
                    // overwritten on each down.
                    if (pendingPress == null) {
                        pendingPress = new PressRunnable();
                    }
                    pendingPress.downX = event.getX();
                    pendingPress.downY = event.getY();

                    // clear the pressed flag once the tap timeout has passed
                    postDelayed(pendingPress, ViewConfiguration.getTapTimeout());

                    lastX = event.getX();
                    // Anchors the drag: every move seeks from this position, not from the previous
                    // move.
                    startPosition = playerControl.getCurrentPosition();
                    return true;
                }
                case MotionEvent.ACTION_CANCEL:
                    cancelPress();
                    lastX = -1f;
                    break;
                case MotionEvent.ACTION_UP: {
                    if ((flags & 0x2000000) != 0) {
                        togglePlayback();
                        cancelPress();
                    }
                    lastX = -1f;
                    // Restarts the progress loop that move events stop.
                    updateHandler.sendEmptyMessage(1);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    boolean isPressedInsideKnobTouchExtended =
                            (flags & 0x2000000) != 0;

                    if (isPressedInsideKnobTouchExtended) {
                        return true;
                    }

                    cancelPress();

                    float current_x = event.getX();
                    float max_x = v.getWidth();

                    // Fraction of the view width dragged since touch-down: a 270 px drag across a
                    // 1080 px view gives 0.25. It is negative for leftward drags.
                    seekToFraction((current_x - lastX) / max_x);
                    // Stops the periodic refresh during a drag so it cannot overwrite the progress
                    // that seekToFraction has just set.
                    updateHandler.removeMessages(1);
                    break;
                }
            }

            return false;
        }

        /**
         * Seek to a certain delta to the last saved time spot before pressing. The percentage is
         * calculated from the view's width.
         * 
         * @param percentage Percentage of the view's width to seek to.
         */
        private void seekToFraction(final float percentage) {
            long duration_us = playerControl.getDuration();
            // The fraction of the duration is converted with usToMs and added to startPosition.
            // The sum is not clamped, so it can go below 0 or past the end before reaching seekTo.
            long delta_ms = DurationFormatter.usToMs((long) (duration_us * percentage));
            seekTo((int) (startPosition + delta_ms));
            updateProgress();
        }

        /**
         * Does nothing until a first touch has created the runnable; afterwards it clears the bit
         * and drops the pending clear.
         */
        private void cancelPress() {
            if (pendingPress != null) {
                flags &= ~0x2000000;
                removeCallbacks(pendingPress);
            }
        }
    }

    public interface PlayerControl {
        void start();

        void pause();

        long getDuration();

        long getCurrentPosition();

        void seekTo(long pos);

        boolean isPlaying();

        void setListener(ControllerListener listener);
    }

    public interface ControllerListener {
        void onError(Exception e);

        void onCompletion();
    }
}
