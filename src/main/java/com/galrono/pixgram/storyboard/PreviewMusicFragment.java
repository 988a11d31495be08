/*
 * Shows the music choice for a slideshow preview, lets the user drag the slideshow's time window
 * over the track's waveform, and reports each change on the editor event bus. The arguments bundle
 * holds the path, name, start position and slideshow length, while the decoded SoundFile lives
 * only in a field. bindViews either redraws a SoundFile already held or shows the empty state. The
 * two picker rows start MusicPickerActivity2, and its result is decoded off the UI thread by
 * LoadSoundTask before showWaveform runs. updateMusicState switches the panel between three
 * states: no music, loading with a progress bar, and waveform shown.
 */
package com.galrono.pixgram.storyboard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrono.audio.soundfile.SoundFile;
import com.galrono.common.util.AudioDurationUtils;
import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.activity.MusicPickerActivity2;
import com.galrono.pixgram.event.DoneEvent;
import com.galrono.pixgram.event.MusicChangedEvent;
import com.galrono.pixgram.event.ShowProgressEvent;
import com.galrono.pixgram.event.SoundFileLoadedEvent;
import com.galrono.pixgram.font.EventBusUtils;
import com.galrono.pixgram.service.ExecutorProvider;
import com.galrono.pixgram.service.task.AsyncTaskBase;
import com.galrono.pixgram.service.task.ResultCallback;
import com.galrono.pixgram.service.task.TaskResult;
import com.galrono.pixgram.widget.WaveformView;
import com.vlog.makers.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.concurrent.Executor;

public class PreviewMusicFragment extends Fragment {

    /**
     * The SoundFile is not put into the Bundle; it is stored in the instance field only when
     * non-null, so a fragment rebuilt from its arguments alone starts with no SoundFile.
     */
    public static PreviewMusicFragment newInstance(SoundFile soundFile,
                                                   String soundFilePath, String soundFileName,
                                                   long slideshowStartPos,
                                                   long slideshowLengthInMS) {
        PreviewMusicFragment fragment = new PreviewMusicFragment();
        Bundle args = new Bundle();
        args.putString("SoundFilePath", soundFilePath);
        args.putString("SoundFileName", soundFileName);
        args.putLong("SlideshowStartPos", slideshowStartPos);
        args.putLong("SlideshowLengthInMS", slideshowLengthInMS);

        fragment.setArguments(args);

        if (null != soundFile) {
            fragment.soundFile = soundFile;
        }

        return fragment;
    }

    public long getSlideshowLengthMs() {
        // Falls back to 1500 ms when the argument is missing; this length sets both the waveform
        // region width and the end of the range text.
        return getArguments().getLong("SlideshowLengthInMS", 1500);
    }

    public long getSlideshowStartPos() {
        return getArguments().getLong("SlideshowStartPos", 0);
    }

    public String getSoundFilePath() {
        return getArguments().getString("SoundFilePath", null);
    }

    public String getSoundFileName() {
        return getArguments().getString("SoundFileName", null);
    }

    private Animation fadeOutAnimation;
    private Animation fadeInAnimation;

    private WaveformView waveformView;
    private TextView positionDescText;
    private ProgressBar waveformProgress;

    private TextView descriptionText;

    private View myMusicSettingLayout;
    private View findMusicSettingLayout;
    private View removeMusicButton;

    private View positionSettingLayout;

    private View descriptionSettingLayout;
    private View selectMusicIndicator;

    /**
     * Set by newInstance or by a successful background load, and kept across view recreation, so
     * bindViews can redraw the waveform without decoding again.
     */
    private SoundFile soundFile = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_fragment_preview_music_v2, container, false);

        bindViews(root);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void bindViews(View root) {
        descriptionSettingLayout = root.findViewById(R.id.layout_music_description_setting);
        descriptionText = (TextView) root.findViewById(R.id.textview_music_desc);
        selectMusicIndicator = root.findViewById(R.id.imageview_select_music_indicator);
        removeMusicButton = root.findViewById(R.id.imageview_remove_music);

        positionSettingLayout = root.findViewById(R.id.layout_music_position_setting);
        waveformView = (WaveformView) root.findViewById(R.id.waveformview);
        positionDescText = (TextView) root.findViewById(R.id.textview_music_position_desc);
        waveformProgress = (ProgressBar)root.findViewById(R.id.waveform_progressbar);
        myMusicSettingLayout = root.findViewById(R.id.layout_my_music_setting);
        myMusicSettingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(),
                        MusicPickerActivity2.class);
                intent.putExtra("local_music", true);
                // Request code 10 is the only code onActivityResult handles; both picker rows use
                // it and differ only in the local_music extra.
                startActivityForResult(intent, 10);

                PGApp.getEditor().post(new ShowProgressEvent(1));
            }
        });

        findMusicSettingLayout = root.findViewById(R.id.layout_find_music_setting);
        findMusicSettingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), MusicPickerActivity2.class);
                intent.putExtra("local_music", false);
                startActivityForResult(intent, 10);
                PGApp.getEditor().post(new ShowProgressEvent(1));
            }
        });

        View doneBtn = root.findViewById(R.id.layout_done);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postDoneEvent();

            }
        });

        removeMusicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets the panel to the no-music state, then posts a change with a null name so
                // postMusicEvent's enabled flag comes out false.
                updateMusicState(false, null, false);
                postMusicEvent(null, null, 0, 0);
            }
        });

        // Runs on every onCreateView, so a recreated view redraws the held SoundFile at the start
        // position from the arguments, not at the last dragged position.
        if (hasSoundFile()) {
            loadSound(soundFile, getSoundFilePath(), getSoundFileName(), (int) getSlideshowStartPos());
        } else {
            updateMusicState(false, null, false);
        }
    }

    private void postDoneEvent() {
        EventBusUtils.post(new DoneEvent());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10) {
            //点击音乐导入按钮返回
            if (resultCode != Activity.RESULT_OK) {
                postDoneEvent();
            } else {
                Bundle bundle = data.getExtras();
                String track_name = bundle.getString("track_name");
                String track_path = bundle.getString("track_path");

                // Passing a null SoundFile makes loadSound decode the picked path in the
                // background, and a new pick always starts at 0 ms.
                loadSound(null, track_path, track_name, 0);
            }
        }
    }

    /**
     * Both a held SoundFile and a non-empty path argument are required; either one alone leads
     * bindViews to the empty state.
     */
    private boolean hasSoundFile(){
        return soundFile != null && (getSoundFilePath() != null && getSoundFilePath().length() > 0);
    }

    /**
     * With a SoundFile at hand it draws at once and posts no events. Otherwise the callback shows
     * the track name with the progress bar while decoding, then either draws and posts the change
     * and loaded events or falls back to the empty state.
     */
    private void loadSound(SoundFile sf, final String soundPath, final String soundName, final int startMs) {
        if (null != sf) {
            showWaveform(sf, soundPath, soundName, startMs);
        } else {
            loadSoundFile(soundPath, new ResultCallback<SoundFile>() {
                @Override
                public void onStart() {
                    updateMusicState(true, soundName, false);
                }

                @Override
                public void onResult(SoundFile retValue, String errorMessage) {
                    // A decode that returns a file with zero frames is treated like a failed one.
                    if (retValue != null && retValue.getNumFrames() > 0) {
                        soundFile = retValue;
                        showWaveform(soundFile, soundPath, soundName, startMs);
                        // The total duration sent with the change comes from the decoded file, not
                        // from the slideshow length.
                        postMusicEvent(soundPath, soundName, startMs, AudioDurationUtils.getDurationMs(retValue));
                        PGApp.getEditor().post(new SoundFileLoadedEvent(soundFile));
                    } else {
                        updateMusicState(false, null, false);
                    }
                }

                @Override
                public void onProgress(Long... values) {

                }
            });
        }
    }

    private void showWaveform(SoundFile sf, String soundPath, String soundName, int startMs) {
        // Returns when detached, because every later step touches views or resources tied to the
        // activity.
        if (null == sf || getActivity() == null) return;

        waveformView.setSoundFile(sf);
        waveformView.setZoomLevel(0);
        // The region spans the slideshow length from the start; for example, a start of 2000 ms
        // and the default length of 1500 ms give 2000 to 3500 ms.
        waveformView.setRegion(startMs, startMs + (int) getSlideshowLengthMs(), startMs);
        waveformView.setScale(1.5f);
        waveformView.setListener(new WaveformView.WaveformListener() {

            @Override
            public void onDragStart(int start, int end) {

            }

            @Override
            public void onDragEnd(int start, int end) {
                updateRangeText(start, end);
                // A drag posts only the new start, with a null path and name, after the range text
                // has been refreshed.
                PGApp.getEditor().post(new MusicChangedEvent(null, null, start, false));
            }
        });

        long waveformDuration = waveformView.getDuration();
        waveformView.invalidate();

        // Has music and shows the waveform, so the progress bar hides and the remove button and
        // description appear.
        updateMusicState(true, soundName, true);
        updateRangeText(startMs, startMs + (int) getSlideshowLengthMs());
    }

    /**
     * hasMusic drives the pick row, position row, description and remove button, while
     * showWaveform alone swaps the progress bar for the waveform; loading is hasMusic true with
     * showWaveform false.
     */
    private void updateMusicState(boolean hasMusic, String musicName, boolean showWaveform) {

        if (getActivity() == null)
            return;

        myMusicSettingLayout.setVisibility(hasMusic ? View.GONE : View.VISIBLE);

        waveformProgress.setVisibility(showWaveform ? View.GONE : View.VISIBLE);
        waveformView.setVisibility(showWaveform ? View.VISIBLE : View.GONE);

        // Never animated here, so the position row appears or disappears at once.
        fadeView(positionSettingLayout, hasMusic, false);

        descriptionText.setText(!hasMusic ? getString(R.string.preview_setting_add_music) : musicName);
        descriptionSettingLayout.setVisibility(hasMusic ? View.VISIBLE : View.GONE);
        selectMusicIndicator.setVisibility(hasMusic ? View.GONE : View.VISIBLE);
        removeMusicButton.setVisibility(!hasMusic ? View.GONE : View.VISIBLE);
    }

    private void postMusicEvent(String musicPath, String musicName, long startPos, long musicTotalDurationMs) {
        // A null name is the only thing that marks the music as removed; the last event argument
        // is the negation of this flag.
        boolean enabled = musicName != null;
        PGApp.getEditor().post(new ShowProgressEvent(1));
        PGApp.getEditor().post(new MusicChangedEvent(musicPath, musicName, (int)startPos, musicTotalDurationMs, !enabled));
    }

    private void updateRangeText(int startMillis, int endMillis) {
        if (getActivity() == null)
            return;

        // A start of exactly 0 shows the slide hint instead of a range, whatever the end value is.
        if (startMillis == 0) {
            positionDescText.setText(getString(R.string.preivew_setting_slide_waveform));
        } else {
            SimpleDateFormat inputDateFormat = new SimpleDateFormat("m:ss");
            SimpleDateFormat inputDateFormatMS = new SimpleDateFormat("SSS");
            // durations are formatted as offsets from the epoch, so no local zone offset may apply
            inputDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            inputDateFormatMS.setTimeZone(TimeZone.getTimeZone("UTC"));

            // Takes the first two digits of the millisecond field; for example, 65432 ms gives
            // "1:05" plus "." plus "43" from "432", so "1:05.43".
            String startStr = inputDateFormat.format(startMillis) + "." + inputDateFormatMS.format(startMillis).substring(0, 2);
            String endStr = inputDateFormat.format(endMillis) + "." + inputDateFormatMS.format(endMillis).substring(0, 2);

            positionDescText.setText(String.format(getString(R.string.preivew_setting_duration_current_range), startStr, endStr));
        }
    }

    /**
     * Both animations are loaded once and reused. Visibility changes only when it differs from the
     * target, so repeated calls neither restart an animation nor touch the view.
     */
    private void fadeView(final View view, final boolean show, boolean animated)
    {
        if (getActivity() == null)
            return;

        if (fadeInAnimation == null) {
            fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        }
        if (fadeOutAnimation == null) {
            fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        }

        if (show){
            if (view.getVisibility() != View.VISIBLE) {
                if (animated) {
                    view.startAnimation(fadeInAnimation);
                }

                view.setVisibility(View.VISIBLE);
            }
        } else {
            if (view.getVisibility() != View.GONE) {
                if (animated) {
                    view.startAnimation(fadeOutAnimation);
                    // GONE is set right after the fade-out starts; the animation still plays
                    // because startAnimation was called on the view first.
                    view.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Static, so it holds no reference to a fragment; the decode runs on the shared executor from
     * ExecutorProvider, and the callback is the only way the result comes back.
     */
    public static void loadSoundFile(String musicPath, ResultCallback<SoundFile> callback) {
        LoadSoundTask task = new LoadSoundTask(ExecutorProvider.getExecutor(), callback);
        task.execute(musicPath);
    }

    private static class LoadSoundTask extends AsyncTaskBase<Object, Long> {

        LoadSoundTask(Executor executor, ResultCallback<SoundFile> callback) {
            super(executor);
            this.callback = callback;
        }

        ResultCallback<SoundFile> callback = null;

        SoundFile soundFile = null;

        @Override
        protected void onPreExecute() {
            // Runs before the background work, which lets loadSound switch to the loading state
            // before decoding starts.
            callback.onStart();
        }

        @Override
        protected TaskResult doInBackground(Object... params) {

            String musicPath = (String) params[0];
            String error = null;

            try {
                // An IOException leaves soundFile null and keeps its localized message as the
                // error.
                soundFile = SoundFile.create(musicPath, null);
            } catch (IOException e) {
                e.printStackTrace();
                error = e.getLocalizedMessage();
            }

            TaskResult ret = new TaskResult();
            // The error is recorded only when no SoundFile was produced, so a decoded file is
            // reported with a null error.
            if (soundFile == null)
                ret.setError(error);
            return ret;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            // The SoundFile is handed over from the task field, not from the TaskResult, which
            // carries only the error.
            if (callback != null)
                callback.onResult(soundFile, result.getError());
        }
    }
}
