/*
 * Subclass of RecyclerFastScrollerIndicator whose constructors only forward to the parent. It
 * gives the horizontal scroller its own view type while showing sections exactly the same way.
 */
package com.galrono.mediapicker.fastscroller;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Label over the horizontal fast scroller showing the section (the time) being scrolled to.
 */
public class RecyclerHorizontalFastScrollerIndicator extends RecyclerFastScrollerIndicator {

    public RecyclerHorizontalFastScrollerIndicator(Context context) {
        super(context);
    }

    public RecyclerHorizontalFastScrollerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerHorizontalFastScrollerIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
