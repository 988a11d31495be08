/*
 * Binds one track row: cover art, song and artist text, a play/stop check box, a loading spinner
 * and a detail link. Views are looked up once in the constructor. The adapter then fills them,
 * sets the listeners, and stores tags on the root, the check box or the detail text through
 * setTagForTarget. Showing and hiding the spinner comes down to changing its visibility.
 */
package com.galrono.pixgram.music;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.vlog.makers.R;

public class TrackHolder extends RecyclerView.ViewHolder {
  /**
   * These two values pick the child view that setTagForTarget tags; any other value tags the root
   * view.
   */
  public static final int TARGET_PLAYER_DETAIL_BUTTON = 3;
  public static final int TARGET_PLAYER_STATUS_BUTTON = 2;

  private ImageView albumCover;
  private TextView artistText;
  private TextView songText;
  private TextView detailText;
  private CheckBox playStopButton;
  private ProgressBar loadingBar;
  private String previewUrl;

  public TrackHolder(View itemView) {
    super(itemView);
    albumCover = (ImageView) itemView.findViewById(R.id.music_album_cover);
    artistText = (TextView) itemView.findViewById(R.id.artist_name);
    songText = (TextView) itemView.findViewById(R.id.song_name);
    detailText = (TextView) itemView.findViewById(R.id.detail);
    playStopButton = (CheckBox) itemView.findViewById(R.id.play_stop_button);
    loadingBar = (ProgressBar) itemView.findViewById(R.id.preview_loading);
  }

  public void setTrackInfo(String songName, String artistName) {
    songText.setText(songName);
    artistText.setText(artistName);
  }

  public void setPreviewUrl(String url) {
    // The detail text is shown here; nothing in this holder hides it again.
    detailText.setVisibility(View.VISIBLE);
    this.previewUrl = url;
  }

  public void loadCover(RequestManager glideManager, String coverUrl) {
    // Glide shows ic_music until the cover loads, and a null manager skips loading.
    if (albumCover != null && glideManager != null) {
      glideManager
          .load(coverUrl)
          .placeholder(R.drawable.ic_music)
          .into(albumCover);
    }
  }

  /**
   * The same as loadCover, but it loads from a drawable resource id instead of a URL.
   */
  public void loadCoverResource(RequestManager glideManager, int resId) {
    if (albumCover != null && glideManager != null) {
      glideManager
          .load(resId)
          .placeholder(R.drawable.ic_music)
          .into(albumCover);
    }
  }

  public void setChecked(boolean isChecked) {
    playStopButton.setChecked(isChecked);
  }

  public void setLoading(boolean loading) {
    // GONE is used so the hidden spinner takes no space in the layout.
    loadingBar.setVisibility(loading ? View.VISIBLE : View.GONE);
  }

  public void setItemClickListener(View.OnClickListener listener) {
    itemView.setOnClickListener(listener);
  }

  public void setPlayClickListener(View.OnClickListener listener) {
    playStopButton.setOnClickListener(listener);
  }

  public void setDetailClickListener(View.OnClickListener listener) {
    detailText.setOnClickListener(listener);
  }

  public void hideLoading() {
    setLoading(false);
  }

  public void showLoading() {
    setLoading(true);
  }

  public void setItemTag(int tagId, Object data) {
    itemView.setTag(tagId, data);
  }

  /**
   * For example, target 2 tags the play check box, target 3 the detail text, and 0 the root view.
   */
  public void setTagForTarget(int target, int tagId, Object data) {
    View v = itemView;
    switch (target) {
      case TARGET_PLAYER_DETAIL_BUTTON:
        v = detailText;
        break;
      case TARGET_PLAYER_STATUS_BUTTON:
        v = playStopButton;
        break;
    }
    v.setTag(tagId, data);
  }
}
