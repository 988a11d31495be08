/*
 * Horizontal variant of RecyclerFastScroller. Every public constructor passes true for the
 * orientation flag, so the handle is laid out wide and follows horizontal scroll offsets.
 * setRecyclerView only delegates to attachRecyclerView.
 */
package com.galrono.mediapicker.fastscroller;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Horizontal fast scroller under a RecyclerView (the trim screen's seconds).
 */
public class RecyclerHorizontalFastScroller extends RecyclerFastScroller {

    public RecyclerHorizontalFastScroller(Context context) {
        this(context, null);
    }

    public RecyclerHorizontalFastScroller(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerHorizontalFastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr, true);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        attachRecyclerView(recyclerView);
    }
}
