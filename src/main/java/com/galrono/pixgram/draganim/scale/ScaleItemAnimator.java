package com.galrono.pixgram.draganim.scale;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.d.a.a.a.a.a.e_2;
import com.d.a.a.a.a.a.g;
import com.d.a.a.a.a.a.i;
import com.galrono.pixgram.draganim.ScaleViewHelper;
import com.vlog.makers.R;

/**
 * A move animator that can enlarge views by scaleFactor while they move.
 */
public class ScaleItemAnimator extends com.d.a.a.a.a.c_2 {
    /**
     * The default of 0.05 gives a scale of 1.05 in applyScale.
     */
    private float scaleFactor = 0.05f;

    public ScaleItemAnimator(float scaleFactor) {
        this.scaleFactor = scaleFactor;
        // The cast holds only if n() returns the ScaleAnimatorImpl added in l(); any other type
        // throws ClassCastException.
        ScaleAnimatorImpl mm = (ScaleAnimatorImpl) n();
        mm.setScaleFactor(this.scaleFactor);
    }

    @Override
    protected void l() {
        a(new com.d.a.a.a.a.c_2.a_2(this));
        a(new com.d.a.a.a.a.c_2.d_2(this));
        a(new com.d.a.a.a.a.c_2.b_2(this));
        a(new ScaleAnimatorImpl(this));
    }

    protected static class ScaleAnimatorImpl extends g {
        private android.support.v7.widget.a.a_2 helper;
        private float scaleFactor = 0.05f;

        public ScaleAnimatorImpl(com.d.a.a.a.a.a_2 itemAnimator) {
            super(itemAnimator);
            initHelper();
        }

        // route the base animator's callbacks to the typed handlers
        @Override
        protected void a(e_2 info, RecyclerView.ViewHolder item) {
            c((i) info, item);
        }

        /**
         * The routing crosses over: a(e_2) goes to c(i) and c(e_2) goes to a(i, holder). The info
         * must be an i, or the cast throws.
         */
        @Override
        protected void c(e_2 info, RecyclerView.ViewHolder item) {
            a((i) info, item);
        }

        /**
         * Only axes that actually moved are touched, and scaling is applied before the view's
         * animator is configured and passed on.
         */
        @Override
        protected void a(i info) {
            View itemView = info.a.itemView;

            int deltaX = info.d - info.b;
            int deltaY = info.e - info.c;

            if (deltaX != 0) {
                ViewCompat.o(itemView).b(0);
            }

            if (deltaY != 0) {
                ViewCompat.o(itemView).c(0);
            }

            applyScale(itemView);

            ViewPropertyAnimatorCompat vp = ViewCompat.o(itemView);
            vp.a(h());
            a(info, info.a, vp);
        }

        protected void a(i info, RecyclerView.ViewHolder item) {
            // Does nothing when ScaleViewHelper.getHelper() returned null.
            if (helper != null) {
                helper.a(item.itemView);
            }
        }

        @Override
        protected void b(i info, RecyclerView.ViewHolder item) {
            View itemView = item.itemView;
            ViewCompat.b(itemView, 0);
            ViewCompat.a(itemView, 0);
        }

        /**
         * Resets only the moved axes, but always sets scale back to 1, so a view enlarged by
         * applyScale never stays enlarged.
         */
        protected void c(i info, RecyclerView.ViewHolder item) {
            View itemView = item.itemView;

            int deltaX = info.d - info.b;
            int deltaY = info.e - info.c;

            if (deltaX != 0) {
                ViewCompat.o(itemView).b(0);
            }

            if (deltaY != 0) {
                ViewCompat.o(itemView).c(0);
            }

            if (deltaX != 0) {
                ViewCompat.a(itemView, 0);
            }

            if (deltaY != 0) {
                ViewCompat.b(itemView, 0);
            }

            itemView.setScaleX(1.f);
            itemView.setScaleY(1.f);
        }

        @Override
        public boolean a(RecyclerView.ViewHolder item, int fromX, int fromY, int toX, int toY) {
            View view = item.itemView;
            fromX += ViewCompat.k(item.itemView);
            fromY += ViewCompat.l(item.itemView);
            if(!isShowed(view))
                e(item);
            int deltaX = toX - fromX;
            int deltaY = toY - fromY;
            i info = new i(item, fromX, fromY, toX, toY);
            if (deltaX == 0 && deltaY == 0) {
                e(info, info.a);
                info.a(info.a);
                return false;
            } else {
                if (deltaX != 0) {
                    ViewCompat.a(view, -deltaX);
                }

                if (deltaY != 0) {
                    ViewCompat.b(view, -deltaY);
                }

                if (isShowed(view)) {
                    e(info, info.a);
                    info.a(info.a);
                    return false;
                } else {
                    c(info);
                    return true;
                }
            }
        }

        /**
         * Any value stored under ID_SHOWED counts; the value itself is ignored.
         */
        private boolean isShowed(View itemView) {
            Object obj = itemView.getTag(R.id.ID_SHOWED);
            return obj!= null;
        }


        public void setScaleFactor(float scaleFactor) {
            this.scaleFactor = scaleFactor;
        }

        private void initHelper() {
            helper = ScaleViewHelper.getHelper();
        }

        /**
         * Scales to 1 + scaleFactor when the helper asks, or when the view is already above 1 on
         * either axis.
         */
        private void applyScale(View itemView) {
            if (ScaleViewHelper.shouldScale(itemView) || isScaled(itemView)) {
                itemView.setScaleX(1.0f + scaleFactor);
                itemView.setScaleY(1.0f + scaleFactor);
                ViewCompat.o(itemView).d(1.0f);
                ViewCompat.o(itemView).e(1.0f);
                ViewCompat.o(itemView).a(1.0f);

            }
        }


        private boolean isScaled(View itemView) {
            return itemView.getScaleX() > 1.0f || itemView.getScaleY() > 1.0f;
        }
    }
}
