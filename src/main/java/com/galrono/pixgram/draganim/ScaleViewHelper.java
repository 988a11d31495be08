/*
 * Holds one static drag flag for the whole process, which DragManager sets and shouldScale reads.
 */
package com.galrono.pixgram.draganim;

import android.support.v7.widget.helper.ItemTouchHelper;
import android.support.v7.widget.helper.ItemTouchUIUtil;
import android.view.View;

/**
 * Tells the move animator whether an item should pop while it moves: items pushed aside during a
 * drag scale up and settle back to 1.
 */
public class ScaleViewHelper {
    private static boolean dragging;

    public static ItemTouchUIUtil getHelper() {
        return ItemTouchHelper.Callback.getDefaultUIUtil();
    }

    public static boolean shouldScale(View itemView) {
        // False for a null view, even during a drag.
        return dragging && itemView != null;
    }

    public static void setDragging(boolean isDragging) {
        dragging = isDragging;
    }
}
