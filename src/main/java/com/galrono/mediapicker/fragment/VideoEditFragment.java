/*
 * Lets the user choose time periods of one video by marking snapshot thumbnails, previews the
 * chosen clips in a GL player, and writes the result back to the media held by the top action of
 * the app's action stack. The media comes from the fragment arguments. TrimRangeEvent marks a
 * period, and the select button selects or unselects from the left within the remaining allowed
 * duration. Every change goes through refresh, which re-reads the clips and the full-selection
 * state from the media, then updates the labels, the visible snapshots and the player. Views are
 * found in onViewCreated, the player is built in onActivityCreated, the event bus is active only
 * between onResume and onPause, and the player is released in onDestroyView.
 */
package com.galrono.mediapicker.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrono.pixgram.font.DialogUtils;
import com.galrono.glmovie.exoplayer.clip.Clip;
import com.galrono.glmovie.player.PreviewSlideshowPlayer;
import com.galrono.glmovie.player.SlideshowPlayer;
import com.galrono.glmovie.player.PreviewGLSurfaceView;
import com.galrono.glmovie.player.BaseSlideshowPlayer;
import com.galrono.mediapicker.PGAppAccessor;
import com.galrono.mediapicker.adapter.VideoEditAdapter;
import com.galrono.mediapicker.event.EventBusFacade;
import com.galrono.mediapicker.event.TrimRangeEvent;
import com.galrono.mediapicker.event.MediaSelectedEvent;
import com.galrono.mediapicker.fastscroller.RecyclerHorizontalFastScroller;
import com.galrono.mediapicker.fastscroller.RecyclerHorizontalFastScrollerIndicator;
import com.galrono.mediapicker.fragment.BaseFragment;
import com.galrono.mediapicker.model.Media;
import com.galrono.mediapicker.model.SelectionManager;
import com.galrono.mediapicker.service.action.StackAction;
import com.galrono.mediapicker.service.action.ActionStack;
import com.galrono.mediapicker.util.DurationFormatter;
import com.vlog.makers.R;

import java.util.ArrayList;
import java.util.List;

public class VideoEditFragment extends BaseFragment {

    public static String TAG = VideoEditFragment.class.getSimpleName();
    private RecyclerView snapshotList;
    private VideoEditAdapter snapshotAdapter;
    private Media media;
    private PreviewGLSurfaceView previewView;
    private SlideshowPlayer player;
    private ProgressBar progressBar;
    private TextView videoInfo;
    private TextView selectButton;
    private View cancelButton;
    private View doneButton;
    private View playButton;
    private boolean allSelected = false;
    /**
     * Limit and counter for automatic re-prepares after playback errors. retryCount is only ever
     * incremented in this class, so one fragment instance retries at most three times.
     */
    private final int maxRetryCount = 3;
    private int retryCount = 0;
    /**
     * Bound to the main looper so the retry runnable runs on the UI thread, which updatePreview
     * needs because it touches views.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    // payload for partial snapshot item updates
    private final Object updatePayload = new Object();
    /**
     * The length that adding one period is assumed to cost when exceedsMaximum checks the
     * selection limit.
     */
    private final long snapshotDurationMs = 1000L;
    /**
     * Posted by the player's error listener to prepare playback again. onPause removes it from the
     * handler.
     */
    private Runnable previewRunnable = new Runnable() {
        @Override
        public void run() {
            updatePreview();
        }
    };
    /**
     * The clips to preview. syncSelectionState replaces the list from the media, and the tap
     * handler ignores touches while it is empty.
     */
    private List<Clip> selectedClips = new ArrayList<>();

    /**
     * Stores the media and the flag under the keys "media" and "edit". getMedia reads the media
     * back under the same key.
     */
    public static VideoEditFragment newInstance(Media media, boolean edit) {
        VideoEditFragment fragment = new VideoEditFragment();
        Bundle args = new Bundle();
        args.putParcelable("media", media);
        args.putBoolean("edit", edit);
        fragment.setArguments(args);
        return fragment;
    }

    public Media getMedia() {
        // Reads the argument on every call. setupSnapshotList keeps the result in the media field,
        // which is the instance edited afterwards.
        return (Media) getArguments().getParcelable("media");
    }

    // media held by the top action of the picker, if it belongs to this activity
    private Media getRetainedMedia() {
        // The action is returned only if it belongs to this activity. Otherwise, including when
        // the stack is empty, the result is null, and callers must handle that.
        ActionStack stack = PGAppAccessor.getMediaService();
        Media retained;
        if (stack != null && stack.peek() != null && stack.peek().isOwnedBy(getActivity())) {
            StackAction action = stack.peek();
            retained = (Media) action.preProcessing;
        } else {
            retained = null;
        }
        return retained;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mediapicker_fragment_local_video_edit, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens before refresh, so from here on trim events rebuild the views. Each
        // resume also rebuilds the views from the current media state.
        EventBusFacade.register(this);
        if (previewView != null) {
            previewView.resumePreview();
        }
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusFacade.unregister(this);
        // Stopping in this order cancels any pending retry, freezes the GL preview, then stops the
        // player. A retry can therefore not re-prepare playback while the fragment is paused.
        if (handler != null) {
            handler.removeCallbacks(previewRunnable);
        }
        if (previewView != null) {
            previewView.pausePreview();
        }
        if (player != null) {
            player.stop();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The player is bound to this view's preview, so it is released with the view and
        // rebuilt by setupPlayer when the view is created again.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // findViews must run first because the list setup and the listeners use the fields it
        // fills.
        findViews(view);
        setupSnapshotList(view);
        setupListeners();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onViewCreated, so previewView is already found when the player wraps it.
        setupPlayer();
    }

    /**
     * Copies the period marks chosen here into the retained media. It does nothing when no
     * retained media belongs to this activity.
     */
    private void saveToRetainedMedia() {
        Media retained = getRetainedMedia();
        if (retained != null) {
            retained.copyPeriodsFrom(media);
        }
    }

    private void findViews(View view) {
        snapshotList = (RecyclerView) view.findViewById(R.id.snapshot_recycler);
        previewView = (PreviewGLSurfaceView) view.findViewById(R.id.snapshot_preview);
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar_preview);
        videoInfo = (TextView) view.findViewById(R.id.video_info);
        cancelButton = view.findViewById(R.id.btn_cancel);
        doneButton = view.findViewById(R.id.btn_done);
        selectButton = (TextView) view.findViewById(R.id.btn_select);
        playButton = view.findViewById(R.id.play_clip);
    }

    private void setupSnapshotList(View view) {
        snapshotList.setHasFixedSize(true);
        // A horizontal, non-reversed strip, matching the horizontal fast scroller attached below.
        LinearLayoutManager llm = new LinearLayoutManager(PGAppAccessor.getAppContext(), LinearLayoutManager.HORIZONTAL, false);
        snapshotList.setLayoutManager(llm);

        media = getMedia();
        snapshotAdapter = new VideoEditAdapter(media);
        snapshotList.setAdapter(snapshotAdapter);

        RecyclerHorizontalFastScroller fastScroller = (RecyclerHorizontalFastScroller) view.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(snapshotList);
        RecyclerHorizontalFastScrollerIndicator fastScrollerIndicator = (RecyclerHorizontalFastScrollerIndicator) view.findViewById(R.id.fast_scroller_section_title_indicator);
        fastScroller.setSectionIndicator(fastScrollerIndicator);

        // Progress runs on a 0–10000 scale, the same scale seekByPercentage uses for its cap.
        progressBar.setMax(10000);
    }

    private void setupListeners() {
        previewView.setOnTouchListener(new PreviewTouchListener());

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel posts the retained media (possibly null) with false and does not copy the
                // periods edited here.
                Media retained = getRetainedMedia();
                EventBusFacade.post(new MediaSelectedEvent(retained, false));
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Periods are copied before the selection check so the retained media carries the
                // final trim. It is toggled only when not yet selected, because toggling a
                // selected item would unselect it.
                saveToRetainedMedia();
                Media retained = getRetainedMedia();
                if (retained != null && !retained.isSelected()) {
                    SelectionManager.toggleSelection(retained);
                }
                EventBusFacade.post(new MediaSelectedEvent(retained, true));
            }
        });

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback stops before the clips change, so the player is not running on a clip
                // list that refresh is about to replace.
                stopPlayback();
                boolean selectAll = !allSelected;
                // Asks the media to select everything from the left, or to clear it, within the
                // remaining duration. allSelected changes only on success, and refresh then
                // re-reads it from the media anyway.
                boolean result = media.trimByLeft(selectAll, SelectionManager.getRemainingDuration());
                if (result) {
                    allSelected = selectAll;
                }
                refresh();
            }
        });
    }

    /**
     * Only additions are checked against the limit, so removing a period is always allowed.
     */
    public void onEvent(TrimRangeEvent event) {
        if (exceedsMaximum(event.selected)) {
            showMaximumReachedDialog();
        } else {
            media.markPeriod(event.startUs, event.selected);
            refresh();
        }
    }

    private boolean exceedsMaximum(boolean add) {
        // For example, with 14000 already selected, the check asks SelectionManager whether 15000
        // would exceed the limit. For a removal (add false) it returns false without asking.
        return add && SelectionManager.wouldExceedDuration(media.getSelectedDuration() + snapshotDurationMs);
    }

    private void refresh() {
        // Syncing comes first because updateViews reads allSelected and selectedClips.
        syncSelectionState();
        updateViews();
    }

    private void syncSelectionState() {
        selectedClips = media.getClips();
        allSelected = media.isFullySelected();
    }

    private void showMaximumReachedDialog() {
        DialogUtils.showAlert(getActivity(), "", getString(R.string.source_video_reach_maximum));
    }

    private void updateViews() {
        updateSelectButton();
        updateVideoInfo();
        refreshVisibleSnapshots();
        // The preview is updated last. It prepares the player with the clips that
        // syncSelectionState just loaded.
        updatePreview();
    }

    private void updateVideoInfo() {
        StringBuilder sb = new StringBuilder();
        // Shows the selected duration and the full video duration, separated by a bar.
        sb.append(DurationFormatter.formatDuration(media.getSelectedDuration()));
        sb.append("  |  ");
        sb.append(DurationFormatter.formatDuration(media.getDuration()));
        videoInfo.setText(sb);
    }

    private void updateSelectButton() {
        if (allSelected) {
            selectButton.setText(getString(R.string.video_unselect_all));
        } else {
            selectButton.setText(getString(R.string.video_select_all));
        }
    }

    // refreshes the visible snapshots plus one screen before them
    private void refreshVisibleSnapshots() {
        // Example: with items 10–14 visible, range is 5, start 5 and count 10, so items 5–14 are
        // rebound. With items 2–6 visible, start clamps to 0, so 0–9 are rebound, and with only 8
        // items the count is cut to 8. When nothing is visible, both positions are -1
        // (NO_POSITION), giving start 0 and count 2, capped at the item count. The payload asks
        // the adapter for a partial rebind.
        LinearLayoutManager layoutManager = (LinearLayoutManager) snapshotList.getLayoutManager();
        int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
        int totalCount = snapshotAdapter.getItemCount();
        int range = lastVisiblePosition - firstVisiblePosition + 1;
        int updateStart = firstVisiblePosition - range;
        int updateRange = range * 2;
        if (updateStart < 0) {
            updateStart = 0;
        }
        if (updateRange > totalCount - updateStart) {
            updateRange = totalCount - updateStart;
        }
        snapshotAdapter.notifyItemRangeChanged(updateStart, updateRange, updatePayload);
    }

    private void setupPlayer() {
        // The player is created only when absent. onDestroyView sets it to null, so each new view
        // gets a player bound to its own preview. The listener is reattached on every call.
        if (player == null) {
            player = new SlideshowPlayer(getActivity(), new PreviewSlideshowPlayer(previewView, BaseSlideshowPlayer.ScaleType.FIT_CENTER));
        }
        player.setLooping(false);
        player.setPlaybackListener(new SlideshowPlayer.PlaybackListener() {
            @Override
            public void onProgress(int progress) {
                setProgress(progress);
            }

            @Override
            public void onError(Exception error) {
                // A failure rewinds and clears the bar. If the fragment is still visible, it
                // schedules updatePreview after 50 ms to prepare the clips again.
                seekTo(0);
                setProgress(0);
                // retry a few times when playback failed
                if (error != null && isVisible() && retryCount < maxRetryCount) {
                    handler.postDelayed(previewRunnable, 50L);
                    retryCount++;
                }
            }
        });
    }

    private void togglePlayback() {
        // Nothing happens until the player is prepared. The play button is shown while paused and
        // hidden while playing.
        if (player != null && player.isPrepared()) {
            if (player.isPlaying()) {
                player.pause();
                showPlayButton(true);
            } else {
                player.start();
                showPlayButton(false);
            }
        }
    }

    private void seekTo(int ms) {
        if (player != null && player.isPrepared()) {
            player.seekTo(ms);
        }
    }

    private void setProgress(int progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    private void stopPlayback() {
        // Stopping means pause, rewind and clear the progress bar. All three are skipped if the
        // player is not prepared.
        if (player != null && player.isPrepared()) {
            player.pause();
            seekTo(0);
            setProgress(0);
        }
    }

    /**
     * Runs on every refresh and re-prepares the player with the current clips. With no clips, the
     * preview, play and done buttons are removed. videoInfo becomes INVISIBLE rather than GONE, so
     * its layout space stays reserved.
     */
    private void updatePreview() {
        if (selectedClips.size() > 0) {
            player.prepare(selectedClips, null);
            previewView.setVisibility(View.VISIBLE);
            playButton.setVisibility(!player.isPlaying() ? View.VISIBLE : View.GONE);
            videoInfo.setVisibility(View.VISIBLE);
            doneButton.setVisibility(View.VISIBLE);
        } else {
            previewView.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            videoInfo.setVisibility(View.INVISIBLE);
            doneButton.setVisibility(View.GONE);
        }
    }

    private void showPlayButton(boolean show) {
        if (playButton != null) {
            playButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private boolean hasNoClips() {
        return selectedClips.isEmpty();
    }

    // a tap toggles playback, a horizontal drag seeks
    private class PreviewTouchListener implements View.OnTouchListener {
        /**
         * A single bit in flags. It is set on touch down and cleared when the tap timeout passes
         * or the tap is cancelled.
         */
        private static final int FLAG_PREPRESSED = 0x2000000;

        private float downX;
        private int downProgress;
        private long downPositionMs;
        private int flags;
        private TapTimeoutRunnable tapTimeout = null;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean handled = false;
            // With no clips, every touch is ignored and reported as unhandled.
            if (!hasNoClips()) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Marks a possible tap. If the finger is still down when the system tap
                        // timeout fires, TapTimeoutRunnable clears the mark and the gesture
                        // becomes a drag.
                        flags |= FLAG_PREPRESSED;
                        if (tapTimeout == null) {
                            tapTimeout = new TapTimeoutRunnable();
                        }
                        tapTimeout.x = event.getX();
                        tapTimeout.y = event.getY();
                        previewView.postDelayed(tapTimeout, ViewConfiguration.getTapTimeout());
                        downX = event.getX();
                        // Progress and position are captured at touch down so that later moves
                        // seek relative to where the drag began.
                        downProgress = progressBar.getProgress();
                        downPositionMs = player.getCurrentPosition();
                        // Consuming ACTION_DOWN makes the view send this listener the rest of the
                        // gesture.
                        handled = true;
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        boolean prepressed = (flags & FLAG_PREPRESSED) != 0;
                        // A release before the tap timeout counts as a tap, and only a tap toggles
                        // playback.
                        if (prepressed) {
                            togglePlayback();
                            cancelTapTimeout();
                        }
                        downX = -1.0F;
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        boolean prepressed = (flags & FLAG_PREPRESSED) != 0;
                        // Moves inside the tap timeout are swallowed, so a slight jitter during a
                        // tap does not seek.
                        if (prepressed) {
                            handled = true;
                            break;
                        }
                        cancelTapTimeout();
                        float currentX = event.getX();
                        float maxX = v.getWidth();
                        // The drag distance as a fraction of the view width. For example, a drag
                        // from x 200 to 450 on a 1000-pixel view gives 0.25. A drag to the left
                        // gives a negative fraction.
                        seekByPercentage((currentX - downX) / maxX);
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                        cancelTapTimeout();
                        downX = -1.0F;
                        break;
                    default:
                        break;
                }
            }
            return handled;
        }

        private void seekByPercentage(float percentage) {
            // Example: with downProgress 2000 and a fraction of 0.25, progress becomes 4500 and is
            // capped at 10000. The player duration is treated as microseconds. A duration of
            // 20,000,000 times 0.25 is 5,000,000 µs, or 5000 ms, so playback seeks to
            // downPositionMs + 5000.
            int progress = downProgress + (int) (10000.0F * percentage);
            if (progress > 10000) {
                progress = 10000;
            }
            setProgress(progress);
            long durationUs = player.getDuration();
            long deltaMs = DurationFormatter.usToMs((long) (durationUs * percentage));
            seekTo((int) (downPositionMs + deltaMs));
        }

        private void cancelTapTimeout() {
            // The flag is cleared only once a timeout runnable exists, which is the case after any
            // ACTION_DOWN.
            if (tapTimeout != null) {
                flags &= ~FLAG_PREPRESSED;
                previewView.removeCallbacks(tapTimeout);
            }
        }

        private final class TapTimeoutRunnable implements Runnable {
            public float x;
            public float y;

            @Override
            public void run() {
                // Runs when the tap timeout elapses while the finger is still down, turning the
                // press into a drag for the ACTION_MOVE branch.
                flags = flags & ~FLAG_PREPRESSED;
            }
        }
    }
}
