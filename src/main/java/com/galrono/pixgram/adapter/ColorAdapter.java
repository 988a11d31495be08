/*
 * Adapter that shows a copied list of color ints as swatches. A tap on a swatch reports its
 * position as selected to an optional SelectionSupport set through setSelectionListener. No
 * selected state is drawn here; what selection does is left to that listener.
 */
package com.galrono.pixgram.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.vlog.makers.R;

import java.util.ArrayList;
import java.util.List;

public class ColorAdapter extends RecyclerView.Adapter {

    private List<Integer> colors;
    private Context context;
    private SelectionSupport selectionListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ColorViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public ColorAdapter(Context c, List<Integer> inputData) {
        this.context = c;
        // Copies the input, so the list must not be null, and later edits by the caller do not
        // reach the adapter.
        this.colors = new ArrayList<>(inputData);
    }

    public ColorViewHolder createHolder(ViewGroup parent, int viewType) {

        final View view = LayoutInflater.from(context).inflate(R.layout.layout_adapter_color_item, parent, false);
        ColorViewHolder vh = new ColorViewHolder(view);

        return vh;
    }

    /**
     * The final position is captured in a new listener on every bind, so a recycled holder reports
     * the position it now shows. Taps are ignored while no selection listener is set.
     */
    public void bindHolder(final ColorViewHolder holder, final int position) {

        final Integer item = colors.get(position);
        // The Integer is unboxed and used as an ARGB color for the swatch background.
        holder.colorIcon.setBackgroundColor(item);

        // set click listener
        holder.colorIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectionListener != null) {
                    selectionListener.setSelected(position, true);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return colors.size();
    }

    public Integer getColor(int position) {
        // A position past the end falls back to the first color; with an empty list that fallback
        // throws IndexOutOfBoundsException.
        return (colors.size() > position) ? colors.get(position) : colors.get(0);
    }

    public void setSelectionListener(SelectionSupport selectionListener) {
        this.selectionListener = selectionListener;
    }

    public static class ColorViewHolder extends RecyclerView.ViewHolder {

        public final ImageView colorIcon;

        public ColorViewHolder(View itemView) {
            super(itemView);

            colorIcon = (ImageView) itemView.findViewById(R.id.color_icon);
        }

    }

}
