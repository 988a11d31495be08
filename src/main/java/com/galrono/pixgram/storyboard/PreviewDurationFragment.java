/*
 * Lets the user set how long each photo stays on screen in a slideshow, either with a seek bar or
 * with three presets: a fixed default, or 15 or 30 seconds shared across the photos. Every change
 * is written straight into the SlideshowBuilder and announced on the editor bus as
 * ShowProgressEvent, then DurationChangedEvent. The Done button posts DoneEvent. The builder is
 * passed to newInstance and kept only in a field, while the preset travels as an enum ordinal in
 * the arguments. With no builder or no slides, the fragment binds nothing and posts DoneEvent at
 * once.
 */
package com.galrono.pixgram.storyboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galrono.glmovie.player.SlideshowBuilder;
import com.galrono.mediapicker.model.Media;
import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.event.DoneEvent;
import com.galrono.pixgram.event.DurationChangedEvent;
import com.galrono.pixgram.event.ShowProgressEvent;
import com.vlog.makers.R;

public class PreviewDurationFragment extends Fragment {

    /**
     * Floor of the per-slide range, in ms.
     */
    final int MIN_DURATION_MS = 100;
    /**
     * Starting upper end of the seek bar range, in ms.
     */
    final int DEFAULT_SLIDE_DURATION_MS = 3000;
    /**
     * Per-slide duration that the DEFAULT preset writes to the builder.
     */
    final int DURATION_STEP_MS = 1000;
    /**
     * Totals split across the photos by the 15s and 30s presets.
     */
    final int DURATION_15S_MS = 15000;
    final int DURATION_30S_MS = 30000;
    SlideshowBuilder builder = null;
    DurationStyle selectedStyle;
    private TextView durationDescText;
    private TextView slideDurationDescText;
    private TextView minDurationText;
    private TextView maxDurationText;
    private SeekBar durationSeekBar;
    private View defaultButton;
    private View button15s;
    private View button30s;
    private View durationSettingLayout;
    /**
     * Current seek bar range; applyTotalDuration can raise maxDuration above 3000, and the DEFAULT
     * preset lowers it back.
     */
    private int minDuration = MIN_DURATION_MS;
    private int maxDuration = DEFAULT_SLIDE_DURATION_MS;

    public static PreviewDurationFragment newInstance(DurationStyle style, SlideshowBuilder builder) {
        PreviewDurationFragment fragment = new PreviewDurationFragment();
        Bundle args = new Bundle();
        args.putInt("style", style.ordinal());
        fragment.setArguments(args);
        fragment.setBuilder(builder);
        return fragment;
    }

    public void setBuilder(SlideshowBuilder builder) {
        this.builder = builder;
    }

    public DurationStyle getStyle() {
        // Reads the stored ordinal and defaults to NONE; reordering DurationStyle changes which
        // preset an ordinal maps to.
        return DurationStyle.values()[getArguments().getInt("style", DurationStyle.NONE.ordinal())];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_fragment_preview_duration_v2, container, false);

        selectedStyle = getStyle();

        bindViews(root);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void bindViews(View root) {

        // Without slides the views stay unbound and DoneEvent is posted immediately.
        if (builder != null && builder.getSlides() != null && !builder.getSlides().isEmpty()) {

            durationSettingLayout = root.findViewById(R.id.layout_slide_duration_setting);
            durationDescText = (TextView) root.findViewById(R.id.textview_duration_desc);
            slideDurationDescText = (TextView) root.findViewById(R.id.textview_slide_duration_desc);
            durationSeekBar = (SeekBar) root.findViewById(R.id.seekbar_duration_per_slide);
            minDurationText = (TextView) root.findViewById(R.id.textview_min_duration_perslide);
            maxDurationText = (TextView) root.findViewById(R.id.textview_max_duration_perslide);

            defaultButton = root.findViewById(R.id.time_default);
            button15s = root.findViewById(R.id.time_15s);
            button30s = root.findViewById(R.id.time_30s);

            setLimits(MIN_DURATION_MS, DEFAULT_SLIDE_DURATION_MS);

            durationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // Maps progress onto the range; for example, with a seek bar max of 100,
                    // progress 50 over 100–3000 ms gives 100 + 2900 × 50 / 100 = 1550 ms.
                    float durPerSlideMillis = MIN_DURATION_MS + (((float) (maxDuration - minDuration) * progress) / (float) seekBar.getMax());

                    // Only drags write to the builder and clear the preset highlight; programmatic
                    // setProgress calls just refresh the text.
                    if (fromUser) {
                        builder.setImageDurationMs((int) durPerSlideMillis);
                        // NONE never counts as a change, so this posts nothing; the touch start
                        // and stop handlers post instead.
                        applyStyle(DurationStyle.NONE, fromUser);
                    }
                    updateDescriptions();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // At touch start the builder still holds the previous value.
                    notifyDurationChanged();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    notifyDurationChanged();
                }
            });

            defaultButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    applyStyle(DurationStyle.DEFAULT, true);
                }
            });

            button15s.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    applyStyle(DurationStyle.T15SEC, true);
                }
            });

            button30s.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    applyStyle(DurationStyle.T30SEC, true);
                }
            });

            setLayoutEnabled(true);

            // Applies the stored preset without posting events; DEFAULT rewrites the builder to
            // 1000 ms, and NONE leaves it as it is.
            applyStyle(selectedStyle, false);

            // Places the thumb for the builder's duration using integer math; for example, max 100
            // and 1000 ms over 100–3000 give 100 × 900 / 2900 = 31.
            int progress = (int) (durationSeekBar.getMax() * (builder.getImageDurationMs() - minDuration) / (maxDuration - minDuration));
            durationSeekBar.setProgress(progress);

            View done = root.findViewById(R.id.layout_done);
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PGApp.getEditor().post(new DoneEvent());
                }
            });
        } else {
            PGApp.getEditor().post(new DoneEvent());
        }
    }

    private void setLimits(int minMillis, int maxMillis) {
        minDuration = minMillis;
        maxDuration = maxMillis;
        // Limits go to the format string as seconds, so 3000 ms is passed as 3.0.
        minDurationText.setText(String.format(getActivity().getString(R.string.preivew_setting_duration_per_slide_limit), (float) minDuration / 1000));
        maxDurationText.setText(String.format(getActivity().getString(R.string.preivew_setting_duration_per_slide_limit), (float) maxDuration / 1000));
    }

    private void setLayoutEnabled(boolean enable) {
        setViewEnabled(durationSettingLayout, enable);
        durationSettingLayout.setAlpha(enable ? 1.0f : 0.3f);
    }

    /**
     * Enables or disables the view and, recursively, all its descendants.
     */
    private void setViewEnabled(View view, boolean enable) {
        view.setEnabled(enable);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setViewEnabled(((ViewGroup) view).getChildAt(i), enable);
            }
        }
    }

    private void updateDescriptions() {

        // The builder's total is in microseconds; it is divided down to ms, then shown in seconds.
        int totalDurationMs = (int) (builder.getTotalDurationUs(getActivity()) / 1000);

        durationDescText.setText(String.format(getActivity().getString(R.string.preivew_setting_total_duration), (float) totalDurationMs / 1000));
        slideDurationDescText.setText(String.format(getActivity().getString(R.string.preivew_setting_duration_per_slide), (float) builder.getImageDurationMs() / 1000));
    }

    private void notifyDurationChanged() {

        // ShowProgressEvent goes out first, ahead of the DurationChangedEvent that carries the
        // per-slide ms and the current style.
        PGApp.getEditor().post(new ShowProgressEvent(1));

        PGApp.getEditor().post(new DurationChangedEvent((int) builder.getImageDurationMs(), selectedStyle));
    }

    /**
     * True only when every slide is a photo; an empty slide list gives true.
     */
    private boolean allSlidesSupported() {
        boolean support = true;
        for (Media slide : builder.getSlides()) {
            if (!slide.isImage()) {
                support = false;
            }
        }
        return support;
    }

    private void applyStyle(DurationStyle style, boolean fromUser) {

        // Set only when the requested button was not already selected, so repeated taps post
        // nothing.
        boolean changed = false;

        switch (style) {

            case DEFAULT:
                if (!defaultButton.isSelected()) {
                    changed = true;
                }
                defaultButton.setSelected(true);
                button15s.setSelected(false);
                button30s.setSelected(false);

                // DEFAULT restores the 100–3000 ms range, so a range that a preset raised shrinks
                // back.
                builder.setImageDurationMs(DURATION_STEP_MS);
                setLimits(MIN_DURATION_MS, DEFAULT_SLIDE_DURATION_MS);
                int progress = durationSeekBar.getMax() * ((int) builder.getImageDurationMs() - MIN_DURATION_MS) / (DEFAULT_SLIDE_DURATION_MS - MIN_DURATION_MS);
                durationSeekBar.setProgress(progress);
                updateDescriptions();

                break;

            case T15SEC:
                // Skipped when any slide is not a photo; selectedStyle still takes the requested
                // style below.
                if (allSlidesSupported()) {
                    if (!button15s.isSelected()) {
                        changed = true;
                    }
                    defaultButton.setSelected(false);
                    button15s.setSelected(true);
                    button30s.setSelected(false);
                    applyTotalDuration(DURATION_15S_MS);
                }
                break;

            case T30SEC:
                if (allSlidesSupported()) {
                    if (!button30s.isSelected()) {
                        changed = true;
                    }
                    defaultButton.setSelected(false);
                    button15s.setSelected(false);
                    button30s.setSelected(true);
                    applyTotalDuration(DURATION_30S_MS);
                }
                break;

            case NONE:

                defaultButton.setSelected(false);
                button15s.setSelected(false);
                button30s.setSelected(false);

                break;
        }

        selectedStyle = style;

        // Only user actions that changed the selection post DurationChangedEvent.
        if (changed && fromUser) {
            notifyDurationChanged();
        }
    }

    private void applyTotalDuration(int totalDuration) {

        if (builder.countImages() == 0) {
            // avoid DIV/0
            return;
        }

        // Integer division, for example 15000 / 4 = 3750 ms; 15000 / 7 = 2142 ms, so the total
        // comes out slightly short.
        int durationPerSlide = totalDuration / builder.countImages();

        // A share above the range raises the top; for example, 3750 makes the range 100–3750, and
        // the thumb lands at the end.
        if (durationPerSlide > maxDuration) {
            setLimits(minDuration, durationPerSlide);
        }

        builder.setImageDurationMs(durationPerSlide);

        // For 30000 / 20 = 1500 over 100–3000 with a max of 100: 100 × 1400 / 2900 = 48.
        int progress = durationSeekBar.getMax() * (durationPerSlide - minDuration) / (maxDuration - minDuration);
        durationSeekBar.setProgress(progress);
        updateDescriptions();
    }

    public enum DurationStyle {DEFAULT, T15SEC, T30SEC, NONE}
}
