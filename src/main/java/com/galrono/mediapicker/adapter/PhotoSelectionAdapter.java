/*
 * Lists the media currently held by SelectionManager as thumbnails, each with a delete button. The
 * count and the items are read straight from SelectionManager on every call, so the adapter keeps
 * no list of its own. A delete toggles the item out, removes its row and posts a MediaToggleEvent.
 */
package com.galrono.mediapicker.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.RequestManager;
import com.galrono.mediapicker.event.EventBusFacade;
import com.galrono.mediapicker.event.MediaToggleEvent;
import com.galrono.mediapicker.model.Media;
import com.galrono.mediapicker.model.SelectionManager;
import com.vlog.makers.R;

/**
 * Recycler view adapter for the selected photos.
 */
public class PhotoSelectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	public static class SelectionViewHolder extends RecyclerView.ViewHolder {
		public final ImageView photo;
		public final View deleteButton;

		public SelectionViewHolder(View view) {
			super(view);
			photo = (ImageView) view.findViewById(R.id.photo_selection);
			deleteButton = view.findViewById(R.id.photo_delete);
		}
	}

	private final RequestManager glide;

	public PhotoSelectionAdapter(RequestManager glideRequestManager) {
		super();
		this.glide = glideRequestManager;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.mediapicker_adapter_photo_selection_item_v2, parent, false);
		return new SelectionViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
		SelectionViewHolder avh = (SelectionViewHolder) holder;
		// The bound position is stored on both views.
		avh.itemView.setTag(R.id.ID_VIEW_HOLDER_POS, position);
		avh.deleteButton.setTag(R.id.ID_VIEW_HOLDER_POS, position);
		avh.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// This is the current adapter position of this item.
				int pos = holder.getAdapterPosition();
				// NO_POSITION means the holder is no longer tied to a row, for example during a
				// pending removal, so the click is ignored.
				if (pos == RecyclerView.NO_POSITION) {
					return;
				}
				Media media = getMedia(pos);
				if (media != null) {
					// The selection changes before notifyItemRemoved, since getItemCount reads its
					// count from SelectionManager.
					SelectionManager.toggleSelection(media);
					notifyItemRemoved(pos);
					EventBusFacade.post(new MediaToggleEvent(media, false));
				}
			}
		});
		Media media = getMedia(position);

		if (media != null) {
			// Glide shows a copy at 40% size first, while the full image loads.
			glide.load(media.getImageUrl())
					.thumbnail(0.4f)
					.into(avh.photo);
		}
	}

	@Override
	public int getItemCount() {
		return SelectionManager.getCount();
	}

	public Media getMedia(int position) {
		// Positions in range return their item. A position past the end returns the first item if
		// any exist, and null only when the list is empty.
		return SelectionManager.getCount() > position ?
				SelectionManager
						.getCurrentList()
						.get(position) : !SelectionManager.isCurrentListEmpty() ? SelectionManager.getCurrentList()
				.get(0) : null;
	}

}
