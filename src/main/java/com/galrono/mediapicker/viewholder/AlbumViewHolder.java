package com.galrono.mediapicker.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrono.common.widget.IconicTextView;
import com.vlog.makers.R;

/**
 * Holds the views of one album row, so binding a recycled row does not search the layout again.
 */
public class AlbumViewHolder extends RecyclerView.ViewHolder {
    /**
     * The name of the album
     */
    public final TextView name;

    /**
     * The icon of the album
     */
    public final ImageView icon;

    /**
     * The counter of photos in the album
     */
    public final TextView photoCounter;

    /**
     * The view marking the album as selected
     */
    public final View selectedView;

    /**
     * Icon representing an attribute of the album
     */
    public final ImageView attributeIcon;

    /**
     * Button to expand the album
     */
    public final IconicTextView expandButton;


    /**
     * Every field is set only here; an id missing from the inflated layout leaves that field null
     * for the holder's whole life.
     */
    public AlbumViewHolder(View view) {
        super(view);

        name = (TextView) view.findViewById(R.id.album_name);
        icon = (ImageView) view.findViewById(R.id.album_icon);
        photoCounter = (TextView) view.findViewById(R.id.album_photo_counter);
        selectedView = view.findViewById(R.id.album_selected);
        attributeIcon = (ImageView) view.findViewById(R.id.album_attribute_icon);
        expandButton = (IconicTextView) view.findViewById(R.id.album_expand);
    }
}
