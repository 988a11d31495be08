/*
 * Shows the media of one album in a RecyclerView grid, fetching items in pages through a
 * PagedLoader. setAlbum resets state and asks the loader for the album's item count. When the
 * count arrives, the adapter takes the album's chunk list as its item cache and reports the count,
 * and each later chunk load triggers a range rebind through a shared data listener. Binding reads
 * items from that cache by position and stores the position in view tags, which the click,
 * long-click and press listeners read back to toggle selection or post MediaSavedEvent and
 * MediaDeletedEvent. A load error turns every item lookup into null until the next setAlbum.
 */
package com.galrono.mediapicker.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.RequestManager;
import com.galrono.mediapicker.MediaPickerConstants;
import com.galrono.mediapicker.viewholder.PhotoViewHolder;
import com.galrono.mediapicker.event.EventBusFacade;
import com.galrono.mediapicker.event.MediaDeletedEvent;
import com.galrono.mediapicker.event.MediaSavedEvent;
import com.galrono.mediapicker.event.MediaToggleEvent;
import com.galrono.mediapicker.event.ScrollEvent;
import com.galrono.mediapicker.model.Album;
import com.galrono.mediapicker.model.Media;
import com.galrono.mediapicker.model.MediaListItem;
import com.galrono.mediapicker.model.SelectionManager;
import com.galrono.mediapicker.paging.PagedMediaSource;
import com.galrono.mediapicker.widget.HandlePressSquareFrameLayout;
import com.galrono.paging.ListSnapshot;
import com.galrono.paging.PagedLoader;
import com.galrono.paging.source.CountListener;
import com.galrono.paging.source.DataListener;
import com.vlog.makers.R;

import java.util.List;

public class GridAdapter extends RecyclerView.Adapter<PhotoViewHolder> {

    //Interfaces
    public interface OnErrorListener {
        /**
         * Receives the start position of the range whose load reported a non-empty message.
         */
        void onError(int pos, String message);
    }
    public interface OnCountChangedListener {

        /**
         * Called after each chunk load with its inclusive start and end positions.
         */
        void onRangeChanged(int start_pos, int end_pos);
        /**
         * Called once the count arrives; has_items tells whether item 0 could already be fetched.
         */
        void onItemsLoaded(int count, boolean has_items);
    }



    //Internal logic
    private PagedLoader<Album, MediaListItem> mediaLoader;
    private OnErrorListener errorListener;
    private OnCountChangedListener countListener;
    private final RequestManager glideManager;

    //Photo related
    private ListSnapshot<MediaListItem> itemCache;
    /**
     * Created on the first setAlbum and reused for every later album.
     */
    private DataListener<Album> dataListener;
    private Album album = null;
    /**
     * Returned by getItemCount; it stays 0 after setAlbum until the loader reports the count.
     */
    private int count = 0;
    /**
     * Stays true throughout this class, so bindPhotoSelection loads the image even on payload
     * binds.
     */
    private boolean autoUpdate = true;
    /**
     * Once set, getItem returns null for every position, so every bind is skipped until setAlbum
     * clears it.
     */
    private boolean hasError = false;



    //Internal logic
    private void registerLoadCallback() {
        // The guard ensures the listener is registered with the loader only once.
        if(dataListener == null) {
            dataListener = new DataListener<Album>() {
                @Override
                public void onRangeLoaded(Album data, int startPos, int endPos, String message) {
                    // endPos is inclusive, so the count is end minus start plus one; for example,
                    // 20..39 rebinds 20 rows.
                    GridAdapter.this.notifyItemRangeChanged(startPos, (endPos - startPos) + 1);
                    if(countListener != null)
                        countListener.onRangeChanged(startPos, endPos);

                    // Only a non-empty message counts as an error, and only when an error listener
                    // is set.
                    if(errorListener != null && message != null && message.length() > 0) {
                        hasError = true;
                        errorListener.onError(startPos, message);
                    }
                }
            };
            mediaLoader.setDataListener(dataListener);
        }
    }

    public GridAdapter(RequestManager glide) {
        glideManager = glide;

        //initialize media loading engine
        mediaLoader = new PagedLoader<>(new PagedMediaSource());
    }



    //Public methods
    public void setAlbum(Album value, OnCountChangedListener listener) {
        // A null album is ignored, so the previous album and its state stay in place.
        if(value != null) {
            album = value;
            // Count and error state are reset before the count query, so the grid shows no rows
            // until the new count arrives.
            count = 0;
            countListener = listener;
            hasError = false;
            queryCount();
            registerLoadCallback();
        }
    }

    public void release() {
        if(mediaLoader != null) {
            // Only the loader is cleared; count and itemCache keep their values.
            mediaLoader.clear();
        }
    }

    //Override Methods
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }


    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // isHeader always returns false here, so every row uses view type 0, the photo layout.
        return isHeader(position) ? 1 : 0;
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int view_type) {
        return createPhotoViewHolder(parent, view_type);
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder vh, int position, List<Object> payloads) {
        bindViewHolderWithPayloads(vh, position, payloads);
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder vh, int position) {
        bindPhotoViewHolder(vh, position);
    }

    @Override
    public void onViewRecycled(PhotoViewHolder vh) {
        recycleViewHolder(vh);
    }



    //ViewHolder methods
    public PhotoViewHolder createPhotoViewHolder(ViewGroup parent, int view_type){
        View view = inflateView(parent, view_type);
        PhotoViewHolder vh = createHolder(view);
        initViewHolder(vh, view_type);
        return vh;
    }

    public void bindPhotoViewHolder(PhotoViewHolder vh, int position) {
        bindItem(vh, position, null);
    }

    public void bindViewHolderWithPayloads(PhotoViewHolder vh, int position, List<Object> payloads) {
        bindItem(vh, position, payloads);
    }

    private void bindItem(PhotoViewHolder vh, int position, List<Object> payloads) {
        MediaListItem holder = getItem(position);
        // An item that is not yet loaded, or any item after an error, leaves the view showing its
        // previous content.
        if(holder == null) return;

        // Tags are written first so the listeners can find this position. Header selection is
        // computed before bindPhotoSelection draws it.
        bindTags(vh, position);
        updateHeaderSelection(holder, position);
        // forced is true for full binds that carry no payload.
        bindPhotoSelection(vh, holder, payloads == null || payloads.isEmpty());
        bindThumbnail(vh, holder, position);
        bindMediaDetails(vh, holder, position);
    }

    public void recycleViewHolder(PhotoViewHolder holder) {
        // Clears the image so a recycled view does not show the previous media.
        holder.clearImage();
    }

    private void initViewHolder(PhotoViewHolder vh, int viewType) {
        // Header views get only a click listener. Photo views get press, click and long-click
        // listeners.
        if(isHeaderType(viewType)) {
            vh.setItemClickListener(new HeaderClickListener());
        } else {
            vh.setPressInterface(new PhotoClickListener());
            vh.setItemClickListener(new SelectClickListener());
            vh.setItemLongClickListener(new PhotoLongClickListener());
        }
    }

    private void updateHeaderSelection(MediaListItem holder, int position) {
        if(holder.isHeader()) {
            // A header's selected state is read from the item cache for this position on every
            // bind.
            holder.setSelected(itemCache.isHeaderSelected(position));
        }
    }

    private void bindPhotoSelection(PhotoViewHolder vh, MediaListItem holder, boolean forced) {
        if(holder.isHeader()) {
            // Header
            vh.setDateAndSelectText(holder.getDate(), holder.isSelected());
        } else if (autoUpdate || forced) {
            vh.loadImage(glideManager, holder.getImageUrl());
        }
    }

    private void bindTags(PhotoViewHolder vh, int position) {
        vh.setItemTag(R.id.ID_VIEW_HOLDER_POS, position);
        // The holder itself is stored so SelectClickListener can update its marker without a
        // rebind.
        vh.setItemTag(R.id.ID_PHOTO_SELECT, vh);
    }

    private void bindThumbnail(PhotoViewHolder vh, MediaListItem holder, int position) {
        if(!holder.isHeader()) {
            // Media
            Media p = holder.getMedia();
            if (p != null) {
                // The selection state is refreshed for this position before isSelected is read for
                // the marker.
                SelectionManager.updateSelectionState(p, position);
                vh.setSelectMakerVisible(p.isSelected());
            }
        }
    }

    private void bindMediaDetails(PhotoViewHolder vh, MediaListItem holder, int position) {
        if(!holder.isHeader()) {
            // Media
            Media p = holder.getMedia();
            if (p != null) {
                vh.setVideoInfo(p.isVideo(), p.getDurationText());
            }
        }
    }

    //Other getters and setters
    public void setErrorListener(OnErrorListener l) {
        errorListener = l;
    }

    public MediaListItem getItem(int pos) {
        return hasError ? null : queryItem(pos);
    }

    private MediaListItem queryItem(int pos) {
        // Reads through the current itemCache, which is null until the first count arrives.
        return mediaLoader.getItem(itemCache, album, pos, true);
    }

    private View inflateView(ViewGroup parent, int view_type){
        // View type 1 inflates the header layout; any other type inflates the photo layout.
        return view_type == 1 ?
                LayoutInflater.from(parent.getContext()).inflate(R.layout.mediapicker_adapter_grid_header_item, parent, false) :
                LayoutInflater.from(parent.getContext()).inflate(R.layout.mediapicker_adapter_grid_photo_item, parent, false) ;
    }

    private PhotoViewHolder createHolder(View view) {
        return new PhotoViewHolder(view);
    }

    private boolean isHeaderType(int viewType) {
        return viewType == 1;
    }

    private void queryCount() {
        // The album is queued and dispatched. On the count, the cache is refreshed first so that
        // hasFirstElement can already read item 0 from the album's chunk list.
        mediaLoader.enqueue(album).setHeaderListener(new CountListener<Album>() {
            @Override
            public void onCountLoaded(Album data, int count) {
                refreshCache();
                GridAdapter.this.count = count;
                boolean has_items = hasFirstElement();
                if (countListener != null)
                    countListener.onItemsLoaded(GridAdapter.this.count, has_items);
            }
        }).dispatchNext();
    }

    private boolean hasFirstElement() {
        // True when item 0 can already be read from the cache, meaning the album has at least one
        // loaded item.
        return queryItem(0) != null;
    }

    private void refreshCache() {
        itemCache = mediaLoader.findChunkList(album);
    }

    public boolean isHeader(int pos) {
        return false;
    }

    public int getItemType(int pos)
    {
        // Span size for the grid: a header spans columnsLandscape columns and a photo spans
        // minCount. With isHeader always false this returns minCount, which is 1 by default.
        return isHeader(pos) ? MediaPickerConstants.columnsLandscape : MediaPickerConstants.minCount;
    }



    //
    // Event listeners
    //

    private class PhotoLongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {

            //Getting references and converting to media
            Object pos_obj = v.getTag(R.id.ID_VIEW_HOLDER_POS);

            // Without a position tag the long press is not consumed.
            if(pos_obj != null) {
                int pos = (int) pos_obj;
                MediaListItem holder = getItem(pos);
                if(holder == null || holder.isHeader()) return false;

                Media p = holder.getMedia();
                // Returning true consumes the long press so no click follows.
                EventBusFacade.post(new MediaSavedEvent(p));
                return true;
            }

            return false;
        }
    }

    private class SelectClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            //Getting references and converting to media
            Object pos_obj = v.getTag(R.id.ID_VIEW_HOLDER_POS);

            if(pos_obj != null) {

                int pos = (int) pos_obj;
                MediaListItem holder = getItem(pos);
                if(holder == null || holder.isHeader()) return;

                Media p = holder.getMedia();
                // A new item cannot be selected once the selection is at its maximum, but
                // deselecting is still allowed.
                if(isSelectionFull(p)) return;

                // Both flags are captured before the toggle. has_header_selection is true when the
                // group header was selected and this item is about to be deselected.
                p.setVPos(pos);
                int p_pos = itemCache.findHeaderPosition(pos);
                boolean has_header_selection = itemCache.isHeaderSelected(p_pos) && p.isSelected();

                boolean is_adding = p.isSelected() ? false : true;
                SelectionManager.toggleAndUpdateHeaders(itemCache, holder, pos);
                EventBusFacade.post(new MediaToggleEvent(p, is_adding));

                //Updating ui
                PhotoViewHolder vh = (PhotoViewHolder) v.getTag(R.id.ID_PHOTO_SELECT);
                vh.setSelectMakerVisible(p.isSelected());

                // The header is rebound if it became selected or was selected before the toggle,
                // so its text matches the group.
                if(itemCache.isHeaderSelected(p_pos) || has_header_selection) {
                    GridAdapter.this.notifyItemRangeChanged(p_pos, 1);
                }
            }
        }

        private boolean isSelectionFull(Media p) {
            boolean selection_full = SelectionManager.getCount() == SelectionManager.getMaxCount() && !p.isSelected();
            if(selection_full) {
                // Signals the full selection before the click is dropped.
                EventBusFacade.post(new ScrollEvent());
            }
            return selection_full;
        }
    }

    private class PhotoClickListener implements HandlePressSquareFrameLayout.PressListener {

        @Override
        public void onPress(View v) {
            //Getting references and converting to media
            Object pos_obj = v.getTag(R.id.ID_VIEW_HOLDER_POS);

            if(pos_obj != null) {
                int pos = (int) pos_obj;
                MediaListItem holder = getItem(pos);
                if(holder == null || holder.isHeader()) return;

                Media p = holder.getMedia();
                // A press on a photo posts a MediaDeletedEvent for its media.
                EventBusFacade.post(new MediaDeletedEvent(p));
            }
        }
    }

    private class HeaderClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            Object pos_obj = v.getTag(R.id.ID_VIEW_HOLDER_POS);

            if(pos_obj != null) {

                int pos = (int) pos_obj;
                MediaListItem holder = getItem(pos);
                // Only header rows toggle a group selection.
                if(holder == null || !holder.isHeader()) return;

                //Updating list cache
                int updated_size = SelectionManager.toggleGroupSelection(GridAdapter.this.itemCache, holder, pos);
                //Updating views
                EventBusFacade.post(new MediaToggleEvent(null, true));
                GridAdapter.this.notifyItemRangeChanged(pos, updated_size + 1);
            }
        }
    }
}
