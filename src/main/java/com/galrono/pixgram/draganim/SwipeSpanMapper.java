/*
 * Subclass of EdgeEffectDecoration that maps edge index 0 and 1 to their direction codes.
 */
package com.galrono.pixgram.draganim;

import android.support.v7.widget.RecyclerView;

class SwipeSpanMapper extends EdgeEffectDecoration {
    public SwipeSpanMapper(RecyclerView recyclerView) {
        super(recyclerView);
    }

    @Override
    protected int getEdgeDirection(int no) {
        switch (no) {
            case 0:
                return 1;
            case 1:
                return 3;
        }
        // Any index other than 0 or 1 is rejected.
        throw new IllegalArgumentException();
    }
}
