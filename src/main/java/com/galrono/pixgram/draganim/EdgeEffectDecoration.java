/*
 * Draws overscroll glows at two edges of a RecyclerView, with the edges chosen by the subclass
 * through getEdgeDirection. attach reads the start and end edges and registers the object as a
 * decoration. pullStart and pullEnd create a glow on first use, size it to the view and feed it
 * pull distance, and releaseGlows lets both glows fade. onDrawOver paints each unfinished glow and
 * keeps asking for frames until neither glow is still animating; detach removes the decoration and
 * releases the glows.
 */
package com.galrono.pixgram.draganim;

import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.EdgeEffectCompat;
import android.support.v7.widget.RecyclerView;

/**
 * Common class for edge effect.
 */
abstract class EdgeEffectDecoration extends RecyclerView.ItemDecoration {
    private RecyclerView recyclerView;
    private EdgeEffectCompat startGlow;
    private EdgeEffectCompat endGlow;
    /**
     * Edge codes are 0 left, 1 top, 2 right and 3 bottom, as handled in drawEdge. Both fields stay
     * 0 until attach sets them, so a glow sized before attach is sized as a left edge.
     */
    private int startDirection;
    private int endDirection;

    private boolean attached;

    /**
     * @param recyclerView Recycler view to draw the edge effect on.
     */
    public EdgeEffectDecoration(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // Each glow that reports it still needs drawing forces another frame; once both return
        // false, the redraw requests stop.
        boolean needsInvalidate = false;
        if (startGlow != null) {
            needsInvalidate |= drawEdge(canvas, parent, startDirection, startGlow);
        }
        if (endGlow != null) {
            needsInvalidate |= drawEdge(canvas, parent, endDirection, endGlow);
        }
        if (needsInvalidate) {
            // keep animating
            ViewCompat.postInvalidateOnAnimation(parent);
        }
    }

    private static boolean drawEdge(Canvas canvas, RecyclerView parent, int dir, EdgeEffectCompat edge) {
        boolean drawn = false;

        if (edge.isFinished()) {
            return false;
        }

        // The rotation and translation below apply only to this glow; restoreToCount undoes them
        // so the other glow and later decorations draw untransformed.
        final int restore = canvas.save();

        final boolean clipToPadding = isClipToPadding(parent);
        // The glow paints a strip along the top of its own area, starting at the origin, so each
        // case turns and shifts the canvas to lay that strip on the wanted edge. For bottom,
        // rotating 180 and then translating by minus width and minus height puts the strip's
        // origin at the bottom-right corner, facing upward.
        switch (dir) {
            case 0: // left
                canvas.rotate(-90);
                if (clipToPadding) {
                    canvas.translate(-parent.getHeight() + parent.getPaddingTop(), parent.getPaddingLeft());
                } else {
                    canvas.translate(-parent.getHeight(), 0);
                }
                break;
            case 1: // top
                if (clipToPadding) {
                    canvas.translate(parent.getPaddingLeft(), parent.getPaddingTop());
                }
                break;
            case 2: // right
                canvas.rotate(90);
                if (clipToPadding) {
                    canvas.translate(parent.getPaddingTop(), -parent.getWidth() + parent.getPaddingRight());
                } else {
                    canvas.translate(0, -parent.getWidth());
                }
                break;
            case 3: // bottom
                canvas.rotate(180);
                if (clipToPadding) {
                    canvas.translate(-parent.getWidth() + parent.getPaddingRight(),
                            -parent.getHeight() + parent.getPaddingBottom());
                } else {
                    canvas.translate(-parent.getWidth(), -parent.getHeight());
                }
                break;
            default:
                break;
        }
        drawn = edge.draw(canvas);
        canvas.restoreToCount(restore);
        return drawn;
    }

    public void attach() {
        if (!attached) {
            // Directions are read on attach; calls while already attached do nothing.
            startDirection = getEdgeDirection(0);
            endDirection = getEdgeDirection(1);
            this.recyclerView.addItemDecoration(this);
            attached = true;
        }
    }

    public void pullStart(float deltaDistance) {
        ensureStartGlow(recyclerView);
        // The 0.5f places the pull at the middle of the edge; a true result means the glow must be
        // redrawn.
        if (startGlow.onPull(deltaDistance, 0.5f)) {
            ViewCompat.postInvalidateOnAnimation(recyclerView);
        }
    }

    public void pullEnd(float deltaDistance) {
        ensureEndGlow(recyclerView);
        if (endGlow.onPull(deltaDistance, 0.5f)) {
            ViewCompat.postInvalidateOnAnimation(recyclerView);
        }
    }

    public void releaseGlows() {
        boolean needsInvalidate = false;
        if (startGlow != null) {
            needsInvalidate |= startGlow.onRelease();
        }
        if (endGlow != null) {
            needsInvalidate |= endGlow.onRelease();
        }
        if (needsInvalidate) {
            ViewCompat.postInvalidateOnAnimation(recyclerView);
        }
    }

    private void ensureStartGlow(RecyclerView rv) {
        if (startGlow == null) {
            startGlow = new EdgeEffectCompat(rv.getContext());
        }
        sizeGlow(rv, startGlow, startDirection);
    }

    private void ensureEndGlow(RecyclerView rv) {
        if (endGlow == null) {
            endGlow = new EdgeEffectCompat(rv.getContext());
        }
        sizeGlow(rv, endGlow, endDirection);
    }

    private static void sizeGlow(RecyclerView rv, EdgeEffectCompat glow, int dir) {
        int height, width;
        int temp;
        width = rv.getMeasuredWidth();
        height = rv.getMeasuredHeight();
        if (isClipToPadding(rv)) {
            width -= rv.getPaddingLeft() + rv.getPaddingRight();
            height -= rv.getPaddingTop() + rv.getPaddingBottom();
        }
        // Clamped at zero so that padding larger than the view cannot give a negative size.
        width = Math.max(0, width);
        height = Math.max(0, height);
        // Left and right glows are drawn on a canvas turned by 90 degrees, so width and height
        // swap. For example, a 1080 by 1920 view without clipping gives a 1920 by 1080 glow for
        // direction 0.
        if (dir == 0 || dir == 2) {
            temp = width;
            width = height;
            height = temp;
        }
        glow.setSize(width, height);
    }

    private static boolean isClipToPadding(RecyclerView rv) {
        // Needs a layout manager set on the view; without one this call throws a
        // NullPointerException.
        return rv.getLayoutManager().getClipToPadding();
    }

    public void detach() {
        if (attached) {
            // Removes this decoration and releases any glows still showing.
            recyclerView.removeItemDecoration(this);
            releaseGlows();
            attached = false;
        }
    }

    /**
     * Maps 0, the start edge, and 1, the end edge, to one of the four edge codes used by drawEdge.
     */
    protected abstract int getEdgeDirection(int linearProgression);
}
