/*
 * Square frame layout that tracks press, click and long click itself, from a touch listener that
 * consumes every event. ACTION_DOWN presses the view at once, or after the tap timeout when an
 * ancestor delays child pressed state, and schedules a long click. ACTION_MOVE beyond the touch
 * slop cancels both. ACTION_UP performs a click unless the long click already fired, and tells the
 * PressListener only when it did. The runnables share the pressFlags bits, stateFlags and the
 * longPressed flag, and isPressed reads PRESSED from pressFlags.
 */
package com.galrono.mediapicker.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewDebug;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.galrono.common.widget.SFrameLayout;

public class HandlePressSquareFrameLayout extends SFrameLayout {

    // Flag values mirroring those used internally by View
    private static final int LONG_CLICKABLE = 0x200000;
    private static final int PRESSED = 0x4000;
    private static final int PENDING_PRESS = 0x2000000;
    private static final int SECONDARY_BUTTON_PRESS = 0x4000000;

    private int touchSlop;
    /**
     * Holds the PRESSED, PENDING_PRESS and SECONDARY_BUTTON_PRESS bits for the current gesture.
     */
    int pressFlags = 0;
    /**
     * Only LONG_CLICKABLE is set, once in init, so postLongPress always schedules.
     */
    int stateFlags = 0;
    private PendingPressRunnable pendingPressRunnable = null;
    /**
     * Becomes true only when performLongClick succeeds; it blocks the click on ACTION_UP and
     * enables the listener call.
     */
    private boolean longPressed;
    private LongPressRunnable longPressRunnable;
    private ClickRunnable clickRunnable;
    private UnsetPressRunnable unsetPressRunnable;
    private boolean pressCancelled;
    private boolean suppressed;

    public interface PressListener {
        void onPress(View view);
    }

    private PressListener pressListener;

    /**
     * The listener is called on ACTION_UP, and only after a long click has fired in that gesture.
     */
    public void setPressInterface(PressListener listener) {
        pressListener = listener;
    }

    public HandlePressSquareFrameLayout(Context context) {
        super(context);
        init(context);
    }

    public HandlePressSquareFrameLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public HandlePressSquareFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The delay is the long-press timeout minus delayOffset: with tap timeout T and long-press
     * timeout L, a delayed press posts after T with offset T, so the long click still runs L after
     * ACTION_DOWN.
     */
    private void postLongPress(final int delayOffset) {
        if ((stateFlags & LONG_CLICKABLE) == LONG_CLICKABLE) {
            longPressed = false;
            if (longPressRunnable == null) {
                longPressRunnable = new LongPressRunnable();
            }
            // Records the window attach count, so a run left over from before a detach and
            // reattach is ignored.
            longPressRunnable.captureAttachCount();
            postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout() - delayOffset);
        }
    }

    private final class LongPressRunnable implements Runnable {
        private int attachCount;

        @Override
        public void run() {
            // Fires only while still pressed and attached in the same attach session as when
            // scheduled.
            if (isPressed() && (getParent() != null) && (attachCount) == getWindowAttachCount()) {
                if (performLongClick()) {
                    longPressed = true;
                }
            }
        }

        public void captureAttachCount() {
            attachCount = getWindowAttachCount();
        }
    }

    private final class PendingPressRunnable implements Runnable {
        public float downX;
        public float downY;

        @Override
        public void run() {
            // Clearing the pending bit first makes ACTION_UP treat this as a real press rather
            // than a tap still waiting.
            pressFlags&= ~PENDING_PRESS;
            setPressedAt(true, downX, downY);
            postLongPress(ViewConfiguration.getTapTimeout());
        }
    }

    private final class ClickRunnable implements Runnable {
        @Override
        public void run() {
            performClick();
        }
    }

    /**
     * On API 21 and later the hotspot moves to the touch point before pressing; unpressing leaves
     * it unchanged.
     */
    private void setPressedAt(final boolean pressed, final float downX, final float downY) {
        if (pressed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawableHotspotChanged(downX, downY);
        }
        setPressed(pressed);
    }

    /**
     * True for a mouse pointer with the secondary button held, and marks SECONDARY_BUTTON_PRESS;
     * ACTION_DOWN then skips press handling.
     */
    protected boolean isStylusSecondaryPress(MotionEvent event) {
        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE
                && (event.getButtonState() & MotionEvent.BUTTON_SECONDARY) != 0) {
            pressFlags |= SECONDARY_BUTTON_PRESS;
            return true;
        }
        return false;
    }

    private void init(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        stateFlags |= LONG_CLICKABLE;
        // Returning true keeps this view receiving the gesture, and View's own onTouchEvent is
        // bypassed while the view is enabled, so this listener alone drives press and click.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent event) {
                final float x = event.getX();
                final float y = event.getY();
                final int flags = stateFlags;
                final int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_UP:
                            // True when ACTION_UP arrives before the delayed press ran, that is, a
                            // quick tap inside a scrolling container.
                            final boolean prepressed = (pressFlags & PENDING_PRESS) != 0;
                            if (((pressFlags & PRESSED) != 0) || prepressed) {
                                boolean focusTaken = false;
                                // If this tap takes focus in touch mode, no click is performed, so
                                // the first tap only focuses the view.
                                if (isFocusable() && isFocusableInTouchMode() && !isFocused()) {
                                    focusTaken = requestFocus();
                                }
                                // A tap that ended before the delay shows the pressed state
                                // briefly anyway.
                                if (prepressed) {
                                    setPressedAt(true, x, y);
                                }
                                notifyPressListener();
                                if (longPressed || suppressed) {
                                } else {
                                    removeLongPressCallback();
                                    if (!focusTaken) {
                                        if (clickRunnable == null) {
                                            clickRunnable = new ClickRunnable();
                                        }
                                        // Posting lets the pressed state be drawn before the click
                                        // runs; if posting fails, the click runs right away.
                                        if (!post(clickRunnable)) {
                                            performClick();
                                        }
                                    }
                                }
                                if (unsetPressRunnable == null) {
                                    unsetPressRunnable = new UnsetPressRunnable();
                                }
                                // After a quick tap the pressed look stays for the pressed-state
                                // duration; otherwise it is cleared on the next message loop.
                                if (prepressed) {
                                    postDelayed(unsetPressRunnable,
                                            ViewConfiguration.getPressedStateDuration());
                                } else if (!post(unsetPressRunnable)) {
                                    unsetPressRunnable.run();
                                }
                                cancelPendingPress();
                            }
                            suppressed = false;
                            break;

                        case MotionEvent.ACTION_DOWN:
                            longPressed = false;
                            if (!isStylusSecondaryPress(event)) {
                                // Inside a scrolling container the press waits for the tap
                                // timeout, so a touch that turns into a scroll never flashes
                                // pressed.
                                final boolean isInsideList = isInScrollingContainer();
                                if (isInsideList) {
                                    pressFlags |= PENDING_PRESS;
                                    if (pendingPressRunnable == null) {
                                        pendingPressRunnable = new PendingPressRunnable();
                                    }
                                    pendingPressRunnable.downX = event.getX();
                                    pendingPressRunnable.downY = event.getY();
                                    postDelayed(pendingPressRunnable, ViewConfiguration.getTapTimeout());
                                } else {
                                    setPressedAt(true, x, y);
                                    postLongPress(0);
                                }
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                drawableHotspotChanged(x, y);
                            }
                            // Leaving the bounds by more than the slop cancels: with width 100 and
                            // touchSlop 8, x = 107 stays pressed, while x = 108 or x = -9 cancels.
                            if (x < -touchSlop || y < -touchSlop || x >= getWidth() + touchSlop
                                    || y >= getHeight() + touchSlop) {
                                cancelPendingPress();
                                removeLongPressCallback();
                                if ((pressFlags & PRESSED) != 0) {
                                    setPressed(false);
                                }
                            }
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            // A cancelled gesture resets the pressed state, pending callbacks and
                            // all per-gesture flags.
                            setPressed(false);
                            cancelPendingPress();
                            removeLongPressCallback();
                            pressCancelled = false;
                            longPressed = false;
                            suppressed = false;
                    }
                return true;
            }
        });
    }

    private final class UnsetPressRunnable implements Runnable {
        @Override
        public void run() {
            setPressed(false);
        }
    }

    private void notifyPressListener() {
        if (longPressed && pressListener != null) {
            pressListener.onPress(this);
        }
    }

    private void removeLongPressCallback() {
        if (longPressRunnable != null) {
            removeCallbacks(longPressRunnable);
        }
    }

    /**
     * Clears the pending bit and removes the delayed press, so a later ACTION_UP is not treated as
     * a quick tap.
     */
    private void cancelPendingPress() {
        if (pendingPressRunnable != null) {
            pressFlags &= ~PENDING_PRESS;
            removeCallbacks(pendingPressRunnable);
        }
    }

    /**
     * Walks up through ViewGroup ancestors and returns true as soon as any of them delays its
     * children's pressed state.
     */
    public boolean isInScrollingContainer() {
        ViewParent p = getParent();
        while (p != null && p instanceof ViewGroup) {
            if (((ViewGroup) p).shouldDelayChildPressedState()) {
                return true;
            }
            p = p.getParent();
        }
        return false;
    }

    @Override
    public void setPressed(boolean pressed) {
        // changed is computed before the bit is updated, so the drawable state refreshes only on a
        // real change; children and the superclass are told each time.
        final boolean changed = pressed != ((pressFlags & PRESSED) == PRESSED);
        if (pressed) {
            pressFlags |= PRESSED;
        } else {
            pressFlags &= ~PRESSED;
        }
        if (changed) {
            refreshDrawableState();
        }
        dispatchSetPressed(pressed);
        super.setPressed(pressed);
    }

    @ViewDebug.ExportedProperty
    @Override
    public boolean isPressed() {
        return (pressFlags & PRESSED) == PRESSED;
    }

    @Override
    public boolean performHapticFeedback(int feedbackConstant) {
        // Reports the feedback as handled without calling the superclass, so long clicks on this
        // view produce no haptic feedback.
        return true;
    }
}
