/*
 * Animates the item that the dragged item would swap with. On each draw pass it measures how far
 * the dragged view has moved across that target, smooths this fraction over frames, and shifts the
 * target view by the same fraction of the dragged item's size. setSwapTarget picks the target and
 * sends the previous one back to rest, and setOffset sets the baseline for the measurement.
 * isAnimationSupported adds the decoration once. detach removes it, ends animator work, stops
 * scrolling, returns the target to rest and clears all drag state.
 */
package com.galrono.pixgram.draganim;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Interpolator;

class DragSwapDecoration extends DragItemAnimator {
    /**
     * Scratch rects reused by computePhase on every frame instead of being allocated per draw.
     */
    private final Rect swapItemInsets = new Rect();
    private final Rect holderInsets = new Rect();
    /**
     * Decoration offsets of the dragged view, read once in the constructor and used by
     * applyTranslation.
     */
    private final Rect draggingInsets = new Rect();
    private int offsetX, offsetY;
    private Interpolator swapTargetTranslationInterpolator;
    /**
     * Both phases stay within 0..1 because computePhase clamps its result. currentPhase is the
     * smoothed value that is actually drawn.
     */
    private float currentPhase, targetPhase;
    /**
     * Set when a new target is chosen so the next draw jumps straight to its phase instead of
     * easing from the old target's phase.
     */
    private boolean targetChanged;
    private RecyclerView.ViewHolder swapTargetItem;
    private com.h6ah4i.android.widget.advrecyclerview.draggable.DraggingItemInfo draggingInfo;
    private com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange range;
    private boolean attached;


    public DragSwapDecoration(RecyclerView recyclerView, RecyclerView.ViewHolder draggingItem,
                              com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange range, com.h6ah4i.android.widget.advrecyclerview.draggable.DraggingItemInfo draggingItemInfo) {
        super(recyclerView, draggingItem);
        this.draggingInfo = draggingItemInfo;
        this.range = range;
        com.h6ah4i.android.widget.advrecyclerview.utils.CustomRecyclerViewUtils.getDecorationOffsets(this.recyclerView.getLayoutManager(), draggingViewHolder.itemView, draggingInsets);
    }

    /**
     * Each call closes 30% of the remaining gap. For example, from 0 towards 1 it gives 0.3, then
     * 0.51, then 0.657, and it returns req exactly once the gap is under 0.01. Equal inputs return
     * req at once.
     */
    private static float blend(float cur, float req) {
        // Blend towards the target

        final float fraction = 0.7f;
        float tmp = fraction * cur + (1f - fraction) * req;

        // If we are close to the target, simply snap to it
        if (Math.abs(tmp - req) < 0.01f) {
            return req;
        }

        return tmp;
    }



    public void setSwapTargetTranslationInterpolator(Interpolator interpolator) {
        this.swapTargetTranslationInterpolator = interpolator;
    }

    public void setSwapTarget(RecyclerView.ViewHolder swapTargetItem) {
        // Passing the current target again changes nothing, so blending goes on without a snap.
        // Passing null stops onDraw from translating anything.
        if (this.swapTargetItem != swapTargetItem) {
            if (this.swapTargetItem != null) {
                // animate the previous target back
                ViewCompat.animate(this.swapTargetItem.itemView).translationX(0).translationY(0).setDuration(10).start();
            }
            this.swapTargetItem = swapTargetItem;
            this.targetChanged = true;
        }
    }

    // called on each draw pass of the decoration
    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.ViewHolder draggingItem = draggingViewHolder;
        RecyclerView.ViewHolder swapTargetItem = this.swapTargetItem;
        if (draggingItem == null || swapTargetItem == null) {
            return;
        }
        // only while the dragging item is the one described by draggingInfo
        if(draggingItem.getItemId() != draggingInfo.id){

            return;
        }


        targetPhase = computePhase(draggingItem, swapTargetItem);
        if (targetChanged) {
            // First frame after selecting TargetItem, applying translation directly.

            targetChanged = false;
            currentPhase = targetPhase;
        } else {
            // Weighted average with previous.

            currentPhase = blend(currentPhase, targetPhase);
        }
        // The translation is applied on every pass, even when the phase did not change, so the
        // target keeps following the drag.
        applyTranslation(draggingItem, swapTargetItem, currentPhase);
    }

    /**
     * Measures the dragged item's left or top, minus offsetX or offsetY, in units of the target's
     * full size including both inset sets. For a 100px tall target with no insets and a 30px
     * offset, this gives 0.3 when swapPos > target and 1.3 otherwise, which is clamped to 1. A
     * zero size gives 0 instead of dividing, and any getOrientation value other than 1 or 0 leaves the
     * phase at 0.
     */
    private float computePhase(RecyclerView.ViewHolder draggingItem, RecyclerView.ViewHolder swapTargetItem) {

        final RecyclerView rv = recyclerView;

        final View swapItemView = swapTargetItem.itemView;
        // Comparing layout positions tells whether the target lies before the dragged item; this
        // picks which branch of the phase formula is used.
        final int swapPos = draggingItem.getLayoutPosition();
        final int target = swapTargetItem.getLayoutPosition();


        com.h6ah4i.android.widget.advrecyclerview.utils.CustomRecyclerViewUtils.getDecorationOffsets(rv.getLayoutManager(), swapItemView, swapItemInsets);
        com.h6ah4i.android.widget.advrecyclerview.utils.CustomRecyclerViewUtils.getLayoutMargins(swapItemView, holderInsets);
        // Full extent of the target along each axis: its layout margins, its decoration offsets
        // and its view size.
        int swapThickness = holderInsets.top + holderInsets.bottom + swapItemInsets.top + swapItemInsets.bottom +
                swapItemView.getHeight();
        int swapLength = holderInsets.left + holderInsets.right + swapItemInsets.left + swapItemInsets.right +
                swapItemView.getWidth();



        final float swapLengthPx = swapLength;
        float phaseX = swapLengthPx != 0
                ? (draggingItem.itemView.getLeft() - offsetX) / swapLengthPx : 0;

        final float swapThicknessPx = swapThickness;
        float phaseY = swapThicknessPx != 0
                ? (draggingItem.itemView.getTop() - offsetY) / swapThicknessPx : 0;

        float phase = 0;
        switch (com.h6ah4i.android.widget.advrecyclerview.utils.CustomRecyclerViewUtils.getOrientation(rv)) {
            case 1:
                // vertical
                phase = (swapPos > target) ? phaseY : (phaseY + 1);
                break;
            case 0:
                // horizontal
                phase = (swapPos > target) ? phaseX : (phaseX + 1);
                break;
        }
        // Clamps the phase to 0..1, so a drag past either end of the target never over-translates
        // it.
        return Math.min(Math.max(phase, 0), 1);
    }

    private void applyTranslation(RecyclerView.ViewHolder draggingItem, RecyclerView.ViewHolder swapTargetItem,
                                  float translationPhase) {
        RecyclerView rv = recyclerView;

        final View swapItemView = swapTargetItem.itemView;
        final int swapPos = draggingItem.getLayoutPosition();
        final int target = swapTargetItem.getLayoutPosition();


        // size of the dragged item including its insets
        Rect dragchangeItemInsets = draggingInfo.margins;
        // Uses the dragged item's recorded size plus its margins and insets, so the target moves
        // by exactly the space the dragged item takes up.
        int swapThickness = draggingInfo.height + dragchangeItemInsets.top + dragchangeItemInsets.bottom + draggingInsets.top + draggingInsets.bottom;
        int swapLength = draggingInfo.width + dragchangeItemInsets.left + dragchangeItemInsets.right + draggingInsets.left + draggingInsets.right;





        // The interpolator reshapes the already smoothed phase; without one the movement is
        // linear.
        if (swapTargetTranslationInterpolator != null) {
            translationPhase = swapTargetTranslationInterpolator.getInterpolation(translationPhase);
        }
        switch (com.h6ah4i.android.widget.advrecyclerview.utils.CustomRecyclerViewUtils.getOrientation(rv)) {
            case 1:
                // vertical
                if (swapPos > target) {
                    // For a 100px dragged item at phase 0.3, the target moves 30px when the
                    // dragged item sits after it. Otherwise it moves 100 * (0.3 - 1) = -70px, and
                    // it reaches 0 at phase 1.
                    ViewCompat.setTranslationY(swapItemView, swapThickness * translationPhase);
                } else {
                    ViewCompat.setTranslationY(swapItemView, swapThickness * (translationPhase - 1));
                }
                break;
            case 0:
                // horizontal
                if (swapPos > target) {
                    ViewCompat.setTranslationX(swapItemView, swapLength * translationPhase);
                } else {
                    ViewCompat.setTranslationX(swapItemView, swapLength * (translationPhase - 1));
                }
                break;
        }

    }

    /**
     * Adds this decoration at index 0 only once, guarded by attached, so repeated calls do not
     * register it twice.
     */
    public void isAnimationSupported() {
        if (!attached) {
            recyclerView.addItemDecoration(this, 0);
            attached = true;
        }
    }

    public void detach(boolean animate) {

        // Removal is skipped if the decoration was never added.
        if (attached) {
            recyclerView.removeItemDecoration(this);
        }
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator != null) {
            animator.endAnimations();
        }

        // stop any ongoing scroll
        recyclerView.stopScroll();

        if (swapTargetItem != null) {
            // Reapplies the last drawn phase so animateTranslationBack starts from the position
            // the user last saw.
            applyTranslation(draggingViewHolder, swapTargetItem, currentPhase);
            animateTranslationBack(swapTargetItem.itemView, animate);
            swapTargetItem = null;
        }

        // Clears all drag state; after this the object holds no holder or info until it is set up
        // again.
        range = null;
        draggingViewHolder = null;
        offsetX = offsetY = 0;
        currentPhase = targetPhase = 0;

        attached = false;

        this.draggingInfo = null;
    }

    /**
     * Sets dragging item translation.
     *
     * @param x translation in x direction
     * @param y translation in y direction
     */
    public void setOffset(int x, int y) {
        // These values are subtracted from the dragged view's left and top in computePhase, and
        // detach resets them to 0.
        offsetX = x;
        offsetY = y;
    }

}
