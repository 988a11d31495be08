/*
 * Binds one grid cell: date header, select-all label, thumbnail, selection marker and video
 * duration. Each setter checks its view for null first, so the same holder works with layouts that
 * lack some of these views. The last requested URL is cached so that rebinding the same image
 * skips a new Glide request. clearImage cancels the pending load and resets the cache so the next
 * load always goes through.
 */
package com.galrono.mediapicker.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.galrono.mediapicker.widget.HandlePressSquareFrameLayout;
import com.vlog.makers.R;

/**
 * View holder to display a thumbnail picture.
 */
public class PhotoViewHolder extends RecyclerView.ViewHolder {
    private TextView dateText;
    private ImageView photoImage;
    private View selectMaker; //the marker view to indicate this item is selected
    private TextView selectText;
    private View videoInfo; //layout for displaying video related stuff
    private TextView videoDuration;

    /**
     * The URL last passed to Glide. It is null before the first load and after clearImage.
     */
    private String url;

    public PhotoViewHolder(View itemView) {
        super(itemView);

        dateText = (TextView) itemView.findViewById(R.id.dateText);
        photoImage = (ImageView) itemView.findViewById(R.id.photoImage);
        selectMaker = itemView.findViewById(R.id.selectMaker);
        selectText = (TextView) itemView.findViewById(R.id.selectText);
        videoInfo = itemView.findViewById(R.id.video_info);
        videoDuration = (TextView) itemView.findViewById(R.id.video_duration);
    }

    public void setDateAndSelectText(String date, boolean allSelected) {
        if (dateText != null) {
            dateText.setText(date);
        }

        if (selectText != null) {
            // The label offers deselect when everything is already selected and select otherwise.
            selectText.setText(allSelected? R.string.deselect_all : R.string.select_all);
        }
    }

    public void loadImage(RequestManager requestManager, String url) {
        //play safe
        if (photoImage == null || requestManager == null) {
            return;
        }

        // The comparison ignores case. For example, rebinding with the same URL skips the request.
        // A null URL loads null and leaves the cache null, so the next call loads again.
        if (this.url== null || !this.url.equalsIgnoreCase(url)) {
            //only loads image when necessary
            requestManager.load(url).into(photoImage);
            // Recorded when the request starts, not when it completes.
            this.url = url;
        }
    }

    public void setSelectMakerVisible(boolean visible) {
        if (selectMaker != null) {
            selectMaker.setVisibility(visible? View.VISIBLE : View.GONE);
        }
    }

    public void setVideoInfo(boolean isVideo, String duration) {
        if (videoInfo != null) {
            videoInfo.setVisibility(isVideo? View.VISIBLE : View.GONE);
            // videoDuration is not null-checked, and its text is set even when the info block is
            // hidden for photos.
            videoDuration.setText(duration);
        }
    }

    public void setItemClickListener(View.OnClickListener listener) {
        itemView.setOnClickListener(listener);
    }

    public void setPressInterface(HandlePressSquareFrameLayout.PressListener listener) {
        // The listener is attached only when the root view is a HandlePressSquareFrameLayout;
        // otherwise the call does nothing.
        if (itemView instanceof HandlePressSquareFrameLayout) {
            ((HandlePressSquareFrameLayout) itemView).setPressInterface(listener);
        }
    }

    public void setItemLongClickListener(View.OnLongClickListener listener) {
        itemView.setOnLongClickListener(listener);
    }

    public void clearImage() {
        //play safe
        if (photoImage == null) {
            return;
        }

        // Cancels any pending Glide request for this view and releases its resource.
        Glide.clear(photoImage);
        // Resetting the cache forces the next loadImage to reload, even for the same URL.
        url = null;
    }

    public void setItemTag(int key, Object tag) {
        // View.setTag with a key requires a resource id as the key, otherwise it throws
        // IllegalArgumentException.
        itemView.setTag(key, tag);
    }
}
