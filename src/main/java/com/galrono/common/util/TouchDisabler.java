/*
 * Blocks touch input to a RecyclerView's items while attached: intercepting every event keeps the
 * items from seeing it. setTouchEnabled attaches or detaches the given instance, so callers must
 * pass the same instance both times.
 */
package com.galrono.common.util;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

public class TouchDisabler implements RecyclerView.OnItemTouchListener {
    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        return true;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {}

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}

    public static void setTouchEnabled(RecyclerView view, TouchDisabler disabler, boolean enable) {
        if( enable )
            view.removeOnItemTouchListener(disabler);
        else
            view.addOnItemTouchListener(disabler);
    }
}
