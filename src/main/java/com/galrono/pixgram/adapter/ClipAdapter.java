/*
 * RecyclerView adapter over a private copy of a Clip list that shows each clip's snapshot in a
 * square, portrait or landscape tile, chosen from the snapshot file's pixel size. createHolder
 * inflates the layout for the view type, wraps it in a ClipHolder and attaches one click listener.
 * bindHolder stores the adapter position as a tag on the holder, loads the image through the
 * supplied Glide RequestManager and sets a caption and controller side. A click reads the
 * ID_MUSIC_PREVIEW tag from the clicked view as the position, looks up that clip and posts a
 * BrowseEvent carrying it through EventBusUtils.
 */
package com.galrono.pixgram.adapter;

import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.RequestManager;
import com.galrono.pixgram.clip.ClipHolder;
import com.galrono.pixgram.font.EventBusUtils;
import com.galrono.pixgram.event.BrowseEvent;
import com.galrono.pixgram.service.clip.Clip;
import com.vlog.makers.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ClipAdapter extends RecyclerView.Adapter {

    /**
     * Supplied by the caller and used for every snapshot load in bindClipContent.
     */
    private final RequestManager glideManager;
    /**
     * Starts empty, so a null list passed to the constructor leaves zero items instead of a null
     * field.
     */
    private List<Clip> clips = new ArrayList<>();

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ClipHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public ClipAdapter(RequestManager glideRequestManager, List<Clip> items) {
        this.glideManager = glideRequestManager;
        // Copies the list, so later changes to the caller's list do not alter what the adapter
        // shows.
        if (items != null) {
            this.clips = new ArrayList<>(items);
        }
    }

    public ClipHolder createHolder(ViewGroup parent, int viewType) {
        View view = inflateItem(parent, viewType);
        configureView(view, viewType);
        ClipHolder vh = newHolder(view, viewType);
        attachClickListener(vh, viewType);

        return vh;
    }

    private View inflateItem(ViewGroup parent, int viewType) {

        // The square layout serves view type 0 and any type the switch does not match.
        int layoutRes = R.layout.adapter_browse_clip_square_item;
        switch (viewType) {
            case 1: // portrait
                layoutRes = R.layout.adapter_browse_clip_portrait_item;
                break;
            case 2: // landscape
                layoutRes = R.layout.adapter_browse_clip_landscape_item;
                break;
        }

        return LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
    }

    private ClipHolder newHolder(View root, int viewType) {
        ClipHolder vh = new ClipHolder(root);
        return vh;
    }

    private void configureView(View view, int viewType) {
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

    @Override
    public int getItemViewType(int position) {

        // Only the snapshot file's header is decoded (inJustDecodeBounds), which gives its size
        // without loading pixels. For example, 1080x1920 has height greater than width and gives
        // type 1 (portrait), 1920x1080 gives 2 (landscape), and equal sides give 0 (square). The
        // file is opened on every call.
        int type = 0;
        // Positions at or past the end get type 0 without touching any file.
        if (position < clips.size()) {
            Clip clip = clips.get(position);

            String snapshot = clip.getSnapshotPath();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds  = true;
            BitmapFactory.decodeFile(snapshot, options);

            int imageHeight = options.outHeight;
            int imageWidth  = options.outWidth;
            if (imageHeight == imageWidth) {    // square
                type = 0;
            } else if (imageHeight < imageWidth) {  // landscape
                type = 2;
            } else {
                type = 1;   // portrait
            }
        }
        return type;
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

    public boolean isEmpty() {
        return clips.size() == 0;
    }

    /**
     * Removes the item from the adapter's own copy only and sends no change notification to the
     * RecyclerView.
     */
    public void removeClip(int position) {
        clips.remove(position);
    }

    public void bindHolder(ClipHolder holder, int position) {
        bindClip(holder, position, null);
    }

    private void bindClip(ClipHolder holder, int position, List<Object> payloads) {
        Clip clip = getClip(position);
        bindTags(holder, position);
        bindClipContent(holder, clip);
    }

    /**
     * The position tag is what the click listener reads back. It is rewritten on every bind, so a
     * recycled holder reports the position it currently shows.
     */
    private void bindTags(ClipHolder holder, int position) {
        holder.setItemTag(R.id.ID_MUSIC_PREVIEW, position); // bind position
        holder.setItemTag(R.id.ID_PHOTO_SELECT,holder); // bind viewHolder
    }

    private void bindClipContent(ClipHolder holder, Clip clip) {
        if (clip != null) {
            holder.loadImage(glideManager, clip.getSnapshotPath());
            holder.setDate(clipTitle(clip));
            // The side comes from the parity of the creation time in milliseconds: an even value
            // gives 1 and an odd value gives 0 (1000 gives 1, 1001 gives 0). The same clip
            // therefore always lands on the same side.
            holder.setControllerSide(clip.getCreatedAt().getTime() % 2l == 0 ? 1 : 0);
        }

    }

    private String clipTitle(Clip clip) {
        // A null or empty title falls back to the formatted creation date.
        String text = clip.getTitle();
        if (text == null || text.isEmpty()) {
            text = formatDate(clip.getCreatedAt());
        }
        return text;
    }

    private String formatDate(Date date) {
        // Pattern: full month name, unpadded day of month and four-digit year, using the locale
        // from LocaleUtils.
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM d, yyyy", com.galrono.pixgram.font.LocaleUtils.getCurrentLocale());
        String dateString = sdf.format(date);
        return dateString;
    }

    /**
     * The listener is made once per holder, not once per bind, so it reads the position from the
     * view tag at click time instead of capturing it.
     */
    private void attachClickListener(ClipHolder holder, int viewType) {

        holder.setItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object pos_obj = v.getTag(R.id.ID_MUSIC_PREVIEW);
                if (pos_obj != null) {
                    int position = (Integer) pos_obj;
                    // A tag position past the end makes getClip return null, and the event then
                    // carries a null clip.
                    final Clip clip = getClip(position);
                    EventBusUtils.post(new BrowseEvent(clip));
                }
            }
        });
    }
}
