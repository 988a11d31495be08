package com.galrono.pixgram.draganim;

import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Interpolator;

/**
 * Common class for animation.
 */
abstract class DragItemAnimator extends RecyclerView.ItemDecoration {
    private int duration = 200;
    private Interpolator interpolator;
    protected final RecyclerView recyclerView;
    protected RecyclerView.ViewHolder draggingViewHolder;
    private final int minDistance;

    /**
     * Constructs a new DragItemAnimator instance.
     *
     * @param recyclerView           Recycler view owning the dragging item.
     * @param draggingItemViewHolder ViewHolder which is being dragged by the user.
     */
    public DragItemAnimator(RecyclerView recyclerView, RecyclerView.ViewHolder draggingItemViewHolder) {
        this.recyclerView = recyclerView;
        this.draggingViewHolder = draggingItemViewHolder;
        final float displayDensity = recyclerView.getResources().getDisplayMetrics().density;
        // 2 dp rounded to pixels. At density 3.0 this is 2*3+0.5 = 6.5, giving 6 px; at density
        // 1.5 it gives 3 px.
        minDistance = (int) ((2 * displayDensity) + 0.5f);
    }

    /**
     * Change the duration when return to original position.
     * <p>The default value is 200ms.</p>
     *
     * @param duration
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Set the {@link Interpolator} for the animators set up by this animator.
     *
     * @param interpolator
     */
    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    /**
     * Animated translated (X,Y) the given view back to (0,0).
     *
     * @param targetView View that should be animated.
     * @param animate    False value means instantly.
     * @return True if translation animation was created.
     */
    protected boolean animateTranslationBack(final View targetView, boolean animate) {
        final int curTranslationX = (int) ViewCompat.getTranslationX(targetView);
        final int curTranslationY = (int) ViewCompat.getTranslationY(targetView);

        final int halfItemWidth = targetView.getWidth() / 2;
        final int halfItemHeight = targetView.getHeight() / 2;
        // Offset as a share of half the item size, capped at 1 later. A zero-size view counts as
        // no offset.
        final float translationProportionX = halfItemWidth > 0 ? Math.abs((float) curTranslationX / (float) halfItemWidth) : 0;
        final float translationProportionY = halfItemHeight > 0 ? Math.abs((float) curTranslationY / (float) halfItemHeight) : 0;
        final float tx = 1f - Math.min(translationProportionX, 1f);
        final float ty = 1f - Math.min(translationProportionY, 1f);

        // Duration grows as duration*(1-(1-p)^2). With 200 ms and p = 0.5: tx = 0.5, so 200*0.75 =
        // 150 ms. At half the size or more it takes the full 200 ms. The longer axis wins.
        final int animDurationX = (int) ((duration * (1 - (tx * tx))) + .5f);
        final int animDurationY = (int) ((duration * (1 - (ty * ty))) + .5f);
        final int animDuration = Math.max(animDurationX, animDurationY);

        final int maxAbsTranslation = Math.max(Math.abs(curTranslationX), Math.abs(curTranslationY));
        // Under 21 ms, or no further than minDistance on both axes, the view is snapped back
        // instead of animated.
        final boolean neededSmallTranslation = animDuration > 20 && maxAbsTranslation > minDistance;

        boolean animated = false;
        // Animates only on API 11 (Honeycomb) or later and when the caller asks for it. Otherwise
        // the translation is reset at once.
        if (isAnimationSupported() && animate && neededSmallTranslation) {
            final ViewPropertyAnimatorCompat animator = ViewCompat.animate(targetView);
            animator.cancel();
            animator.setDuration(animDuration);
            animator.setInterpolator(interpolator);
            animator.translationX(0.0f);
            animator.translationY(0.0f);
            animator.setListener(new ViewPropertyAnimatorListener() {
                @Override
                public void onAnimationStart(View view) {
                }

                @Override
                public void onAnimationEnd(View view) {
                    // The listener is cleared first, so later use of this view's animator does not
                    // call back into it.
                    animator.setListener(null);
                    ViewCompat.setTranslationX(view, 0.0f);
                    ViewCompat.setTranslationY(view, 0.0f);

                    if (view.getParent() instanceof RecyclerView) {
                        ViewCompat.postInvalidateOnAnimation((RecyclerView) view.getParent());
                    }
                }

                @Override
                public void onAnimationCancel(View view) {
                }
            });
            animator.start();
            animated = true;
        } else {
            ViewCompat.setTranslationX(targetView, 0.0f);
            ViewCompat.setTranslationY(targetView, 0.0f);
        }
        return animated;
    }

    /**
     * Set translation value of ViewHolder.
     *
     * @param rv     The RecyclerView this RecyclerView.ViewHolder is contained within.
     * @param holder A ViewHolder to which an animation should be applied.
     * @param x      Translation value along the X dimensions.
     * @param y      Translation value along the Y dimensions.
     */
    protected static void setHolderTranslation(RecyclerView rv, RecyclerView.ViewHolder holder, float x, float y) {
        rv.getItemAnimator();
        ViewCompat.setTranslationX(holder.itemView, x);
        ViewCompat.setTranslationY(holder.itemView, y);
    }

    /**
     * Returns boolean determining whether animation is supported
     *
     * @return the animation is supported
     */
    private static boolean isAnimationSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
