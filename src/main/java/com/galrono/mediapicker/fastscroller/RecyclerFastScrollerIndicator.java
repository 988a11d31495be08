/*
 * TextView that shows a section title passed in by the fast scroller. setSection both replaces the
 * text and makes the view visible; the scroller hides it again when the touch ends.
 */
package com.galrono.mediapicker.fastscroller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Label beside the fast scroller showing the section (the day) being scrolled to.
 */
public class RecyclerFastScrollerIndicator extends TextView {

    public RecyclerFastScrollerIndicator(Context context) {
        super(context);
    }

    public RecyclerFastScrollerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerFastScrollerIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSection(String title) {
        setText(title);
        setVisibility(VISIBLE);
    }
}
