/*
 * Drives a draggable storyboard grid of Media items, one cell per item, loading each thumbnail
 * with Glide and letting the user reorder cells by dragging. The adapter works on the caller's
 * list directly, so reordering in onMoveItem also reorders that list. Cell layouts follow the
 * output shape in gridSize. Each cell's item, delete and crop views carry the Media as a tag. The
 * click listeners created with the holder read that tag and post click, delete or crop events
 * through EventBusUtils, so the handling lives with the event subscribers.
 */
package com.galrono.pixgram.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.RequestManager;
import com.galrono.mediapicker.model.Media;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.galrono.pixgram.event.MediaClickEvent;
import com.galrono.pixgram.event.MediaCropEvent;
import com.galrono.pixgram.event.MediaDeleteEvent;
import com.galrono.pixgram.font.EventBusUtils;
import com.galrono.pixgram.watermark.OutputSize;
import com.vlog.makers.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class StoryboardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements DraggableItemAdapter<RecyclerView.ViewHolder> {

    private ArrayList<Media> media;
    private OutputSize gridSize;

    private final RequestManager glideManager;

    private Object lock = new Object();

    private WeakReference<RecyclerView> recyclerRef;

    public StoryboardAdapter(ArrayList<Media> source, OutputSize size, RequestManager glideRequestManager) {

        this.media = source;
        this.gridSize = size;
        this.glideManager = glideRequestManager;

        // Stable ids come from getItemId, which uses each Media's elapsed nanos, so each item in
        // the list needs a distinct elapsed-nanos value.
        setHasStableIds(true);
    }

    /**
     * This affects only holders created afterwards, since the layout is chosen in
     * onCreateViewHolder.
     */
    public void setGridSize(OutputSize size) {
        gridSize = size;
    }

    /**
     * Sets the static size shared by every StoryboardViewHolder, which is used both as Glide's
     * request size and for ROI matrices.
     */
    public void setThumbnailSize(int width, int height) {

        StoryboardViewHolder.setStoryboardSize(width, height);
    }

    private List<Media> getMediaList() {
        return media;
    }

    /**
     * Replaces the list reference without notifying the adapter; a refresh is left to the caller.
     */
    public void setMediaList(ArrayList<Media> source) {
        this.media = source;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = inflateItemView(parent);
        RecyclerView.ViewHolder vh = newViewHolder(view);

        // Listeners are attached once per holder and read the Media from view tags at click time,
        // so they stay correct when the holder is recycled for another item.
        setupClickListeners(vh);

        return vh;
    }

    private View inflateItemView(ViewGroup parent) {

        int layoutRes = R.layout.layout_storyboard_grid_item;
        // Any other size uses the default grid item layout.
        switch (gridSize) {
            case LANDSCAPE:
                layoutRes = R.layout.layout_storyboard_landscape_grid_item;
                break;
            case PORTRAIT:
                layoutRes = R.layout.layout_storyboard_portrait_grid_item;
                break;
        }
        return LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
    }

    private RecyclerView.ViewHolder newViewHolder(View parent) {
        return new StoryboardViewHolder(parent);
    }

    @Override
    public int getItemCount() {
        return getMediaList().size();
    }

    @Override
    public long getItemId(int position) {
        return media.get(position).getElapsedNanos();
    }

    public Media getMedia(int position) {
        // Returns null for positions at or past the end, which bindHolder treats as nothing to
        // bind.
        return position < getMediaList().size() ? getMediaList().get(position) : null;
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The RecyclerView is held weakly so the adapter does not keep it alive, and the reference
        // is cleared on detach.
        recyclerRef = new WeakReference<>(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        recyclerRef = null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((StoryboardViewHolder) holder, position, null);
    }

    private void bindHolder(StoryboardViewHolder holder, int position, List<Object> payloads) {

        Media media = getMedia(position);
        if (media == null) {
            return;
        }

        // A non-empty payload list skips the Glide reload in bindMediaState, while tags and video
        // info still refresh. onBindViewHolder passes null, so its binds are always full.
        boolean partialUpdate = (payloads != null && !payloads.isEmpty());

        bindMediaPosition(holder, position, media);
        bindMediaState(holder, media, partialUpdate);
        bindMediaInfo(holder, media, position);
    }

    private void bindMediaPosition(StoryboardViewHolder holder, int position, Media media) {

        // Tags are rewritten on every bind because the click listeners read them; otherwise a
        // recycled holder would report the previous item.
        holder.setItemTag(R.id.ID_VIEW_HOLDER_POS, position);
        holder.setItemTag(R.id.ID_VIEW_HOLDER, media);
        // 2 tags the delete mark, 4 the crop mark
        holder.setTagOnTarget(2, R.id.ID_VIEW_HOLDER, media);
        holder.setTagOnTarget(4, R.id.ID_VIEW_HOLDER, media);
    }

    private void bindMediaState(StoryboardViewHolder holder, Media media, boolean partialUpdate) {

        if (media == null || partialUpdate) {
            return;
        }

        holder.bindMedia(glideManager, media);
    }

    private void bindMediaInfo(StoryboardViewHolder holder, Media media, int position) {

        if (media == null) {
            return;
        }

        // The duration text and the crop mark show only for videos.
        holder.setVideoInfo(media.isVideo(), media.getSelectedDurationText());
    }

    private void setupClickListeners(RecyclerView.ViewHolder holder) {

        StoryboardViewHolder sHolder = (StoryboardViewHolder) holder;

        sHolder.setItemClickListener(new ItemClickListener());

        sHolder.setDeleteClickListener(new DeleteClickListener());

        sHolder.setCropClickListener(new CropClickListener());
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {

        Log.d("StoryboardAdapter", "onMoveItem(fromPosition = " + fromPosition + ", toPosition = " + toPosition + ")");

        if (fromPosition == toPosition) {
            return;
        }

        // Removing and then inserting shifts the items in between: moving 0 to 2 in [A, B, C]
        // gives [B, C] and then [B, C, A].
        final Media item = media.remove(fromPosition);
        media.add(toPosition, item);
        notifyItemMoved(fromPosition, toPosition);
    }

    //every drop position is allowed
    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        return true;
    }

    @Override
    public boolean onCheckCanStartDrag(RecyclerView.ViewHolder holder, int position, int x, int y) {
        return true;
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(RecyclerView.ViewHolder holder, int position) {
        // Returning null places no range limit on where a dragged item can go.
        return null;
    }

    @Override
    public void onItemDragStarted(int position) {
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
        // The cells already show the drop, so onMoveItem's move would shift them again: rebind all.
        notifyDataSetChanged();
    }

    private class ItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // The tag is set in bindMediaPosition, so a null tag means the view was never bound
            // and the click is dropped.
            Object media_obj = v.getTag(R.id.ID_VIEW_HOLDER);
            if (media_obj != null) {

                EventBusUtils.post(new MediaClickEvent((Media) media_obj));
            }
        }
    }

    private class DeleteClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            Object media_obj = v.getTag(R.id.ID_VIEW_HOLDER);
            if (media_obj != null) {

                Media media = (Media) media_obj;
                EventBusUtils.post(new MediaDeleteEvent(media));
            }
        }
    }

    private class CropClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            Object media_obj = v.getTag(R.id.ID_VIEW_HOLDER);
            if (media_obj == null) {
                return;
            }
            EventBusUtils.post(new MediaCropEvent((Media) media_obj));
        }
    }

}
