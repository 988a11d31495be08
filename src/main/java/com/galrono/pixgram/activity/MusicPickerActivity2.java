/*
 * Hosts the music picker fragment and turns its events into an activity result for the current
 * project. onCreate needs a loaded project; without one it returns to the start screen. The
 * activity receives events only between onResume and onPause. A TrackPlayEvent either returns the
 * track at once or downloads it first, with a progress dialog shared through the progressDialog
 * field. returnTrack checks the sample rate, stores the track on the project and finishes with the
 * track's name and path as extras, while a CancelEvent finishes with RESULT_CANCELED.
 */
package com.galrono.pixgram.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.galrono.glmovie.player.PlayerUtils;
import com.galrono.pixgram.event.CancelEvent;
import com.galrono.pixgram.event.OpenLinkEvent;
import com.galrono.pixgram.event.TrackPlayEvent;
import com.galrono.pixgram.font.DialogUtils;
import com.galrono.pixgram.font.EventBusUtils;
import com.galrono.pixgram.music.ui.MusicPickerFragment;
import com.galrono.pixgram.service.music.MusicManager;
import com.galrono.pixgram.service.music.Track;
import com.galrono.pixgram.service.task.ResultCallback;
import com.galrono.pixgram.watermark.Project;
import com.galrono.pixgram.watermark.ProjectManager;
import com.vlog.makers.R;

/**
 * Lets the user pick a music track for the current project.
 * Remote tracks are downloaded first; the chosen track is returned as the activity result.
 */
public class MusicPickerActivity2 extends BaseActivity {
	/**
	 * Null when no dialog is open; it is set by showProgressDialog and cleared by
	 * dismissProgressDialog.
	 */
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_picker);

		if (ProjectManager.getInstance().getProject() == null) { // No project loaded; go back to the start screen
			// With FLAG_ACTIVITY_CLEAR_TOP, any existing start screen in the task is brought
			// forward and the activities above it are closed.
			startActivity(new Intent(this, StartActivityV2.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
		} else {
			showFragment();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so this activity is subscribed only while it is
		// resumed.
		EventBusUtils.register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBusUtils.unregister(this);
	}

	protected void showFragment() {
		MusicPickerFragment pFrag = MusicPickerFragment.newInstance(isLocalMusic());
		replaceOrAddFragment(pFrag, R.id.frag_container, false, MusicPickerFragment.TAG);
	}

	private boolean isLocalMusic() {
		Intent intent = getIntent();
		// A missing intent counts as local music; otherwise the "local_music" extra decides,
		// defaulting to false.
		return ((intent == null) || intent.getBooleanExtra("local_music", false));
	}

	public void onEvent(TrackPlayEvent event) {
		if (event.track != null) {
			// Tracks flagged for download are fetched first and returned only if the download
			// succeeds; the others are returned directly.
			if (event.download) {
				downloadTrack(event.track);
			} else {
				returnTrack(event.track);
			}
		}
	}

	public void onEvent(CancelEvent event) {
		setResult(RESULT_CANCELED);
		finish();
	}

	public void onEvent(OpenLinkEvent event) {
		if (event.track != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(event.track.getTrackBuyUrl()));
			startActivity(intent);
		}
	}

	private Activity getActivity() {
		return this;
	}

	private void downloadTrack(final Track track) {
		MusicManager.download(track, new ResultCallback<Boolean>() {
			@Override
			public void onStart() {
				showProgressDialog();
			}

			@Override
			public void onProgress(Long... progress) {
				if (progress.length > 0) {
					// Only the first progress value is used, narrowed to int for the dialog, so
					// 42L becomes 42.
					long percent = progress[0];
					updateProgress((int) percent);
				}
			}

			@Override
			public void onResult(Boolean retValue, String errorMessage) {
				// The dialog is dismissed on both outcomes, so a failure alert does not appear
				// behind a leftover progress bar.
				dismissProgressDialog();
				if (retValue) {
					returnTrack(track);
				} else {
					DialogUtils.showAlert(MusicPickerActivity2.this, null, errorMessage);
				}
			}
		});
	}

	void showProgressDialog() {
		// Skipped when a dialog already exists, so a repeated onStart does not stack a second one,
		// or when the activity is finishing.
		if (progressDialog == null && !getActivity().isFinishing()) {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage(getString(R.string.downloading));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	void dismissProgressDialog() {
		if (progressDialog != null && !getActivity().isDestroyed()) {
			progressDialog.hide();
			progressDialog.dismiss();
			// Clearing the field lets a later download create a fresh dialog.
			progressDialog = null;
		}
	}

	void updateProgress(int progress) {
		if (progressDialog != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
			progressDialog.setProgress(progress);
		}
	}

	public void returnTrack(Track track) {
		// A track that fails the sample rate check only shows a toast, and the picker stays open.
		if (PlayerUtils.isSampleRateSupported(track)) {
			Bundle music = new Bundle();
			music.putString("track_name", track.getName());
			music.putString("track_path", track.getDownloadPath());

			Intent resultIntent = new Intent();
			resultIntent.putExtras(music);
			// saveTrack reads the project without a null check and relies on the check made in
			// onCreate.
			saveTrack(track);

			setResult(RESULT_OK, resultIntent);
			finish();
		} else {
			DialogUtils.showToast(this, getString(R.string.music_unsupported_format), false);
		}
	}

	private void saveTrack(Track track) {
		Project p = ProjectManager.getInstance().getProject();
		p.setMusicTrack(track);
	}

	@Override
	protected String getScreenName() {
		return "MusicPicker";
	}
}
