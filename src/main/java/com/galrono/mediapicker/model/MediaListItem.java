/*
 * Entry in the paged media list that is either a date header or a wrapped media item, carrying an
 * image URL, date label and selection flag that SelectionManager's header code reads and writes.
 */
package com.galrono.mediapicker.model;

import com.galrono.paging.SectionItem;

public class MediaListItem implements SectionItem {
    private Media media;
    private boolean header;
    private boolean selected;
    private String date;
    private String imageUrl;

    public MediaListItem() {

    }

    public MediaListItem(Media media, boolean header, String imageUrl, String date) {
        setAll(media, header, imageUrl, date);
    }

    /**
     * Refills every field in place and always clears the selection flag, so a reused item never
     * keeps an earlier selected state.
     */
    public void setAll(Media media, boolean header, String imageUrl, String date) {
        this.imageUrl = imageUrl;
        this.header = header;
        this.media = media;
        this.date = date;
        this.selected = false;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDate() {
        return date;
    }

    public boolean isHeader() {
        return header;
    }

    public Media getMedia() {
        return media;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean all_selected) {
        this.selected = all_selected;
    }
}
