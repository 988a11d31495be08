/*
 * Shows a video as one thumbnail row per whole second, with a time label and a marker when that
 * second lies inside a selected period of the Media. Positions stand for seconds and are turned
 * into milliseconds for the label and into microseconds for the frame and period lookups. Tapping
 * a row posts a TrimRangeEvent covering that one-second span, so another component can mark or
 * unmark it.
 */
package com.galrono.mediapicker.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import com.galrono.mediapicker.viewholder.SnapshotViewHolder;
import com.galrono.mediapicker.event.EventBusFacade;
import com.galrono.mediapicker.event.TrimRangeEvent;
import com.galrono.mediapicker.model.Media;
import com.vlog.makers.R;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class VideoEditAdapter extends RecyclerView.Adapter implements SectionIndexer {
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindViewHolder((SnapshotViewHolder) holder, position);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
		bindViewHolderWithPayloads((SnapshotViewHolder) holder, position, payloads);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createItemHolder(parent, viewType);
	}

	public VideoEditAdapter(Media media) {
		this.media = media;
		durationMs = media.getDuration();
		// Integer division drops any partial second, so a duration of 4,500 ms gives 4 rows and
		// anything under 1,000 ms gives none.
		itemCount = (int) (durationMs / 1000L);
	}

	@Override
	public int getItemCount() {
		return itemCount;
	}

	/**
	 * create the view holder for a one second snapshot
	 */
	public SnapshotViewHolder createItemHolder(ViewGroup parent, int viewType) {
		View view = inflateItemView(parent, viewType);
		SnapshotViewHolder vh = wrapView(view);
		initViewHolder(vh, viewType);
		return vh;
	}

	/**
	 * bind view holder without payloads
	 */
	public void bindViewHolder(SnapshotViewHolder holder, int position) {
		// A bind without payloads always refreshes the timestamp and thumbnail. A bind with
		// payloads redraws only the marker and tag.
		bindViewHolderWithPayloads(holder, position, true);
	}

	/**
	 * bind view holder with payloads
	 */
	public void bindViewHolderWithPayloads(SnapshotViewHolder holder, int position, List<Object> payloads) {
		bindViewHolderWithPayloads(holder, position, payloads == null || payloads.isEmpty());
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		// The one section label is rewritten with the time of the queried position, and the method
		// always returns 0.
		sections[0] = formatTime(position);
		return 0;
	}

	/**
	 * inflate the snapshot item view
	 */
	private View inflateItemView(ViewGroup parent, int viewType) {
		return LayoutInflater.from(parent.getContext()).inflate(R.layout.mediapicker_adapter_video_edit_item, parent, false);
	}

	/**
	 * wrap view corresponding custom view holder  .
	 */
	private SnapshotViewHolder wrapView(View root) {
		return new SnapshotViewHolder(root);
	}

	/**
	 * init the click listener of the holder
	 */
	private void initViewHolder(SnapshotViewHolder holder, int viewType) {
		holder.setItemClickListener(new SeekClickListener());
	}

	/**
	 * this will bind time, snapshot, marker and tag of a snapshot item
	 */
	private void bindViewHolderWithPayloads(SnapshotViewHolder holder, int position, boolean updateAll) {
		if (updateAll) {
			holder.setTimestamp(formatTime(position));
			holder.loadSnapshot(media.getInstanceUrl(), toMicros(position));
		}

		bindMarker(holder, position);
		bindTag(holder, position);
	}

	private void bindMarker(SnapshotViewHolder holder, int position) {
		boolean marked = isMarked(position);
		// The color value is the index of the matching period, and it is 0 when the row is not
		// marked.
		holder.setMarker(marked, marked ? getMarkerColor(position) : 0);
	}

	private void bindTag(SnapshotViewHolder holder, int position) {
		holder.setItemTag(R.id.ID_VIEW_HOLDER_POS, position);
	}

	private boolean isMarked(int position) {
		return media.isPeriodSelected(toMicros(position));
	}

	private int getMarkerColor(int position) {
		return media.periodIndexAt(toMicros(position));
	}


	private String formatTime(int position) {
		long millis = toMillis(position);
		// Under a minute, position 30 shows ":30". Below hourThresholdMs, position 90 gives 90,000
		// ms and shows ":01:30". Larger values add hours.
		String ret = millis < minuteMs ?
				String.format(Locale.ENGLISH, shortFormat, TimeUnit.MILLISECONDS.toSeconds(millis)) :
				millis < hourThresholdMs ? String.format(
						Locale.ENGLISH,
						(mediumFormat),
						TimeUnit.MILLISECONDS.toMinutes(millis),
						TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
				) : String.format(
						Locale.ENGLISH,
						(longFormat),
						TimeUnit.MILLISECONDS.toHours(millis),
						TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
						TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
				);

		return ret;

	}


	private long toMillis(int pos) {
		return pos * 1000;
	}

	private long toMicros(int pos) {
		// The long literal makes this multiplication 64-bit, so position 3 gives 3,000,000
		// microseconds.
		return 1_000_000L * pos;
	}

	/**
	 * LISTENERS STUFFS
	 */

	/**
	 * item click listener
	 */
	private class SeekClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Object pos_obj = v.getTag(R.id.ID_VIEW_HOLDER_POS);
			if (pos_obj != null) {
				int pos = (int) pos_obj;
				long start = toMicros(pos);
				// The event covers one second, and its final flag is true when that second is not
				// yet marked, asking for it to be added instead of removed.
				long end = 1_000_000L + start;
				EventBusFacade.post(new TrimRangeEvent(start, end, pos, !isMarked(pos)));
			}
		}
	}


	private Media media;
	final private String shortFormat = ":%02d";
	final private String mediumFormat = ":%02d:%02d";
	final private String longFormat = "%02d:%02d:%02d";
	final private long minuteMs = 60000L;
	/**
	 * This threshold, not a full hour, decides when the hours field appears.
	 */
	final private long hourThresholdMs = 1440000L;
	private String[] sections = {""};
	private int itemCount;
	private long durationMs;
}
