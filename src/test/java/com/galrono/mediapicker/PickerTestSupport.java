/*
 * Helpers for driving picker screens under Robolectric: settle runs the main looper one second
 * ahead, and itemAt forces a RecyclerView to lay out so that a holder exists for the asked
 * position.
 */
package com.galrono.mediapicker;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.time.Duration;

/** Letting the picker's screens settle, and the view at a list position. */
public class PickerTestSupport {

    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    // The view bound at an adapter position, laid out first.
    public static View itemAt(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // scrollToPosition only takes effect at the next layout, so the list is measured and laid
        // out at 1080 by 1920 before the holder is looked up.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) throw new AssertionError("no view at position " + position);
        return holder.itemView;
    }
}
