/*
 * Holds one storyboard cell: a thumbnail, delete, edit and crop marks, and a video duration label.
 * Thumbnails load through a per-holder Glide target sized from static storyboard dimensions shared
 * by all holders. Once an image arrives, it is either scaled with the app's default scale type or,
 * for a user-adjusted region of interest, mapped with a matrix built from that region. bindMedia
 * must hand the Media to the target before the load starts, because the target reads it when the
 * image is delivered.
 */
package com.galrono.pixgram.adapter;

import android.graphics.Matrix;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.galrono.mediapicker.model.Media;
import com.galrono.mediapicker.model.Roi;
import com.galrono.pixgram.config.AppConfig;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.vlog.makers.R;

public class StoryboardViewHolder extends AbstractDraggableItemViewHolder {

    /**
     * Shared by every holder; -1 means not yet set, which disables the ROI matrix path in
     * applyRoi.
     */
    static int storyboardWidth = -1;
    static int storyboardHeight = -1;
    private ImageView photoIcon;
    private View deleteMark;
    private View editMark;
    private View cropMark;
    private View videoInfo;
    private TextView durationText;
    private ThumbnailTarget thumbnailTarget;

    public static void setStoryboardSize(int width, int height) {

        storyboardWidth = width;
        storyboardHeight = height;
    }

    public StoryboardViewHolder(View view) {
        super(view);

        photoIcon = (ImageView) view.findViewById(R.id.storyboard_photo_icon);
        deleteMark = view.findViewById(R.id.delete_mark);
        editMark = view.findViewById(R.id.edit);
        cropMark = view.findViewById(R.id.video_crop);
        videoInfo = view.findViewById(R.id.video_info);
        durationText = (TextView) view.findViewById(R.id.video_duration);

        // One target per holder is reused for every load, so a new load into it replaces the
        // holder's earlier request.
        thumbnailTarget = new ThumbnailTarget(photoIcon);
    }

    public void bindMedia(RequestManager glide, Media media) {

        if (photoIcon == null || glide == null) {
            return;
        }

        // The scale type is reset before loading so a matrix left from a previous item does not
        // apply to the next image.
        photoIcon.setScaleType(AppConfig.getScaleType());

        thumbnailTarget.withMedia(media);
        glide.load(media.getImageUrl()).into(thumbnailTarget);
    }

    public void setVideoInfo(boolean show, String duration) {

        // The crop mark follows the same flag as the video info, so cropping is offered for videos
        // alone.
        if (videoInfo != null) {

            videoInfo.setVisibility(show ? View.VISIBLE : View.GONE);
            cropMark.setVisibility(show ? View.VISIBLE : View.GONE);
            durationText.setText(duration);
        }
    }

    public void setItemClickListener(View.OnClickListener listener) {

        itemView.setOnClickListener(listener);
    }

    public void setDeleteClickListener(View.OnClickListener listener) {

        deleteMark.setOnClickListener(listener);
    }

    public void setCropClickListener(View.OnClickListener listener) {

        cropMark.setOnClickListener(listener);
    }

    public void setItemTag(int key, Object object) {
        itemView.setTag(key, object);
    }

    // target 2: delete mark, 3: edit mark, 4: crop mark, anything else: the item view
    public void setTagOnTarget(int target, int key, Object object) {

        View view = itemView;
        switch (target) {
            case 2:
                view = deleteMark;
                break;
            case 3:
                view = editMark;
                break;
            case 4:
                view = cropMark;
                break;
        }
        view.setTag(key, object);
    }

    //--------------------------------------------------------------- Target
    private class ThumbnailTarget extends ImageViewTarget<GlideDrawable> {

        private Media media = null;

        public ThumbnailTarget(ImageView view) {
            super(view);
        }

        public ThumbnailTarget withMedia(Media media) {
            this.media = media;
            return this;
        }

        private void applyRoi(ImageView imageView, GlideDrawable resource) {

            Roi roi = media.getRoi();

            // Regions not adjusted by the user fall back to the default scale type. Adjusted ones
            // need a known storyboard size; otherwise the scale type set in bindMedia stays.
            if (!roi.isAdjustedByUser()) {
                imageView.setScaleType(AppConfig.getScaleType());
            } else if (storyboardWidth > 0 && storyboardHeight > 0) {
                Matrix matrix = Roi.createDisplayMatrix(
                        resource.getIntrinsicWidth(),
                        resource.getIntrinsicHeight(),
                        storyboardWidth,
                        storyboardHeight,
                        roi);

                // A null matrix leaves the view with the scale type from bindMedia.
                if (matrix != null) {
                    imageView.setScaleType(ImageView.ScaleType.MATRIX);
                    imageView.setImageMatrix(matrix);
                }
            }
        }

        @Override
        protected void setResource(GlideDrawable resource) {

            // Without a Media or its ROI the drawable is never set, so the cell keeps whatever it
            // showed before.
            if (media == null || media.getRoi() == null) {
                return;
            }
            view.setImageDrawable(resource);

            applyRoi(view, resource);
        }

        @Override
        public void getSize(SizeReadyCallback callback) {
            // Glide decodes at the storyboard size rather than measuring the view.
            callback.onSizeReady(storyboardWidth, storyboardHeight);
        }
    }
}
