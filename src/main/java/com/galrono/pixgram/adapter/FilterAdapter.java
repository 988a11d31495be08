/*
 * Adapter for a copied list of FilterInfo items, each shown as its name and a circular thumbnail
 * read from the app's assets. Binding starts the image load and installs a click listener that
 * reports the position to an optional SelectionSupport. It also marks the icon selected when its
 * position equals that listener's getSelectedPosition. indexOfFilter maps a filter back to its
 * position by a case-insensitive name match.
 */
package com.galrono.pixgram.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.galrono.glmovie.filter.FilterInfo;
import com.vlog.makers.R;

import java.util.ArrayList;
import java.util.List;

public class FilterAdapter extends RecyclerView.Adapter {

    private List<FilterInfo> filters;
    private Context context;
    private SelectionSupport selectionListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((FilterViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public FilterAdapter(Context c, List<FilterInfo> inputData) {
        this.context = c;
        // Copies the input, so the list must not be null, and later edits by the caller do not
        // reach the adapter.
        this.filters = new ArrayList<>(inputData);
    }

    public FilterViewHolder createHolder(ViewGroup parent, int viewType) {

        final View view = LayoutInflater.from(context).inflate(R.layout.preview_filter_item, parent, false);
        FilterViewHolder vh = new FilterViewHolder(view);

        return vh;
    }

    public void bindHolder(final FilterViewHolder holder, final int position) {

        final FilterInfo filter = getFilter(position);
        holder.nameView.setText(filter.getName());

        String uri = "file:///android_asset/" + filter.getAssetPath();
        // Decodes to a Bitmap, center-crops it, and bypasses the disk cache, so the asset is read
        // again whenever it is not in memory.
        Glide.with(context).load(uri).asBitmap().centerCrop().diskCacheStrategy(DiskCacheStrategy.NONE).into(new BitmapImageViewTarget(holder.iconView) {
            @Override
            protected void setResource(Bitmap resource) {
                RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                circularBitmapDrawable.setCircular(true);
                holder.iconView.setImageDrawable(circularBitmapDrawable);
            }
        });

        // set click listener
        holder.iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectionListener != null) {
                    selectionListener.setSelected(position, true);
                }
            }
        });

        // The selected flag is set to true or false on every bind, so a recycled view drops the
        // highlight from its earlier position. Without a listener, the flag is left as it was.
        if (selectionListener != null) {
            int selected = selectionListener.getSelectedPosition();
            if (selected == position) {
                holder.iconView.setSelected(true);
            } else {
                holder.iconView.setSelected(false);
            }
        }
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }

    public FilterInfo getFilter(int position) {
        // A position past the end falls back to the first filter; with an empty list that fallback
        // throws.
        return (filters.size() > position) ? filters.get(position) : filters.get(0);
    }

    /**
     * Returns the first index whose name equals the given filter's name ignoring case, or -1 for a
     * null filter or no match. For example, names Normal and Sepia with "sepia" give 1.
     */
    public int indexOfFilter(FilterInfo filter) {
        int count = -1;

        if (filter == null) {
            return count;
        }

        int n = getItemCount();
        for (int i = 0; i < n; i++) {
            FilterInfo f = this.getFilter(i);
            if (f.getName().equalsIgnoreCase(filter.getName())) {
                count = i;
                break;
            }
        }

        return count;
    }

    public void setSelectionListener(SelectionSupport selectionListener) {
        this.selectionListener = selectionListener;
    }

    public static class FilterViewHolder extends RecyclerView.ViewHolder {

        public final ImageView iconView;
        public final TextView nameView;

        public FilterViewHolder(View itemView) {
            super(itemView);

            iconView = (ImageView) itemView.findViewById(R.id.filter_icon);
            nameView = (TextView) itemView.findViewById(R.id.filter_name);
        }

    }

}
