/*
 * LinearLayout that watches touches on their way to its children and logs two analytics events
 * when a touch ends close to where it began. It always returns false, so children still receive
 * every event.
 */
package com.galrono.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.galrono.analytics.Analytics;
import com.galrono.common.util.AppUtils;

public class NativeAdLinearLayout extends LinearLayout {
    /**
     * Measured in dp and converted to pixels on each check through AppUtils.dpToPx.
     */
    private int touchSlop = 5;//5dp;
    private float downX = -1;
    private float downY = -1;

    public NativeAdLinearLayout(Context context) {
        super(context);
    }

    public NativeAdLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeAdLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
            }
            break;
            case MotionEvent.ACTION_UP: {
                float upX = event.getX();
                float upY = event.getY();

                // Skips an up that arrives before any down has been recorded.
                if (downX == -1 || downY == -1)
                    break;

                if (isClick(downX, upX, downY, upY)) {
                    Analytics.logEvent("Ad_clicked");
                    Analytics.logEvent("Ad_Native_CLICKED");
                }

            }
            break;
        }
        return false;
    }

    private boolean isClick(float downX, float upX, float downY, float upY) {
        float differenceX = Math.abs(downX - upX);
        float differenceY = Math.abs(downY - upY);

        int threshold = AppUtils.dpToPx(getContext(), touchSlop);

        // Each axis is checked on its own: with a 10 px threshold, an up 8 px right and 8 px down
        // counts as a click, but one 12 px right does not.
        if (differenceX > threshold || differenceY > threshold) {
            return false;
        } else {
            return true;
        }
    }
}
