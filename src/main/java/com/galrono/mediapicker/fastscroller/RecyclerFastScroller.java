/*
 * Keeps a translucent handle, laid inside this FrameLayout, in step with an attached RecyclerView
 * in both directions. attachRecyclerView adds a scroll listener that moves the handle to the
 * list's scroll fraction. A touch on the scroller maps its point to an adapter position, scrolls
 * the list there and sends that position's section title to the optional indicator. Orientation is
 * fixed at construction, and until a list with an adapter is attached, touches get plain
 * FrameLayout handling.
 */
package com.galrono.mediapicker.fastscroller;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SectionIndexer;

/**
 * Fast scroller beside (vertical) or under (horizontal) a RecyclerView: a handle that follows the
 * list and, when dragged, scrolls it to the same fraction. The indicator shows the section of the
 * position reached.
 */
public class RecyclerFastScroller extends FrameLayout {

    private final View handle;
    private final boolean horizontal;
    private RecyclerView recyclerView;
    private RecyclerFastScrollerIndicator indicator;

    public RecyclerFastScroller(Context context) {
        this(context, null);
    }

    public RecyclerFastScroller(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerFastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, false);
    }

    protected RecyclerFastScroller(Context context, AttributeSet attrs, int defStyleAttr, boolean horizontal) {
        super(context, attrs, defStyleAttr);
        this.horizontal = horizontal;
        handle = new View(context);
        handle.setBackgroundColor(0x99FFFFFF);
        // Thickness is 6 dp converted to pixels and length is eight times that: at density 2.0 the
        // handle is 12 by 96 pixels.
        int width = (int) (6 * context.getResources().getDisplayMetrics().density);
        addView(handle, horizontal ? new LayoutParams(width * 8, width) : new LayoutParams(width, width * 8));
    }

    public void attachRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                if (horizontal) {
                    // The handle travels over the range left once the visible extent is taken
                    // away. A range of 0 or less, when everything fits, pins the handle at the
                    // start instead of dividing by zero. With range 2000, extent 500 and offset
                    // 750 the fraction is 0.5, so the handle sits halfway along its track; the
                    // vertical branch works the same way.
                    int range = rv.computeHorizontalScrollRange() - rv.computeHorizontalScrollExtent();
                    float fraction = range <= 0 ? 0f : rv.computeHorizontalScrollOffset() / (float) range;
                    handle.setTranslationX(fraction * (getWidth() - handle.getWidth()));
                } else {
                    int range = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent();
                    float fraction = range <= 0 ? 0f : rv.computeVerticalScrollOffset() / (float) range;
                    handle.setTranslationY(fraction * (getHeight() - handle.getHeight()));
                }
            }
        });
    }

    public void setSectionIndicator(RecyclerFastScrollerIndicator indicator) {
        this.indicator = indicator;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // The touch point becomes a fraction of the scroller's length, clamped to 0..1,
                // and Math.max(1, ...) avoids dividing by zero before layout. With 200 items, a
                // touch at 0.5 gives position 100, and a touch at the very end gives 200, which is
                // capped to 199.
                float along = horizontal ? event.getX() / Math.max(1, getWidth()) : event.getY() / Math.max(1, getHeight());
                float fraction = Math.max(0f, Math.min(1f, along));
                int count = recyclerView.getAdapter().getItemCount();
                int position = Math.min(count - 1, (int) (fraction * count));
                // An empty adapter gives -1, so nothing scrolls, yet the touch is still consumed.
                if (position >= 0) {
                    recyclerView.scrollToPosition(position);
                    showSection(position);
                }
                return true;
            default:
                // Other actions, such as lifting the finger, hide the indicator.
                if (indicator != null) indicator.setVisibility(View.INVISIBLE);
                return true;
        }
    }

    private void showSection(int position) {
        if (indicator == null) return;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter instanceof SectionIndexer) {
            SectionIndexer indexer = (SectionIndexer) adapter;
            int section = indexer.getSectionForPosition(position);
            Object[] sections = indexer.getSections();
            if (sections != null && section >= 0 && section < sections.length) {
                indicator.setSection(String.valueOf(sections[section]));
            }
        }
    }
}
