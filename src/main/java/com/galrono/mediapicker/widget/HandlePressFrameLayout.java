/*
 * Frame layout that passes every touch on to its children while watching for the end of a gesture.
 * Once a MediaSavedEvent arrives, the next ACTION_UP seen during interception posts a
 * MediaDeletedEvent with a null argument and clears the flag. Registration with the event bus is
 * tied to window attachment.
 */
package com.galrono.mediapicker.widget;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.galrono.mediapicker.event.EventBusFacade;
import com.galrono.mediapicker.event.MediaDeletedEvent;
import com.galrono.mediapicker.event.MediaSavedEvent;

public class HandlePressFrameLayout extends FrameLayout {

    /**
     * Set by onEvent and cleared on the following ACTION_UP, so each saved event produces at most
     * one deleted event.
     */
    private boolean pressed = false;
    private int touchSlop;

    public HandlePressFrameLayout(Context context) {
        super(context);
        init(context);
    }

    public HandlePressFrameLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    private void init(Context context) {
        ViewConfiguration vc = ViewConfiguration.get(getContext());
        touchSlop = vc.getScaledTouchSlop();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBusFacade.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBusFacade.unregister(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = MotionEventCompat.getActionMasked(ev);
        switch (action) {
            case MotionEvent.ACTION_UP:
                if (pressed) {
                    pressed = false;
                    EventBusFacade.post(new MediaDeletedEvent(null));
                }
                break;
        }
        // Always false, so this layout only observes the gesture and never takes it from its
        // children.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false means touches that reach this layout itself are never consumed.
        return false;
    }

    public void onEvent(MediaSavedEvent event) {
        pressed = true;
    }
}
