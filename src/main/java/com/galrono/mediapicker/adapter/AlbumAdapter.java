/*
 * Lists albums in a RecyclerView, binds each row's name, media count, cover and selection marker,
 * and posts an event through EventBusFacade when a row is clicked. The adapter keeps its own copy
 * of the album list. setAlbums replaces that copy with a full refresh, while updateAlbums applies
 * an insert or removal and then rebinds the other rows with a payload so their covers are not
 * reloaded. Rows holding a FacebookIndicatorAlbum act as an expand toggle whose arrow follows the
 * expanded flag.
 */
package com.galrono.mediapicker.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.RequestManager;
import com.galrono.mediapicker.viewholder.AlbumViewHolder;
import com.galrono.mediapicker.event.EventBusFacade;
import com.galrono.mediapicker.event.album.AlbumChangedEvent;
import com.galrono.mediapicker.event.AlbumEvent;
import com.galrono.mediapicker.model.Album;
import com.galrono.mediapicker.model.SelectionManager;
import com.galrono.mediapicker.model.facebook.FacebookAlbum;
import com.galrono.mediapicker.model.facebook.FacebookIndicatorAlbum;
import com.vlog.makers.R;

import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumViewHolder> {

    //User interface related
    private final RequestManager glideManager;

    //Data related
    private List<Album> albums = new ArrayList<>();

    //Payload passed with partial item updates, so images are not reloaded
    private final Object lock = new Object();
    /**
     * Read only while binding indicator rows; setExpanded does not notify, so the caller must
     * trigger a rebind to show the new arrow.
     */
    private boolean expanded = false;



    //
    // Constructor and public methods
    //

    public AlbumAdapter(RequestManager glide, List<Album> data) {
        glideManager = glide;
        // A copy is taken, so later changes to the caller's list do not reach the adapter; a null
        // list keeps the empty starting list.
        if (data != null) {
            albums = new ArrayList<>(data);
        }
    }

    public void setAlbums(List<Album> data) {
        // A null list keeps the current albums but still triggers a full refresh.
        if (data != null) {
            albums = new ArrayList<>(data);
        }

        notifyDataSetChanged();
    }

    public void updateAlbums(List<Album> data, int pos, int count, boolean is_insert) {
        if (data != null)
            albums = new ArrayList<>(data);

        // After the structural notify, row 0 and later rows are rebound with the lock payload, so
        // binding refreshes text and markers without loading images again; removal rebinds from
        // row 1 onward.
        if (is_insert) {
            notifyItemRangeInserted(pos, count);
            notifyItemChanged(0, lock);
            notifyItemRangeChanged(pos + count - 1, albums.size() - 1, lock);
        } else {
            notifyItemRangeRemoved(pos, count);
            notifyItemChanged(0, lock);
            notifyItemRangeChanged(1, albums.size() - 1, lock);
        }
    }



    //
    // Override methods
    //

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int view_type) {
        return createAlbumViewHolder(parent, view_type);
    }

    @Override
    public void onBindViewHolder(AlbumViewHolder vh, int pos, List<Object> payloads) {
        bindViewHolderWithPayloads(vh, pos, payloads);
    }

    @Override
    public void onBindViewHolder(AlbumViewHolder vh, int pos) {
        bindAlbumViewHolder(vh, pos);
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }



    //
    // ViewHolder methods
    //

    public AlbumViewHolder createAlbumViewHolder(ViewGroup parent, int view_type) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mediapicker_adapter_folder_item_v3, parent, false);
        AlbumViewHolder view_holder = new AlbumViewHolder(view);
        view_holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The position comes from the tag written on every bind, so the click resolves the
                // album that was last bound to this view.
                int pos = (int) v.getTag(R.id.ID_VIEW_HOLDER_POS);

                Album data = getAlbum(pos);
                if (data != null) {
                    // Indicator rows post AlbumChangedEvent, and every other album posts
                    // AlbumEvent.
                    if (isIndicatorAlbum(data)) {
                        EventBusFacade.post(new AlbumChangedEvent(data));
                    } else {
                        EventBusFacade.post(new AlbumEvent(data));
                    }
                }
            }
        });

        return view_holder;
    }


    private boolean hasNoPayloads(List<Object> payloads) {
        // No payloads means a full bind, which loads the image; any payload means a partial bind
        // that keeps the current image.
        return payloads == null || payloads.isEmpty();
    }

    public void bindAlbumViewHolder(AlbumViewHolder vh, int pos) {
        // Passing null payloads forces a full bind, including the image load.
        bindViewHolderWithPayloads(vh, pos, null);
    }

    public void bindViewHolderWithPayloads(final AlbumViewHolder vh, int pos, List<Object> payloads) {
        // Stored so the click listener from createAlbumViewHolder can recover the row position.
        vh.itemView.setTag(R.id.ID_VIEW_HOLDER_POS, pos);

        Album data = getAlbum(pos);
        // Without a RequestManager nothing is bound, and the row keeps whatever it showed before.
        if (data != null && glideManager != null) {
            // The marker shows when SelectionManager holds this album's bucket id.
            vh.selectedView.setVisibility(SelectionManager.hasBucket(data.getBucketId()) ? View.VISIBLE : View.GONE);
            vh.name.setText(data.getName());
            vh.attributeIcon.setVisibility(isFacebookAlbum(data) ? View.VISIBLE : View.GONE);
            if (isIndicatorAlbum(data)) {
                vh.photoCounter.setText("");
                vh.expandButton.setText(expanded ? R.string.icf_angle_up : R.string.icf_angle_down);
                vh.expandButton.setTextColor(getHolderContext(vh).getResources().getColor(R.color.text_white_color));

                if(hasNoPayloads(payloads)) {
                    // The cover is the indicator's icon resource, boxed so Glide treats it as a
                    // resource id.
                    glideManager.load(Integer.valueOf(((FacebookIndicatorAlbum)data).getIconResId())).into(vh.icon);
                }
            } else {
                vh.photoCounter.setText(data.getMediaCount() + "");
                vh.expandButton.setText(R.string.icf_next);
                vh.expandButton.setTextColor(getHolderContext(vh).getResources().getColor(R.color.text_grey_color));

                if(hasNoPayloads(payloads)) {
                    // thumbnail(0.4f) first shows a copy at 40% of full size while the full cover
                    // loads.
                    glideManager.load(data.getCoverUrl()).thumbnail(0.4f).into(vh.icon);
                }
            }
        }

    }



    //
    // Other accessors
    //

    public Album getAlbum(int pos) {
        // An out-of-range position falls back to the first album, and an empty list gives null;
        // for example, with 3 albums pos 5 returns albums.get(0).
        return albums.size() > pos ? albums.get(pos) : (albums.isEmpty() ? null : albums.get(0));
    }

    private Context getHolderContext(AlbumViewHolder vh) {
        return vh.itemView.getContext();
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    private boolean isIndicatorAlbum(Album album) {
        return album instanceof FacebookIndicatorAlbum;
    }

    private boolean isFacebookAlbum(Album album) {
        return album instanceof FacebookAlbum;
    }
}
