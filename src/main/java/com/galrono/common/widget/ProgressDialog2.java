/*
 * Progress dialog with a spinning image, an optional message, an optional percentage and an
 * optional background, all held in a ProgressDialogSettings. Each setter stores its value and
 * pushes it to the views when they exist. The views are looked up only in onCreate, which the
 * first show triggers, so earlier setters just store their values and show re-applies them.
 * ProgressDialogBuilder fills its own settings and copies them into a new dialog through the same
 * setters.
 */
package com.galrono.common.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.vlog.makers.R;

public class ProgressDialog2 extends android.support.v7.app.AppCompatDialog {
    private ImageView progressImage = null;
    private TextView messageView = null;
    private TextView percentView = null;
    private ProgressDialogSettings settings = new ProgressDialogSettings();
    private View background;
    private Drawable backgroundDrawable;

    public ProgressDialog2(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_progress);

        progressImage = (ImageView) findViewById(R.id.imageview_progres);
        messageView = (TextView) findViewById(R.id.textview_message);
        percentView = (TextView) findViewById(R.id.textview_progress);
        background = findViewById(R.id.progress_dialog_background);
        // Kept so updateBackground can restore the layout's background after disabling it.
        backgroundDrawable = background.getBackground();
    }

    @Override
    public void show() {
        // super.show runs onCreate on the first show, so it must come first; progressImage is null
        // until then.
        super.show();
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
        progressImage.startAnimation(anim);

        updateMessage();
        updatePercent();
        updateBackground();

        // Makes the window transparent so only the layout's own background is visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void dismiss() {
        // dismiss can be called before the first show, while the views are still null.
        if (progressImage != null) {
            progressImage.clearAnimation();
        }
        super.dismiss();
    }

    public void setBackgroundEnabled(boolean enabled) {
        settings.backgroundEnabled = enabled;
        updateBackground();
    }

    public void setMessage(String message) {
        settings.message = message;
        updateMessage();
    }

    public void setPercentage(int percentage) {
        settings.percentage = percentage;
        updatePercent();
    }

    public void setPercentEnabled(boolean enable) {
        settings.percentEnabled = enable;
        updatePercent();
    }

    private void updateMessage() {
        if (messageView != null) {
            if (settings.message != null) {
                messageView.setText(settings.message);
                messageView.setVisibility(View.VISIBLE);
            } else {
                messageView.setVisibility(View.GONE);
            }
        }
    }

    private void updatePercent() {
        if (percentView != null) {
            if (settings.percentEnabled) {
                // The integer percentage is passed to the string resource's format:
                // setPercentage(42) formats 42.
                percentView.setText(String.format(getContext().getString(R.string.progress_percentage_text), settings.percentage));
                percentView.setVisibility(View.VISIBLE);
            } else {
                percentView.setVisibility(View.GONE);
            }
        }
    }

    private void updateBackground() {
        if (background != null) {
            if (settings.backgroundEnabled) {
                background.setBackground(backgroundDrawable);
            } else {
                background.setBackground(null);
            }
        }
    }

    /**
     * Each with-method changes the builder's settings and returns the same builder. build can be
     * called more than once, and each dialog copies the settings as they are at that moment.
     */
    public static class ProgressDialogBuilder {
        private ProgressDialogSettings settings = new ProgressDialogSettings();
        private Context context;

        public ProgressDialogBuilder(Context context) {
            this.context = context;
        }

        public ProgressDialogBuilder withMessage(String message) {
            settings.message = message;
            return this;
        }

        public ProgressDialogBuilder withCancelable(boolean cancelable) {
            settings.cancelable = cancelable;
            return this;
        }

        public ProgressDialogBuilder withBackground(boolean background) {
            settings.backgroundEnabled = background;
            return this;
        }

        public ProgressDialogBuilder withPercent(boolean enable) {
            settings.percentEnabled = enable;
            return this;
        }

        public ProgressDialog2 build() {
            ProgressDialog2 dlg = new ProgressDialog2(context);
            dlg.setMessage(settings.message);
            dlg.setPercentage(settings.percentage);
            dlg.setBackgroundEnabled(settings.backgroundEnabled);
            dlg.setPercentEnabled(settings.percentEnabled);
            // Cancelable is applied to the dialog at once and is not part of the show-time
            // refresh.
            dlg.setCancelable(settings.cancelable);
            return dlg;
        }
    }

    /**
     * Defaults: message hidden, percentage shown at 0, background on, cancelable.
     */
    private static class ProgressDialogSettings {
        private String message = null;
        private int percentage = 0;
        private boolean percentEnabled = true;
        private boolean backgroundEnabled = true;
        private boolean cancelable = true;
    }
}
