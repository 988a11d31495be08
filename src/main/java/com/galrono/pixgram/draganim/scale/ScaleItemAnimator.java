/*
 * Item animator that uses the default managers for add, remove and change, and ScaleAnimatorImpl
 * for moves. A move first places the view back at its old spot, animates the translation to zero,
 * and, when the view is flagged or already enlarged, starts it enlarged by scaleFactor and shrinks
 * it to normal size. Views tagged with ID_SHOWED are not animated: their pending moves are
 * reported finished at once. The constructor reads the move manager back after onSetup has
 * installed it, so the scale factor is applied to that instance.
 */
package com.galrono.pixgram.draganim.scale;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import android.support.v7.widget.helper.ItemTouchUIUtil;

import com.h6ah4i.android.widget.advrecyclerview.animator.BaseItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.impl.ItemMoveAnimationManager;
import com.h6ah4i.android.widget.advrecyclerview.animator.impl.MoveAnimationInfo;
import com.galrono.pixgram.draganim.ScaleViewHelper;
import com.vlog.makers.R;

public class ScaleItemAnimator extends RefactoredDefaultItemAnimator {
    /**
     * Extra scale at the start of a move: 0.05 makes the view start at 105% of its size.
     */
    private float scaleFactor = 0.05f;

    public ScaleItemAnimator(float scaleFactor) {
        this.scaleFactor = scaleFactor;
        // The cast holds only if getItemMoveAnimationsManager() returns the ScaleAnimatorImpl added in onSetup(); any other type
        // throws ClassCastException.
        ScaleAnimatorImpl mm = (ScaleAnimatorImpl) getItemMoveAnimationsManager();
        mm.setScaleFactor(this.scaleFactor);
    }

    @Override
    protected void onSetup() {
        setItemAddAnimationsManager(new DefaultItemAddAnimationManager(this));
        setItemRemoveAnimationManager(new DefaultItemRemoveAnimationManager(this));
        setItemChangeAnimationsManager(new DefaultItemChangeAnimationManager(this));
        setItemMoveAnimationsManager(new ScaleAnimatorImpl(this));
    }

    protected static class ScaleAnimatorImpl extends ItemMoveAnimationManager {
        private ItemTouchUIUtil helper;
        /**
         * Initial value only; the outer constructor replaces it through setScaleFactor.
         */
        private float scaleFactor = 0.05f;

        public ScaleAnimatorImpl(BaseItemAnimator itemAnimator) {
            super(itemAnimator);
            initHelper();
        }

        @Override
        protected void onCreateAnimation(MoveAnimationInfo info) {
            View itemView = info.holder.itemView;

            // addPendingAnimation has already offset the view by -delta. Animating only the axes
            // that moved towards 0 slides the view into its new layout spot. For example, a move
            // from y 0 to y 200 starts at translationY -200.
            int deltaX = info.toX - info.fromX;
            int deltaY = info.toY - info.fromY;

            if (deltaX != 0) {
                ViewCompat.animate(itemView).translationX(0);
            }

            if (deltaY != 0) {
                ViewCompat.animate(itemView).translationY(0);
            }

            applyScale(itemView);

            // Duration and start are set on the animator for this view, which also carries the
            // translation, scale and alpha targets queued above.
            ViewPropertyAnimatorCompat vp = ViewCompat.animate(itemView);
            vp.setDuration(getDuration());
            startActiveItemAnimation(info, info.holder, vp);
        }

        @Override
        protected void onAnimationEndedSuccessfully(MoveAnimationInfo info, RecyclerView.ViewHolder item) {
            // getHelper may not return a helper, so the view state is reset only when one exists.
            if (helper != null) {
                helper.clearView(item.itemView);
            }
        }

        @Override
        protected void onAnimationEndedBeforeStarted(MoveAnimationInfo info, RecyclerView.ViewHolder item) {
            View itemView = item.itemView;
            // Only the translation is reset here; scale is left as it is.
            ViewCompat.setTranslationY(itemView, 0);
            ViewCompat.setTranslationX(itemView, 0);
        }

        @Override
        protected void onAnimationCancel(MoveAnimationInfo info, RecyclerView.ViewHolder item) {
            View itemView = item.itemView;

            int deltaX = info.toX - info.fromX;
            int deltaY = info.toY - info.fromY;

            // For each axis that moved, the pending animation is aimed at 0 and the value is also
            // set to 0 at once. Scale always returns to 1.
            if (deltaX != 0) {
                ViewCompat.animate(itemView).translationX(0);
            }

            if (deltaY != 0) {
                ViewCompat.animate(itemView).translationY(0);
            }

            if (deltaX != 0) {
                ViewCompat.setTranslationX(itemView, 0);
            }

            if (deltaY != 0) {
                ViewCompat.setTranslationY(itemView, 0);
            }

            itemView.setScaleX(1.f);
            itemView.setScaleY(1.f);
        }

        @Override
        public boolean addPendingAnimation(RecyclerView.ViewHolder item, int fromX, int fromY, int toX, int toY) {
            View view = item.itemView;
            // Adds the current translation so a view that is still in the middle of an earlier
            // move starts from where it is drawn. For example, fromY 100 with translationY -50
            // becomes 50.
            fromX += ViewCompat.getTranslationX(item.itemView);
            fromY += ViewCompat.getTranslationY(item.itemView);
            if(!isShowed(view))
                resetAnimation(item);
            int deltaX = toX - fromX;
            int deltaY = toY - fromY;
            MoveAnimationInfo info = new MoveAnimationInfo(item, fromX, fromY, toX, toY);
            // With no distance to cover, the move is reported finished and nothing is queued;
            // false tells the caller no animation is pending.
            if (deltaX == 0 && deltaY == 0) {
                dispatchFinished(info, info.holder);
                info.clear(info.holder);
                return false;
            } else {
                // Offsets the view by -delta so that it appears at its old position until the
                // animation runs.
                if (deltaX != 0 && !isShowed(view)) {
                    ViewCompat.setTranslationX(view, -deltaX);
                }

                if (deltaY != 0 && !isShowed(view)) {
                    ViewCompat.setTranslationY(view, -deltaY);
                }

                // Shown views are finished right away without an offset, so they jump to their new
                // position.
                if (isShowed(view)) {
                    dispatchFinished(info, info.holder);
                    info.clear(info.holder);
                    return false;
                } else {
                    enqueuePendingAnimationInfo(info);
                    return true;
                }
            }
        }

        private boolean isShowed(View itemView) {
            // Any non-null tag under ID_SHOWED counts as shown.
            Object obj = itemView.getTag(R.id.ID_SHOWED);
            return obj!= null;
        }


        public void setScaleFactor(float scaleFactor) {
            this.scaleFactor = scaleFactor;
        }

        private void initHelper() {
            helper = ScaleViewHelper.getHelper();
        }

        private void applyScale(View itemView) {
            // Runs when the helper flags the view or when it is still above normal size. It starts
            // at 1 + scaleFactor and animates scale and alpha back to 1.
            if (ScaleViewHelper.shouldScale(itemView) || isScaled(itemView)) {
                itemView.setScaleX(1.0f + scaleFactor);
                itemView.setScaleY(1.0f + scaleFactor);
                ViewCompat.animate(itemView).scaleX(1.0f);
                ViewCompat.animate(itemView).scaleY(1.0f);
                ViewCompat.animate(itemView).alpha(1.0f);

            }
        }


        private boolean isScaled(View itemView) {
            // True when either axis is above 1, such as a view still shrinking from an earlier
            // move.
            return itemView.getScaleX() > 1.0f || itemView.getScaleY() > 1.0f;
        }
    }
}
