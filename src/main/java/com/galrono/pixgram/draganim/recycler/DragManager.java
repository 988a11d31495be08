/*
 * Configures one RecyclerViewDragDropManager and relays its drag events to a single DragListener.
 * A caller sets the options, passes its adapter through wrapAdapter, uses the returned adapter on
 * the list, and calls attachTo with that list. While a drag runs, the shared flag in
 * ScaleViewHelper is true, so other items animate with a scale.
 */
package com.galrono.pixgram.draganim.recycler;

import android.graphics.drawable.NinePatchDrawable;
import android.support.v7.widget.RecyclerView;

import com.galrono.pixgram.draganim.ScaleViewHelper;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;

/**
 * Drag-and-drop reordering of a RecyclerView's items, over advrecyclerview's
 * RecyclerViewDragDropManager. The adapter must implement DraggableItemAdapter.
 */
public class DragManager {

    private final RecyclerViewDragDropManager manager = new RecyclerViewDragDropManager();
    /**
     * Read each time an event arrives, so it may be set or replaced after wrapAdapter.
     */
    private DragListener listener;

    public void setShadow(NinePatchDrawable shadow) {
        manager.setDraggingItemShadowDrawable(shadow);
    }

    public void setLongPressEnabled(boolean enabled) {
        // The two triggers exclude each other: true starts a drag on a long press, false starts it
        // as soon as the item is moved.
        manager.setInitiateOnLongPress(enabled);
        manager.setInitiateOnMove(!enabled);
    }

    /**
     * This manager does drag only; swiping is never started.
     */
    public void setSwipeEnabled(boolean enabled) {
    }

    public void setAnimationDuration(int durationMs) {
        manager.setItemSettleBackIntoPlaceAnimationDuration(durationMs);
        // The start animation gets half the settle time by integer division, so 300 gives 150 and
        // 301 also gives 150.
        manager.setDragStartItemAnimationDuration(durationMs / 2);
    }

    /**
     * The dragged item is drawn 1 + scaleFactor times its size.
     */
    public void setScaleFactor(float scaleFactor) {
        // For example, 0.1 draws the dragged item at 1.1 times its size, and 0 leaves it unscaled.
        manager.setDraggingItemScale(1.0f + scaleFactor);
    }

    public void setListener(DragListener listener) {
        this.listener = listener;
    }

    public RecyclerView.Adapter wrapAdapter(RecyclerView.Adapter adapter) {
        manager.setOnItemDragEventListener(new RecyclerViewDragDropManager.OnItemDragEventListener() {
            @Override
            public void onItemDragStarted(int position) {
                // Set before the listener runs, so items laid out from onDragStarted already see
                // the drag.
                ScaleViewHelper.setDragging(true);
                if (listener != null) listener.onDragStarted(position);
            }

            @Override
            public void onItemDragPositionChanged(int fromPosition, int toPosition) {
                if (listener != null) listener.onItemMoved(fromPosition, toPosition);
            }

            @Override
            public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
                // Cleared on every finish, whatever result says, so later moves do not scale.
                ScaleViewHelper.setDragging(false);
                if (listener != null) listener.onItemDropped(fromPosition, toPosition, result);
            }

            @Override
            public void onItemDragMoveDistanceUpdated(int offsetX, int offsetY) {
                // Carries the dragged item's move offsets to onScrolled.
                if (listener != null) listener.onScrolled(offsetX, offsetY);
            }
        });
        return manager.createWrappedAdapter(adapter);
    }

    public void attachTo(RecyclerView recyclerView) {
        manager.attachRecyclerView(recyclerView);
    }

    public interface DragListener {
        void onDragStarted(int position);

        void onItemMoved(int fromPosition, int toPosition);

        void onItemDropped(int fromPosition, int toPosition, boolean result);

        void onScrolled(int offsetX, int offsetY);
    }
}
