/*
 * Tracks one selected position for a RecyclerView adapter, starting at 0, and asks the adapter to
 * redraw rows when the selection moves.
 */
package com.galrono.pixgram.adapter;

import android.support.v7.widget.RecyclerView;

public class SelectionSupport {

    protected int selectedPosition = 0;

    private OnSelectionListener listener;
    private RecyclerView.Adapter adapter;

    public SelectionSupport(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }

    public void selectItem(int position) {

        // Only positions of 0 and above are applied. Negatives are ignored, and the listener is
        // never told.
        if (position >= 0) {
            setSelected(position, false);
        }
    }

    public void setSelected(int position, boolean fromUser) {

        // Both the old and the new row are notified, so the adapter can redraw the old one as
        // unselected. When the position is unchanged, the same row is notified twice.
        adapter.notifyItemChanged(selectedPosition);

        selectedPosition = position;

        adapter.notifyItemChanged(selectedPosition);

        // Only user-driven changes reach the listener, because selectItem passes false.
        if (fromUser && listener != null) {
            listener.onSelected(position);
        }
    }

    public void setListener(OnSelectionListener listener) {
        this.listener = listener;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public interface OnSelectionListener {

        void onSelected(int position);
    }
}
