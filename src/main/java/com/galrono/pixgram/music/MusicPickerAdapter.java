/*
 * Shows tracks from a paged source, followed by footer rows that are added with addFooter.
 * loadTracks sets the query on the source, then enqueues a "data" load on a PagedLoader that wraps
 * it. When the count arrives, the snapshot is refreshed and count is set; later range loads notify
 * the changed rows. Only one track can be checked at a time: checking it plays a preview through
 * PreviewPlayer. checkedPosition, checkedHolder and playing keep the check box and loading spinner
 * right across rebinds. Row and detail taps post events through EventBusUtils.
 */
package com.galrono.pixgram.music;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.bumptech.glide.RequestManager;
import com.galrono.paging.ListSnapshot;
import com.galrono.paging.PagedLoader;
import com.galrono.paging.source.CountListener;
import com.galrono.paging.source.DataListener;
import com.galrono.paging.source.PagedSource;
import com.galrono.pixgram.event.OpenLinkEvent;
import com.galrono.pixgram.event.TrackPlayEvent;
import com.galrono.pixgram.service.music.Track;
import com.galrono.pixgram.service.music.search.MediaStoreSource;
import com.galrono.pixgram.font.EventBusUtils;
import com.galrono.pixgram.widget.PreviewPlayer;
import com.vlog.makers.R;

import java.util.List;

public class MusicPickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private static final int VIEW_TYPE_TRACK = 1920;
  private static final int VIEW_TYPE_FOOTER = 1896;

  private PagedSource<String, Track> querier;
  private PagedLoader<String, Track> cachedQuerier;

  private DataListener<String> loadListener;
  private ListSnapshot dataSet;
  private MusicListener listener;
  /**
   * The first range load sends no change notification, and this flag is then set false; every
   * later range load does notify.
   */
  boolean isFirstLoad = true;

  /**
   * Track total from the last count load. Footer rows sit after it, at positions count and up.
   */
  private int count;
  private final RequestManager glideManager;
  /**
   * -1 means no track is checked. checkedHolder is the holder showing the checked row, and it is
   * replaced whenever that row is bound again.
   */
  private int checkedPosition = -1;
  /**
   * True from onLoading until onStarted or onCompleted, so a rebind can show the spinner while a
   * preview is still loading.
   */
  private boolean playing = false;
  private TrackHolder checkedHolder = null;

  protected com.galrono.pixgram.widget.PreviewPlayer previewPlayer = new com.galrono.pixgram.widget.PreviewPlayer();
  private int footerCount = 0;

  public MusicPickerAdapter(RequestManager glideManager) {
    this(new MediaStoreSource(), glideManager);
  }

  public MusicPickerAdapter(PagedSource<String, Track> querier, RequestManager glideManager) {
    this.querier = querier;
    // The query is set on querier, but pages and items are read through cachedQuerier.
    this.cachedQuerier = new PagedLoader<>(querier);
    this.count = 0;
    this.glideManager = glideManager;
    setupListener();
  }

  private void setupListener() {
    if (loadListener == null) {
      loadListener = new DataListener<String>() {
        @Override
        public void onRangeLoaded(String tag, int startIndex, int endIndex, String formatArgs) {
          // endIndex is inclusive. For example, startIndex 10 and endIndex 19 notify 10 rows from
          // position 10.
          if (!isFirstLoad) {
            notifyItemRangeChanged(startIndex, endIndex - startIndex + 1);
          }
          isFirstLoad = false;

          if (listener != null) {
            listener.onRangeLoaded(startIndex, endIndex);
          }
        }
      };
      this.cachedQuerier.setDataListener(loadListener);
    }
  }

  public void loadTracks(MusicListener listener, boolean initial, String stringArg) {
    // An initial load zeroes count before querying; otherwise the old count stays until
    // onCountLoaded replaces it.
    if (initial) {
      this.count = 0;
    }
    this.listener = listener;
    queryTracks(stringArg);
    requestCount();
  }

  public void loadTracks(MusicListener listener, boolean initial, String stringArg, Object objectArg) {
    if (initial) {
      this.count = 0;
    }
    this.listener = listener;
    queryTracks(stringArg, objectArg);
    requestCount();
  }

  private void queryTracks(String stringArg) {
    querier.setQuery(stringArg, null, 0);
  }

  private void queryTracks(String stringArg, Object objectArg) {
    querier.setQuery(stringArg, objectArg, 0);
  }

  private void refreshDataSet() {
    // The "data" tag must match the one used by enqueue and getItem, or reads will find no chunks.
    dataSet = cachedQuerier.findChunkList("data");
  }

  private void requestCount() {
    cachedQuerier.enqueue("data").setHeaderListener(new CountListener<String>() {
      @Override
      public void onCountLoaded(String tag, int totalCount) {
        // The snapshot is refreshed before count changes, so that hasItems and later binds read
        // from the new data.
        refreshDataSet();
        count = totalCount;
        // This checks whether position 0 resolves to an item, which can disagree with totalCount.
        boolean hasItem = hasItems();
        if (listener != null) {
          listener.onCountLoaded(count, hasItem);
        }
      }
    }).dispatchNext();
  }

  private boolean hasItems() {
    return getItem(0) != null;
  }

  public Track getTrack(int pos) {
    return (Track) getItem(pos);
  }

  private Object getItem(int pos) {
    // This can return null; hasItems and bindTrack both treat null as "no item".
    return cachedQuerier.getItem(dataSet, "data", pos, true);
  }

  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);
  }

  @Override
  public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
    // Detaching clears the checked state and stops the preview, so playback does not outlive the
    // list.
    reset();
    super.onDetachedFromRecyclerView(recyclerView);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = inflateView(parent, viewType);
    RecyclerView.ViewHolder holder = createHolder(view, viewType);
    attachHolderListeners(holder, viewType);
    return holder;
  }

  //---------------------------- Create View Holder ---------------------------------------

  private View inflateView(ViewGroup parent, int viewType) {
    // Any view type other than VIEW_TYPE_TRACK inflates the footer layout.
    return viewType == VIEW_TYPE_TRACK
        ? LayoutInflater.from(parent.getContext())
        .inflate(R.layout.adapter_music_picker_item, parent, false)
        : LayoutInflater.from(parent.getContext())
        .inflate(R.layout.layout_music_footer, parent, false);
  }

  private RecyclerView.ViewHolder createHolder(View itemView, int viewType) {
    return viewType == VIEW_TYPE_TRACK
        ? new TrackHolder(itemView)
        : new CourtesyHolder(itemView);
  }

  @Override
  public int getItemCount() {
    // For example, count 20 with one addFooter call gives 21 rows, and position 20 is the footer.
    return count + footerCount;
  }

  @Override
  public int getItemViewType(int position) {
    return position >= count
        ? VIEW_TYPE_FOOTER
        : VIEW_TYPE_TRACK;
  }

  @Override
  public long getItemId(int position) {
    // Ids are the positions themselves, so an item's id changes if it moves.
    return position;
  }

  public boolean isEmpty() {
    return count == 0;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    if (holder instanceof TrackHolder) {
      bindTrack((TrackHolder) holder, position, null);
    } else {
      bindCourtesy((CourtesyHolder) holder, position);
    }
  }

  private void bindCourtesy(CourtesyHolder holder, int position) {
    bindFooter(holder, position);
  }

  private void bindTrack(TrackHolder holder, int position, List<Object> payloads) {
    Track track = getTrack(position);
    // A track that is not yet available leaves the holder showing whatever it showed before, with
    // no tags updated.
    if (track == null) {
      return;
    }
    bindTrackControls(holder, position);
    bindTrackData(holder, track);
    updateChecked(holder, position);
  }

  private void bindTrackControls(TrackHolder holder, int position) {
    // ID_MUSIC_PREVIEW holds the position on the root, the play button and the detail text.
    // ID_PHOTO_SELECT holds the holder on the root and the play button. The click listeners read
    // these back, and CheckChangeListener needs both on the check box.
    holder.setItemTag(R.id.ID_MUSIC_PREVIEW, position);
    holder.setItemTag(R.id.ID_PHOTO_SELECT, holder);
    holder.setTagForTarget(TrackHolder.TARGET_PLAYER_STATUS_BUTTON, R.id.ID_MUSIC_PREVIEW, position);
    holder.setTagForTarget(TrackHolder.TARGET_PLAYER_STATUS_BUTTON, R.id.ID_PHOTO_SELECT, holder);
    holder.setTagForTarget(TrackHolder.TARGET_PLAYER_DETAIL_BUTTON, R.id.ID_MUSIC_PREVIEW, position);
  }

  private void bindTrackData(TrackHolder holder, Track track) {
    if (track != null) {
      holder.setTrackInfo(track.getName(), track.getAlbumOrArtist());
      if (track.isArtworkMissing()) {
        holder.loadCoverResource(glideManager, track.getPlaceholderResId());
      } else {
        holder.loadCover(glideManager, track.getImageUrl());
      }

      // The detail text is made visible only when a footer exists.
      if (hasFooter()) {
        holder.setPreviewUrl(track.getTrackBuyUrl());
      }
    }
  }

  private void updateChecked(TrackHolder holder, int position) {
    boolean checked = checkedPosition == position;
    holder.setChecked(checked);
    if (checked) {
      // Recycling moves rows between holders, so the holder bound to the checked position becomes
      // the one the preview callbacks update.
      checkedHolder = holder;
    }
    holder.setLoading(checked && playing);
  }

  private void bindFooter(CourtesyHolder holder, int position) {
    holder.bind();
  }

  private void attachHolderListeners(RecyclerView.ViewHolder holder, int viewType) {
    if (viewType == VIEW_TYPE_TRACK) {
      TrackHolder trackHolder = (TrackHolder) holder;
      trackHolder.setItemClickListener(new InfoClickListener());
      trackHolder.setPlayClickListener(new CheckChangeListener());
      trackHolder.setDetailClickListener(new PreviewClickListener());
    }
  }

  private void playTrack(Track track) {
    // Tapping the track that is already playing only stops it. Tapping any other track stops the
    // current preview and starts the new one.
    boolean dispatch = isStopOnly(track);
    stopPreview();
    if (!dispatch) {
      previewPlayer.play(track, new com.galrono.pixgram.widget.PreviewPlayer.PreviewListener() {
        @Override
        public void onLoading() {
          // checkedHolder is read when each callback fires, so the spinner updates whichever
          // holder is checked at that moment.
          if (checkedHolder != null) {
            checkedHolder.showLoading();
          }
          playing = true;
        }

        @Override
        public void onStarted() {
          if (checkedHolder != null) {
            checkedHolder.hideLoading();
          }
          playing = false;
        }

        @Override
        public void onCompleted() {
          if (checkedHolder != null) {
            checkedHolder.hideLoading();
          }
          playing = false;
        }
      });
    }
  }

  private boolean isStopOnly(Track track) {
    return previewPlayer.isCurrentTrack(track) && previewPlayer.isPlaying();
  }

  public void stopPreview() {
    if (checkedHolder != null) {
      checkedHolder.hideLoading();
    }

    if (previewPlayer != null) {
      previewPlayer.stop();
    }
  }

  private void reset() {
    // Clearing the holder first means stopPreview only stops the player, with no spinner to hide.
    checkedPosition = -1;
    checkedHolder = null;
    stopPreview();
  }

  public void addFooter() {
    // This only raises footerCount; the caller must notify the adapter for the new row to show.
    footerCount++;
  }

  public int getSpanSize(int position) {
    // Footer rows return 2 spans and track rows return 1.
    return getItemViewType(position) == VIEW_TYPE_TRACK ? 1 : 2;
  }

  public boolean hasFooter() {
    return footerCount > 0;
  }

  private class PreviewClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      // The tag is set only after bindTrack has found a track, so taps on rows that are not bound
      // yet are ignored.
      Object pos_obj = v.getTag(R.id.ID_MUSIC_PREVIEW);
      if (pos_obj != null) {
        stopPreview();
        Track track = getTrack((int) pos_obj);
        EventBusUtils.post(new OpenLinkEvent(track));
      }
    }
  }

  private class InfoClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      Object pos_obj = v.getTag(R.id.ID_MUSIC_PREVIEW);
      if (pos_obj != null) {
        stopPreview();
        Track track = getTrack((int) pos_obj);
        // The footer flag is passed along with the tapped track.
        EventBusUtils.post(new TrackPlayEvent(track, hasFooter()));
      }
    }
  }

  private class CheckChangeListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      Object pos_obj = v.getTag(R.id.ID_MUSIC_PREVIEW);
      if (pos_obj != null) {
        Track track = getTrack((int) pos_obj);
        // A CheckBox toggles itself before onClick runs, so isChecked already holds the new state.
        boolean isChecked = ((CheckBox) v).isChecked();
        if (isChecked) {
          if (checkedHolder != null) {
            checkedHolder.setChecked(false);
          }
          // The new holder is stored before playTrack, so stopPreview and the preview callbacks
          // act on it. checkedPosition is set after playback starts.
          checkedHolder = (TrackHolder) v.getTag(R.id.ID_PHOTO_SELECT);
          playTrack(track);
          checkedPosition = (int) pos_obj;
        } else {
          stopPreview();
          // Unchecking stops the preview first, while checkedHolder still names this holder, so
          // its spinner is hidden.
          checkedHolder = null;
          checkedPosition = -1;
        }
      }
    }
  }

  /**
   * Receives load progress from the adapter: each range that is loaded, and the total count with
   * whether position 0 had an item.
   */
  public interface MusicListener {
    void onRangeLoaded(int start, int end);

    void onCountLoaded(int count, boolean hasItem);
  }
}
