/*
 * RecyclerView adapter that lists clips in a single layout, each row showing the clip's snapshot
 * loaded with Glide and passed through GlideTransform. The list comes from setClips and is held by
 * reference, not copied. onCreateViewHolder builds a private ClipViewHolder and attaches its click
 * listener once. onBindViewHolder writes the position into the item view's tag and starts the
 * image load. A click reads that tag, looks up the clip and posts a BrowseEvent with it, and
 * ImageLoadListener sets the row's background to a selector drawable only after an image has
 * loaded.
 */
package com.galrono.pixgram.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.font.EventBusUtils;
import com.galrono.pixgram.event.BrowseEvent;
import com.galrono.pixgram.image.transform.GlideTransform;
import com.galrono.pixgram.service.clip.Clip;
import com.vlog.makers.R;

import java.util.ArrayList;
import java.util.List;

public class ClipListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Clip> clips = new ArrayList<>();

    /**
     * Keeps the caller's list by reference, so later edits to it change what the adapter reports.
     * No change notification is sent here. The list must not be null, because getItemCount calls
     * size() on it.
     */
    public void setClips(List<Clip> clips) {
        this.clips = clips;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = inflateItem(parent, viewType);
        RecyclerView.ViewHolder vh = newHolder(view, viewType);
        attachClickListener(vh, viewType);
        return vh;
    }

    private View inflateItem(ViewGroup parent, int viewType) {

        int layoutRes = R.layout.adapter_clip_item;
        return LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
    }

    private RecyclerView.ViewHolder newHolder(View root, int viewType) {
        ClipViewHolder vh = new ClipViewHolder(root);
        return vh;
    }

    @Override
    public int getItemCount() {
        return clips.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, not a value taken from the clip.
        return position;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Returns null for any position at or past the end of the list.
     */
    public Clip getClip(int position) {
        if (position < clips.size()) {
            Clip img = clips.get(position);
            return img;
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because newHolder creates only ClipViewHolder instances.
        bindClip((ClipViewHolder) holder, position, null);
    }

    private void bindClip(ClipViewHolder holder, int position, List<Object> payloads) {
        Clip clip = getClip(position);
        bindTags(holder, position);
        bindClipContent(holder, clip);
    }

    /**
     * Both tags go on itemView, the same view that receives the click listener, so v.getTag in
     * onClick finds the position written here.
     */
    private void bindTags(ClipViewHolder holder, int position) {
        holder.setTagValue(R.id.ID_MUSIC_PREVIEW, position); // bind position
        holder.setTagValue(R.id.ID_PHOTO_SELECT,holder); // bind viewHolder
    }

    private void bindClipContent(ClipViewHolder holder, Clip clip) {
        if (clip != null) {
            holder.showImage(clip.getSnapshotPath());
        }

    }

    /**
     * The listener is set once per holder and reads the position at click time, so it stays
     * correct after the holder is recycled.
     */
    private void attachClickListener(RecyclerView.ViewHolder holder, int viewType) {

        ClipViewHolder clipViewHolder = (ClipViewHolder) holder;
        clipViewHolder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object pos_obj = v.getTag(R.id.ID_MUSIC_PREVIEW);
                if (pos_obj != null) {
                    int position = (Integer) pos_obj;
                    final Clip clip = getClip(position);
                    EventBusUtils.post(new BrowseEvent(clip));
                }
            }
        });
    }

    /**
     * Non-static inner class, so each holder keeps a reference to its adapter.
     */
    private class ClipViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;

        public ClipViewHolder(View root) {
            super(root);

            imageView = (ImageView) root.findViewById(R.id.browse_image);
        }

        public void showImage(String media) {
            // The background is cleared before each load, so a recycled row does not keep the
            // selector from its previous image while the new one loads.
            imageView.setBackground(null);
            // Uses the application Context from PGApp, so Glide ties the request to the
            // application's lifetime rather than to an activity's.
            Glide.with(getContext())
                    .load(media)
                    .transform(new GlideTransform(getContext()))
                    .listener(new ImageLoadListener(imageView))
                    .into(imageView);
        }

        public void setClickListener(View.OnClickListener clickListener) {
            itemView.setOnClickListener(clickListener);
        }

        private Context getContext(){
            return PGApp.getInstance();
        }

        public void setTagValue(int key,Object object){
            itemView.setTag(key,object);
        }

    }

    /**
     * Sets the row background from the load result. Both callbacks return false, so Glide goes on
     * with its default handling of the target.
     */
    private class ImageLoadListener implements RequestListener<String , GlideDrawable> {

        ImageView imageView;
        public ImageLoadListener(ImageView v){
            imageView = v;
        }

        @Override
        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
            // A failed load leaves the row with no background.
            imageView.setBackground(null);
            return false;
        }

        @Override
        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
            // The selector background is applied only once an image is actually ready.
            imageView.setBackgroundResource(R.drawable.clip_item_bg_selector);
            return false;
        }
    }

}
