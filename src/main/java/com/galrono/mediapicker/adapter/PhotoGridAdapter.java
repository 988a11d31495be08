/*
 * Shows an album's media as a grid of date headers and photo or video cells, loaded in pages
 * through a PagedLoader. setAlbum enqueues the album, and the loader's count callback fills
 * headers and itemCount before any cell is asked for. The range callback then refreshes cells as
 * their pages arrive. Binding reads each item with getWrapper and stamps the view with its
 * position and holder, so the click, press and long-click listeners can find the item again and
 * post selection, add, delete or save events through EventBusFacade.
 */
package com.galrono.mediapicker.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import com.bumptech.glide.RequestManager;
import com.galrono.paging.ListSnapshot;
import com.galrono.paging.PagedLoader;
import com.galrono.paging.source.CountListener;
import com.galrono.paging.source.DataListener;
import com.galrono.mediapicker.MediaPickerConstants;
import com.galrono.mediapicker.viewholder.PhotoViewHolder;
import com.galrono.mediapicker.event.EventBusFacade;
import com.galrono.mediapicker.event.MediaAddEvent;
import com.galrono.mediapicker.event.MediaDeletedEvent;
import com.galrono.mediapicker.event.MediaSavedEvent;
import com.galrono.mediapicker.event.MediaToggleEvent;
import com.galrono.mediapicker.event.ScrollEvent;
import com.galrono.mediapicker.model.Album;
import com.galrono.mediapicker.model.Media;
import com.galrono.mediapicker.model.MediaListItem;
import com.galrono.mediapicker.model.SelectionManager;
import com.galrono.mediapicker.paging.MediaPageSource;
import com.galrono.mediapicker.widget.HandlePressSquareFrameLayout;
import com.vlog.makers.R;

import java.util.List;

public class PhotoGridAdapter extends RecyclerView.Adapter implements SectionIndexer {
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindViewHolder((PhotoViewHolder) holder, position);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
		bindViewHolderWithPayloads((PhotoViewHolder) holder, position, payloads);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createItemHolder(parent, viewType);
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		recycleViewHolder((PhotoViewHolder) holder);
	}

	/**
	 * The loader is created once per adapter and reused for every album passed to setAlbum.
	 */
	public PhotoGridAdapter(RequestManager glideRequestManager) {
		glide = glideRequestManager;
		wrapperLoader = new PagedLoader<>(new MediaPageSource());
	}

	/**
	 * set new album and start loading its items
	 */
	public void setAlbum(Album album, AlbumListener listener) {
		// A null album is ignored, so the current album, count and listener stay as they were.
		if (album != null) {
			this.album = album;
			// The count stays 0 until the loader reports the new album's count, so no positions
			// are bound in between.
			itemCount = 0;
			this.listener = listener;
			// The loader must be enqueued first; the data listener registered next applies to
			// whatever it loads.
			loadAlbumWrappers();
			registerAlbumCallback();
		}
	}

	/**
	 * release the loader resources
	 */
	public void release() {
		if (wrapperLoader != null) {
			wrapperLoader.clear();
		}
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
	public int getItemCount() {
		// This is 0 before the first count arrives, which keeps RecyclerView from calling
		// getItemViewType while headers is still null.
		return itemCount;
	}

	@Override
	public int getItemViewType(int position) {
		// 1 for a header, 0 for a photo
		return isHeader(position) ? 1 : 0;
	}

	/**
	 * create the view holder for the given view type
	 */
	public PhotoViewHolder createItemHolder(ViewGroup parent, int viewType) {
		// Header views (type 1) and photo views (type 0) get different layouts, and then different
		// listeners in initViewHolder.
		View view = inflateItemView(parent, viewType);
		PhotoViewHolder vh = wrapView(view);
		initViewHolder(vh, viewType);
		return vh;
	}

	/**
	 * bind view holder without payloads
	 */
	public void bindViewHolder(PhotoViewHolder holder, int position) {
		bindItem(holder, position, null);
	}

	/**
	 * bind view holder with payloads
	 */
	public void bindViewHolderWithPayloads(PhotoViewHolder holder, int position, List<Object> payloads) {
		bindItem(holder, position, payloads);
	}

	/**
	 * common binding for holder
	 */
	private void bindItem(PhotoViewHolder holder, int position, List<Object> payloads) {
		// An item that getWrapper returns as null is left unbound, and the holder keeps whatever
		// it showed before.
		MediaListItem wrapper = getWrapper(position);
		if (wrapper != null) {
			bindTags(holder, position);
			// A header's selected flag is copied from headers on every bind, so its text matches
			// the group state after a group toggle.
			updateHeaderSelection(wrapper, position);
			// An empty or null payload list means a full rebind. Because alwaysUpdate starts true,
			// bindContent reloads the image even for partial updates.
			bindContent(holder, wrapper, payloads == null || payloads.isEmpty());
			bindPhotoSelection(holder, wrapper, position);
			bindMediaDetails(holder, wrapper, position);
		}

	}

	public void recycleViewHolder(PhotoViewHolder holder) {
		holder.clearImage();
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		// Each position maps to section 0, so there is only one section, whose label is rewritten
		// by getSectionForPosition.
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		MediaListItem wrapper = getWrapper(position);
		if (wrapper != null) {
			// The single section label becomes the date of the queried item, and it is left
			// unchanged when that item is null.
			sections[0] = wrapper.getDate();
		}
		return 0;
	}

	/**
	 * init views header or photo;
	 */
	private void initViewHolder(PhotoViewHolder holder, int viewType) {
		// Header views get the group toggle listener. Photo views get the press, select and
		// long-click listeners.
		if (isHeaderType(viewType)) {
			holder.setItemClickListener(new PhotoClickListener());
		} else {
			holder.setPressInterface(new HeaderPressListener());
			holder.setItemClickListener(new SelectClickListener());
			holder.setItemLongClickListener(new PhotoLongClickListener());
		}
	}

	/**
	 * this will set data for a header item
	 */
	private void updateHeaderSelection(MediaListItem wrapper, int position) {
		if (wrapper.isHeader()) {
			wrapper.setSelected(headers.isHeaderSelected(position));
		}
	}

	/**
	 * this will bind the header text or the photo image
	 */
	private void bindContent(PhotoViewHolder holder, MediaListItem wrapper, boolean updateAll) {
		if (wrapper.isHeader()) {
			holder.setDateAndSelectText(wrapper.getDate(), wrapper.isSelected());
		} else if (alwaysUpdate || updateAll) {
			holder.loadImage(glide, wrapper.getImageUrl());
		}
	}

	/**
	 * at this point we set  the multiple tags needed for the view holder ;
	 *
	 * @param position {@link Integer}
	 */
	private void bindTags(PhotoViewHolder holder, int position) {
		// The listeners are created once per holder, so they read the current position from this
		// tag rather than capturing it, because the holder is reused across positions.
		holder.setItemTag(R.id.ID_VIEW_HOLDER_POS, position);
		// SelectClickListener reads the holder back from this tag to update the marker without a
		// rebind.
		holder.setItemTag(R.id.ID_PHOTO_SELECT, holder);
	}

	/**
	 * this will bind data and views for photos or videos
	 */
	private void bindPhotoSelection(PhotoViewHolder holder, MediaListItem wrapper, int position) {
		if (!wrapper.isHeader()) {
			Media media = wrapper.getMedia();
			if (media != null) {
				// Selection state is refreshed from SelectionManager before the marker is drawn,
				// so a recycled holder doesn't show a stale check.
				SelectionManager.updateSelectionState(media, position);
				holder.setSelectMakerVisible(media.isSelected());
			}
		}
	}

	private void bindMediaDetails(PhotoViewHolder holder, MediaListItem wrapper, int position) {
		if (!wrapper.isHeader()) {
			Media media = wrapper.getMedia();
			if (media != null) {
				holder.setVideoInfo(media.isVideo(), media.getDurationText());
			}
		}
	}

	/**
	 * simply get the wrapped for positions
	 */
	public MediaListItem getWrapper(int position) {
		return loadWrapper(position);
	}

	/**
	 * simply load wrapper from loader
	 */
	private MediaListItem loadWrapper(int position) {
		// Every lookup passes the current headers and album to the loader, and the result may be
		// null.
		return wrapperLoader.getItem(headers, album, position, true);
	}

	/**
	 * inflate view for two types of data photos / Headers
	 */
	private View inflateItemView(ViewGroup parent, int viewType) {
		return viewType == 1
				? LayoutInflater.from(parent.getContext()).inflate(R.layout.mediapicker_adapter_grid_header_item, parent, false)
				: LayoutInflater.from(parent.getContext()).inflate(R.layout.mediapicker_adapter_grid_photo_item, parent, false);
	}

	/**
	 * wrap view corresponding custom view holder  .
	 */
	private PhotoViewHolder wrapView(View root) {
		return new PhotoViewHolder(root);
	}

	/**
	 * check type
	 */
	private boolean isHeaderType(int viewType) {
		return viewType == 1;
	}

	/**
	 * init first data
	 */
	private void loadAlbumWrappers() {
		wrapperLoader.enqueue(album)
				.setHeaderListener(new CountListener<Album>() {
					@Override
					public void onCountLoaded(Album filter, int count) {
						refreshHeaders();
						itemCount = count;
						// This asks whether position 0 can already be read, and the answer goes to
						// the listener with the new count.
						boolean hasFirstElement = hasFirstItem();
						if (listener != null) {
							listener.onFirstItemChanged(itemCount, hasFirstElement);
						}
					}
				}).dispatchNext();
	}


	private DataListener<Album> albumCallback;

	/**
	 * register callback for  album changes . on range changed we notify UI;
	 */
	private void registerAlbumCallback() {
		// The callback is created and registered only once. Later albums reuse it, and it reads
		// the adapter's current listener field.
		if (albumCallback == null) {
			albumCallback = new DataListener<Album>() {
				@Override
				public void onRangeLoaded(Album album, int from, int to, String error) {
					// Both bounds are inclusive, so from 10 to 19 refreshes 10 items.
					notifyItemRangeChanged(from, to - from + 1);
					if (listener != null) {
						listener.onRangeChanged(from, to);
					}
				}
			};
			wrapperLoader.setDataListener(albumCallback);
		}
	}

	private boolean hasFirstItem() {
		return loadWrapper(0) != null;
	}

	/**
	 * simply refresh header list for the adapter !
	 */
	private void refreshHeaders() {
		headers = wrapperLoader.findChunkList(album);
	}


	public boolean isHeader(int position) {
		return headers.isHeader(position);
	}

	public int getItemLayout(int position) {
		// Header positions return MediaPickerConstants.columnsLandscape and photo positions return
		// minCount.
		return isHeader(position) ? MediaPickerConstants.columnsLandscape : MediaPickerConstants.minCount;
	}

	/**
	 * LISTENERS STUFFS
	 * <p>
	 * click listener for a header ;
	 * will call multiple selection or disselection on a header
	 */
	private class PhotoClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Object pos_obj = v.getTag(R.id.ID_VIEW_HOLDER_POS);
			if (pos_obj != null) {
				int position = (int) pos_obj;
				MediaListItem wrapper = getWrapper(position);
				if (wrapper != null && wrapper.isHeader()) {
					// The returned size is how many items the toggle affected after the header.
					// With a header at 5 and a size of 8, positions 5 through 13 are refreshed.
					int updated_size = SelectionManager.toggleGroupSelection(headers, wrapper, position);
					EventBusFacade.post(new MediaToggleEvent(null, true));
					notifyItemRangeChanged(position, updated_size + 1); // + 1 for the header
				}
			}
		}
	}

	/**
	 * press property listener
	 */
	private class HeaderPressListener implements HandlePressSquareFrameLayout.PressListener {

		@Override
		public void onPress(View v) {
			Object pos_obj = v.getTag(R.id.ID_VIEW_HOLDER_POS);
			if (pos_obj != null) {
				int position = (int) pos_obj;
				MediaListItem wrapper = getWrapper(position);
				if (wrapper != null && !wrapper.isHeader()) {
					Media p = wrapper.getMedia();
					// The press posts a MediaDeletedEvent for this item, and only for photo or
					// video cells.
					EventBusFacade.post(new MediaDeletedEvent(p));
				}
			}
		}
	}

	/**
	 * long click listener posting a save event for a photo
	 */
	private class PhotoLongClickListener implements View.OnLongClickListener {

		@Override
		public boolean onLongClick(View v) {
			boolean consumed = false;
			Object pos_obj = v.getTag(R.id.ID_VIEW_HOLDER_POS);
			if (pos_obj != null) {
				int position = (int) pos_obj;
				MediaListItem wrapper = getWrapper(position);
				if (wrapper != null && !wrapper.isHeader()) {
					Media mediaListItem = wrapper.getMedia();
					EventBusFacade.post(new MediaSavedEvent(mediaListItem));
					// Returning true marks the long click as handled. Headers and unknown
					// positions return false, so the platform handles the click normally.
					consumed = true;
				}
			}
			return consumed;
		}
	}

	/**
	 * click listener to select or deselect a video or an image
	 */
	private class SelectClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Object pos_obj = v.getTag(R.id.ID_VIEW_HOLDER_POS);
			if (pos_obj != null) {
				int pos = (int) pos_obj;
				MediaListItem wrapper = getWrapper(pos);
				if (wrapper != null && !wrapper.isHeader()) {
					Media p = wrapper.getMedia();
					if (shouldBlockSelection(p)) {
						return;
					}

					p.setVPos(pos);
					// The header and its selected state are captured before the toggle, so the
					// header can be refreshed when the toggle changes its state either way.
					int prev_header_pos = headers.findHeaderPosition(pos);
					boolean should_show_disselection;
					should_show_disselection = headers.isHeaderSelected(prev_header_pos) && p.isSelected();
					// The event's add flag is the opposite of the state before toggling.
					boolean add = !p.isSelected();
					if (p.isVideo()) {
						// Videos are not toggled here. They only post a MediaAddEvent with the
						// intended direction.
						EventBusFacade.post(new MediaAddEvent(p, add));
					} else {
						SelectionManager.toggleAndUpdateHeaders(headers, wrapper, pos);
						EventBusFacade.post(new MediaToggleEvent(p, add));
						PhotoViewHolder holder = (PhotoViewHolder) v.getTag(R.id.ID_PHOTO_SELECT);
						holder.setSelectMakerVisible(p.isSelected());
						// The header row is redrawn if its group is now fully selected, or if it
						// was selected and this photo is being deselected.
						if (headers.isHeaderSelected(prev_header_pos) || should_show_disselection) {
							notifyItemRangeChanged(prev_header_pos, 1);
						}
					}
				}
			}
		}

		private boolean shouldBlockSelection(Media p) {
			// Blocking applies only to adding once the maximum is reached, so deselecting is
			// always allowed. A blocked attempt posts a ScrollEvent instead.
			boolean needBlock = SelectionManager.isMaxReached() && !p.isSelected();
			if (needBlock) {
				EventBusFacade.post(new ScrollEvent());
			}
			return needBlock;
		}
	}


	public interface AlbumListener {
		public void onRangeChanged(int first, int last);

		public void onFirstItemChanged(int itemCount, boolean hasFirst);
	}


	/**
	 * headers stays null until the first count callback of setAlbum, so isHeader must not run
	 * before then.
	 */
	private final RequestManager glide;
	private ListSnapshot<MediaListItem> headers;
	private String[] sections = {""};
	private Album album = null;
	private int itemCount = 0;
	private AlbumListener listener;
	private boolean alwaysUpdate = true;
	private PagedLoader<Album, MediaListItem> wrapperLoader;
}
