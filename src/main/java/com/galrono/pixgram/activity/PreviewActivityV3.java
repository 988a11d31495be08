/*
 * Drives the slideshow preview screen: it restores the saved project into a slideshow builder and
 * player, shows it on a GL surface with media controls, and lets the user change filter, music,
 * slide speed, title and watermark through option fragments. Each change arrives as an onEvent
 * handler call that updates the builder or the player, then copies the same value into the shared
 * Project held by ProjectManager. Builder-side changes (music, speed, title, slides) take effect
 * only after loadPlayer rebuilds the clips and prepares the player again. Player-side ones
 * (filter, watermark) apply directly. The project is saved on pause, before every prepare and when
 * Done is tapped.
 */
package com.galrono.pixgram.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.galrono.audio.soundfile.SoundFile;
import com.galrono.common.util.AppUtils;
import com.galrono.common.util.DialogHelper;
import com.galrono.common.widget.MediaControllerView;
import com.galrono.common.widget.ProgressDialog2;
import com.galrono.glmovie.exoplayer.clip.Clip;
import com.galrono.glmovie.filter.FilterInfo;
import com.galrono.glmovie.player.PlayerUtils;
import com.galrono.glmovie.player.PreviewGLSurfaceView;
import com.galrono.glmovie.player.PreviewSlideshowPlayer;
import com.galrono.glmovie.player.SlideshowBuilder;
import com.galrono.glmovie.player.SlideshowPlayer;
import com.galrono.glmovie.player.TextOverlay;
import com.galrono.mediapicker.model.SelectionManager;
import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.adapter.PreviewOptionAdapter;
import com.galrono.pixgram.event.DoneEvent;
import com.galrono.pixgram.event.DurationChangedEvent;
import com.galrono.pixgram.event.FilterSelectedEvent;
import com.galrono.pixgram.event.MusicChangedEvent;
import com.galrono.pixgram.event.OptionSelectedEvent;
import com.galrono.pixgram.event.ShowProgressEvent;
import com.galrono.pixgram.event.SoundFileLoadedEvent;
import com.galrono.pixgram.event.TitleChangedEvent;
import com.galrono.pixgram.event.WatermarkChangedEvent;
import com.galrono.pixgram.font.DialogUtils;
import com.galrono.pixgram.service.music.Track;
import com.galrono.pixgram.service.ads.AdManager.Placement;
import com.galrono.pixgram.storyboard.PreviewDurationFragment;
import com.galrono.pixgram.storyboard.PreviewDurationFragment.DurationStyle;
import com.galrono.pixgram.storyboard.PreviewFilterFragment;
import com.galrono.pixgram.storyboard.PreviewMusicFragment;
import com.galrono.pixgram.storyboard.PreviewTitleFragment;
import com.galrono.pixgram.storyboard.WatermarkFragment;
import com.galrono.pixgram.watermark.OutputSize;
import com.galrono.pixgram.watermark.Project;
import com.galrono.pixgram.watermark.ProjectManager;
import com.galrono.pixgram.watermark.TitleInfo;
import com.galrono.pixgram.watermark.WatermarkInfo;
import com.vlog.makers.R;

import java.util.List;

public class PreviewActivityV3 extends BaseActivity {

	private static final String TAG = PreviewActivityV3.class.getSimpleName();

	private PreviewOptionAdapter optionAdapter;
	private RecyclerView optionRecyclerView;

	private SlideshowPlayer slideshowPlayer;
	private SlideshowBuilder slideshowBuilder;

	private List<Clip> clips;
	private PreviewGLSurfaceView glSurfaceView;
	private MediaControllerView controllerView;

	private SoundFile soundFile;
	/**
	 * Remembered so the speed picker opens on the current style; replaced by each
	 * DurationChangedEvent and by restoreStyle.
	 */
	private DurationStyle durationStyle = DurationStyle.DEFAULT;
	private float slideDuration = 1.0f;
	private OutputSize outputSize = OutputSize.SQUARE;
	/**
	 * Set by the music and speed handlers, which change the builder but do not prepare the player;
	 * the next playerControl.start() sees it and rebuilds the clips before playing.
	 */
	private boolean needsReload = false;
	/**
	 * Read by the asynchronous prepare callback in playerControl.start so it does not start
	 * playback or show an alert after onDestroy.
	 */
	private boolean destroyed = false;

	/**
	 * Preference key that records whether the watermark picker has been opened at least once; it
	 * drives the enabled state of the watermark option.
	 */
	private final String enteredWatermarkKey = "PREF_ENTERED_WATERMARK";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview_activity_3);
		// Registration is undone in onDestroy, so the onEvent handlers below belong to the whole
		// created-to-destroyed span, not only to the visible one.
		PGApp.getEditor().register(this);
		// The builder starts with a blank title overlay; setTitleText and the other title setters
		// mutate that object in place, so it must exist before any project is restored.
		slideshowBuilder = new SlideshowBuilder().setTitleText(PlayerUtils.createBlankText(this));
		PGApp.getService().getFanPlacement(Placement.PRODUCTION).loadAds(true, null);
		// Creates the player once the layout exists; onStart relies on slideshowPlayer and the
		// option list being set up here.
		initViews();
		destroyed = false;
	}

	/**
	 * Returns true until saveWatermarkEntered(true) has stored the flag; a missing key reads as
	 * false.
	 */
	private boolean isWatermarkNotEntered() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		return !sp.getBoolean(enteredWatermarkKey, false);
	}

	private void saveWatermarkEntered(boolean isClicked) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(enteredWatermarkKey, isClicked);
		editor.apply();
		// Keeps the option list in step with the stored flag straight after the write.
		refreshWatermarkOption();
	}

	private void refreshWatermarkOption() {
		// The option is enabled only while the flag is unset, so after the first visit to the
		// watermark picker it is shown disabled.
		optionAdapter.setOptionEnabled(isWatermarkNotEntered(), R.id.ID_OPTION_WATERMARK);
		optionRecyclerView.invalidate();
	}

	@Override
	protected void onStart() {

		super.onStart();
		// The project must be applied to the builder before reloadPlayer builds clips from it;
		// when the project is loaded asynchronously, the load callback reloads the player a second
		// time.
		restoreProject();

		if (glSurfaceView != null)
			glSurfaceView.resume();

		if (controllerView != null) {
			controllerView.attachListener();
		}

		// Prepares with a loading dialog each time the activity becomes visible, since onStop
		// stopped playback and paused the surface.
		reloadPlayer(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Pausing first keeps the saved state consistent with a stopped player; saveProject writes
		// whatever the handlers have put into the shared Project.
		playerControl.pause();
		saveProject();
		super.onPause();
	}

	@Override
	protected void onStop() {
		if (controllerView != null) {
			controllerView.detachListener();
		}
		if (slideshowPlayer != null) {
			slideshowPlayer.stopPlayback();
		}
		if (glSurfaceView != null) {
			glSurfaceView.pause();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		PGApp.getEditor().unregister(this);
		if (slideshowPlayer != null) {
			slideshowPlayer.release();
		}
		destroyed = true;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		View panel = findViewById(R.id.options_panel);
		// options_panel is the main option list; it is hidden while a picker fragment is shown, so
		// back first closes the picker and only leaves the screen when the list is already
		// visible.
		if (panel.getVisibility() == View.VISIBLE) {
			super.onBackPressed();
		} else {
			setOptionsPanelVisible(false);
		}
	}

	private void showRestartError() {
		// A load failure can be reported after the activity is gone, so the dialog is only shown
		// while the activity is alive.
		if (!isDestroyed()) {
			AppUtils.showConfirm(this, getString(R.string.error_general_title), getString(R.string.error_message_restart), false, new Runnable() {
				@Override
				public void run() {
					// CLEAR_TOP drops this screen and anything above the start activity from the
					// task before finish() closes this one.
					startActivity(new Intent(PreviewActivityV3.this, StartActivityV2.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					finish();
				}
			});
		}
	}

	public void onEvent(ShowProgressEvent event) {
		if (event.shouldPause())
			playerControl.pause();
		if (event.shouldResume())
			playerControl.start();
	}

	public void onEvent(DoneEvent event) {
		setOptionsPanelVisible(false);
	}

	/**
	 * A cleared event resets the builder, the cached sound file and the project music fields
	 * together; otherwise the start offset and the track are updated independently, each only when
	 * the event carries a usable value.
	 */
	public void onEvent(MusicChangedEvent event) {
		if (event.cleared) {
			setMusicStart(0);
			applyMusic(null, null, 0);
			soundFile = null;
			clearMusic();
		} else {
			if (event.startMs >= 0) {
				setMusicStart(event.startMs);
				// Timing is sent in two calls, with -1 in the slot that this event part does not
				// set.
				setProjectMusicTiming(event.startMs, -1);
			}
			if (event.audioPath != null && event.audioPath.length() > 0) {
				applyMusic(event.audioPath, event.musicName, event.durationMs);
				setProjectMusicTiming(-1, event.durationMs);
			}
		}
		// The builder now differs from the prepared clips, so playback is halted at zero and
		// needsReload makes the next start rebuild them.
		playerControl.pause();
		playerControl.seekTo(0);
		needsReload = true;
	}

	public void onEvent(FilterSelectedEvent event) {
		// Filters live on the player, so they apply at once without a reload.
		if (event.getFilter() != null && slideshowPlayer != null) {
			slideshowPlayer.setFilter(event.getFilter());
			setProjectFilter(event.getFilter());
		}
	}

	public void onEvent(DurationChangedEvent event) {
		// A negative duration leaves the builder and project untouched, yet the player is still
		// reset and marked for reload, and both fields below take the event values regardless.
		if (event.duration >= 0) {
			setSlideDuration(event.duration);
			setProjectStyle(event.style, event.duration);
		}
		playerControl.pause();
		playerControl.seekTo(0);
		needsReload = true;
		durationStyle = event.style;
		slideDuration = event.duration;
	}

	public void onEvent(TitleChangedEvent event) {
		// A color value of 1 is treated as "no color given" and skipped; the same rule is used for
		// the watermark and for restored title and watermark info.
		if (event.color != 1)
			setTitleTextColor(event.color);
		if (event.typeface != null)
			setTitleTypeface(event.typeface);
		if (event.title != null)
			setTitleText(event.title);
		// The title is part of the builder, so clips are rebuilt at once, without the loading
		// dialog.
		reloadPlayer(false);
		setProjectTitle(slideshowBuilder.getTitleText().text, slideshowBuilder.getTitleText().color, slideshowBuilder.getTitleText().typeface);
	}

	public void onEvent(WatermarkChangedEvent event) {
		if (event.color != 1)
			setWatermarkColor(event.color);
		if (event.typeface != null)
			setWatermarkTypeface(event.typeface);
		if (event.title != null)
			setWatermarkText(event.title);
		// Reads back the player's overlay after the setters so the project stores the merged text,
		// color and typeface, not just the fields this event changed.
		setProjectWatermark(slideshowPlayer.getWatermark().text, slideshowPlayer.getWatermark().color, slideshowPlayer.getWatermark().typeface);
	}

	public void onEvent(SoundFileLoadedEvent event) {
		// Cached so the music picker can be reopened with the already loaded audio; the project
		// keeps a copy for later restores.
		if (event.soundFile != null) {
			soundFile = event.soundFile;
			setProjectSoundFile(soundFile);
		}
	}

	public void onEvent(OptionSelectedEvent event) {
		switch (event.getOptionId()) {
			case R.id.ID_OPTION_FILTER:
				openFilterPicker();
				break;
			case R.id.ID_OPTION_MUSIC:
				openMusicPicker();
				break;
			case R.id.ID_OPTION_SPEED:
				openDurationPicker();
				break;
			case R.id.ID_OPTION_TITLE:
				openTitlePicker();
				break;
			case R.id.ID_OPTION_WATERMARK:
				openWatermarkPicker();
				break;
		}
	}

	/**
	 * true slides the picker container in over the option list, false slides it back out; both
	 * animations toggle visibility and enabled state.
	 */
	public void setOptionsPanelVisible(boolean enter) {
		View panel = findViewById(R.id.fragment_container);
		if (enter) {
			animatePanelIn(panel);
		} else {
			animatePanelOut(panel);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 201:
				if (resultCode == Activity.RESULT_OK) {
					// The slides come from the selection kept by SelectionManager, not from the
					// result intent.
					slideshowBuilder.setSlides(SelectionManager.getCurrentList());
					reloadPlayer(true);
				}
				break;
		}
	}

	@Override
	protected void applyDefaultTransition() {
		applyTransition(5);
	}

	private void reloadPlayer(boolean showLoading) {
		// Does nothing until initViews has created the player; pausing and rewinding first makes
		// the rebuilt clips start from the beginning.
		if (slideshowPlayer != null) {
			if (slideshowPlayer.isPlaying()) {
				slideshowPlayer.pause();
			}
			if (slideshowPlayer.isReady()) {
				slideshowPlayer.seekTo(0);
			}
			loadPlayer(null, showLoading);
		}
	}

	private void loadPlayer(final SlideshowPlayer.PrepareListener listener, boolean showLoading) {
		// Clips are rebuilt from the builder on every prepare, so all builder changes made since
		// the last call are picked up here.
		clips = slideshowBuilder.buildClips(this);
		ProgressDialog2 loadingDialog;
		if (showLoading)
			loadingDialog = new ProgressDialog2.ProgressDialogBuilder(getActivity()).
				withMessage(getString(R.string.preivew_loading)).
				withCancelable(false).
				withPercent(true).
				withBackground(true).build();
		else
			loadingDialog = null;
		if (loadingDialog != null) loadingDialog.show();
		// Saved before preparing so the stored project matches what is about to play even if
		// preparation fails.
		saveProject();
		// A final copy is needed because the anonymous listener below cannot capture the non-final
		// local.
		final ProgressDialog2 progressDialog = loadingDialog;
		slideshowPlayer.prepare(clips, new SlideshowPlayer.PrepareListener() {
			@Override
			public void onPrepareProgress(final int percentage) {
				if (progressDialog != null)
					progressDialog.setPercentage(percentage);
			}

			@Override
			public void onPrepared(boolean ret, String errorMessage) {
				if (progressDialog != null)
					progressDialog.dismiss();
				if (listener != null)
					listener.onPrepared(ret, errorMessage);
				// Runs after every prepare, but scrollOptionsToStart acts only on the first one.
				scrollOptionsToStart();
			}
		});
	}

	private void setSlideDuration(int durationPerImageSlideMillis) {
		slideshowBuilder.setImageDurationMs(durationPerImageSlideMillis);
	}

	private void applyMusic(String audioPath, String musicName, long musicTotalDurationMs) {
		slideshowBuilder.setMusic(audioPath, musicName, musicTotalDurationMs);
	}

	private void setMusicStart(int startAtMillis) {
		slideshowBuilder.setMusicStartMs((long) startAtMillis);
	}

	private void setTitleText(String text) {
		slideshowBuilder.getTitleText().text = text;
	}

	private void setTitleTypeface(Typeface typeface) {
		slideshowBuilder.getTitleText().typeface = typeface;
	}

	private void setTitleTextColor(int color) {
		slideshowBuilder.getTitleText().color = color;
	}

	private void setWatermarkText(String text) {
		// The player may have no watermark yet; a default app watermark is created and then
		// modified, so the three watermark setters can be applied in any order.
		TextOverlay textParam = slideshowPlayer.getWatermark();
		if (textParam == null)
			textParam = PlayerUtils.createAppWatermark(this);
		textParam.text = text;
		slideshowPlayer.setWatermark(textParam);
	}

	private void setWatermarkColor(int color) {
		TextOverlay textParam = slideshowPlayer.getWatermark();
		if (textParam == null)
			textParam = PlayerUtils.createAppWatermark(this);
		textParam.color = color;
		slideshowPlayer.setWatermark(textParam);
	}

	private void setWatermarkTypeface(Typeface font) {
		TextOverlay textParam = slideshowPlayer.getWatermark();
		if (textParam == null)
			textParam = PlayerUtils.createAppWatermark(this);
		textParam.typeface = font;
		slideshowPlayer.setWatermark(textParam);
	}

	private Activity getActivity() {
		return this;
	}

	public void openMusicPicker() {
		String fragmentTag = PreviewMusicFragment.class.getName();
		PreviewMusicFragment musicFragment = PreviewMusicFragment.newInstance(
			soundFile,
			slideshowBuilder.getAudioPath(),
			slideshowBuilder.getMusicName(),
			slideshowBuilder.getMusicStartMs(),
			slideshowPlayer.getDuration() / 1000);
		showFragment(musicFragment, R.id.fragment_container, true, fragmentTag);
		setOptionsPanelVisible(true);
	}

	public void openDurationPicker() {
		String fragmentTag = PreviewDurationFragment.class.getName();
		// The builder itself is handed to the picker along with the remembered style.
		PreviewDurationFragment durationFragment = PreviewDurationFragment.newInstance(durationStyle, slideshowBuilder);
		showFragment(durationFragment, R.id.fragment_container, true, fragmentTag);
		setOptionsPanelVisible(true);
	}

	public void openFilterPicker() {
		String fragmentTag = PreviewFilterFragment.class.getName();
		PreviewFilterFragment filterFragment = PreviewFilterFragment.newInstance(slideshowPlayer.getFilter());
		showFragment(filterFragment, R.id.fragment_container, true, fragmentTag);
		setOptionsPanelVisible(true);
	}

	public void openTitlePicker() {
		String fragmentTag = PreviewTitleFragment.class.getName();
		PreviewTitleFragment titleFragment = PreviewTitleFragment.newInstance(
			slideshowBuilder.getTitleText() != null ? slideshowBuilder.getTitleText().text : null,
			slideshowBuilder.getTitleText() != null ? slideshowBuilder.getTitleText().typeface : PlayerUtils.createBlankText(this).typeface);
		showFragment(titleFragment, R.id.fragment_container, true, fragmentTag);
		setOptionsPanelVisible(true);
	}

	public void openWatermarkPicker() {
		String fragmentTag = WatermarkFragment.class.getName();
		WatermarkFragment watermarkFragment = WatermarkFragment.newInstance(slideshowPlayer.getWatermark());
		showFragment(watermarkFragment, R.id.fragment_container, true, fragmentTag);
		// Opening the picker stores the flag and refreshes the option, which disables the
		// watermark entry from then on.
		saveWatermarkEntered(true);
		setOptionsPanelVisible(true);
	}

	@Override
	public void showFragment(Fragment fragment, int id, boolean replace, String fragmentTag) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		if (replace) {
			transaction.replace(id, fragment, fragmentTag);
		} else {
			transaction.add(id, fragment);
			transaction.addToBackStack(fragment.getClass().getName());
		}
		// Skipping commit while finishing avoids committing a transaction for a screen that is
		// going away.
		if (!isFinishing())
			transaction.commit();
	}

	private void initViews() {
		glSurfaceView = (PreviewGLSurfaceView) findViewById(R.id.glmovieview);
		// The player wraps the GL surface once; later calls to initViews would reuse it.
		if (slideshowPlayer == null)
			slideshowPlayer = new SlideshowPlayer(this, new PreviewSlideshowPlayer(glSurfaceView));
		controllerView = new MediaControllerView(this);
		// The controls are overlaid inside the FrameLayout that holds the surface, and drive
		// playback only through playerControl.
		controllerView.setParentView((FrameLayout) glSurfaceView.getParent());
		controllerView.setPlayerControl(playerControl);
		controllerView.updateControls();

		View prevAction = findViewById(R.id.prev_btn);
		prevAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		View doneAction = findViewById(R.id.done);
		doneAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Playback stops while the confirm dialog is up; the project is saved as soon as
				// the dialog is shown, before the user answers.
				playerControl.pause();
				AlertDialog dialog = new AlertDialog.Builder(PreviewActivityV3.this).
					setMessage(R.string.preview_setting_save_confirm_message).
					setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String error = PlayerUtils.getStorageError(getActivity());
							// A null error means enough storage; the player is stopped and
							// released before rendering moves to the production screen.
							if (error == null) {
								startActivityWithAnim(new Intent(PreviewActivityV3.this, ProductionActivityV2.class), 2);
								slideshowPlayer.stopPlayback();
								slideshowPlayer.release();
							} else {
								DialogHelper.showConfirmDialog(getActivity(), getString(R.string.error_external_storage_not_enough_title), error, null);
							}
						}
					}).
					setNegativeButton(R.string.confirm_no, null).show();
				DialogUtils.showStyledDialog(PreviewActivityV3.this, dialog);
				saveProject();
			}
		});

		// option panel
		optionAdapter = new PreviewOptionAdapter(this);
		optionRecyclerView = (RecyclerView) findViewById(R.id.preview_option_recyclerview);
		optionRecyclerView.setHasFixedSize(true);
		optionRecyclerView.setAdapter(optionAdapter);
		// The list starts scrolled to its last item; after the first prepare scrollOptionsToStart
		// scrolls it back to the first one.
		optionRecyclerView.scrollToPosition(optionAdapter.getItemCount() - 1);
		refreshWatermarkOption();
	}

	/**
	 * Limits the scroll-back to once per activity instance.
	 */
	private boolean scrolled = false;

	private void scrollOptionsToStart() {
		if (optionRecyclerView != null && optionAdapter != null && !scrolled) {
			// Posted so the scroll runs on the list's own message queue, after any pending layout.
			optionRecyclerView.post(new Runnable() {
				@Override
				public void run() {
					optionRecyclerView.smoothScrollToPosition(0);
				}
			});
			scrolled = true;
		}
	}

	private void applyOutputSize(OutputSize size) {
		if (glSurfaceView != null) {
			// The surface ratio is width over height: landscape is 16/9, about 1.78; portrait uses
			// the screen, so a 1080 by 1920 display gives 0.5625.
			switch (size) {
				case LANDSCAPE:
					glSurfaceView.setRatio(16f / 9f);
					break;
				case SQUARE:
					glSurfaceView.setRatio(1f);
					break;
				case PORTRAIT:
					Display display = getWindowManager().getDefaultDisplay();
					Point resolution = new Point();
					display.getSize(resolution);
					glSurfaceView.setRatio(resolution.x / (float) resolution.y);
					break;
			}
			// Changing the size resets the selected media. restoreOutputSize assigns the field
			// before calling this, so that path never triggers the reset.
			if (size != outputSize) {
				SelectionManager.resetAllMedia();
			}
			// The field is only updated when the surface exists.
			outputSize = size;
		}
	}

	private void animatePanelIn(final View view) {
		// Sequence: the main list fades out and is disabled, then on its end it is hidden, the
		// picker container is shown with the pop-in and re-enabled.
		final View mainPanel = findViewById(R.id.options_panel);
		if (view != null) {
			Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.panel_fade_out);
			final Animation popIn = AnimationUtils.loadAnimation(this, R.anim.panel_pop_in);
			fadeOut.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					setViewEnabledRecursive(mainPanel, false);
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mainPanel.setVisibility(View.INVISIBLE);
					view.setVisibility(View.VISIBLE);
					view.startAnimation(popIn);
					view.setEnabled(true);
					setViewEnabledRecursive(view, true);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			mainPanel.startAnimation(fadeOut);
			// The container stays disabled until the fade-out finishes, so taps during the
			// transition are ignored.
			setViewEnabledRecursive(view, false);
			popIn.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
		}
	}

	private void animatePanelOut(final View view) {
		// Mirror of animatePanelIn: the picker pops out, then the main list becomes visible, fades
		// in and is re-enabled.
		final View mainPanel = findViewById(R.id.options_panel);
		if (view != null) {
			final Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.panel_fade_in);
			Animation popOut = AnimationUtils.loadAnimation(this, R.anim.panel_pop_out);
			fadeIn.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			popOut.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					setViewEnabledRecursive(mainPanel, false);
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(View.INVISIBLE);
					mainPanel.setVisibility(View.VISIBLE);
					mainPanel.startAnimation(fadeIn);
					setViewEnabledRecursive(mainPanel, true);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			view.startAnimation(popOut);
			// Disabled at once so the leaving picker ignores taps while it animates out.
			setViewEnabledRecursive(view, false);
		}
	}

	private void setViewEnabledRecursive(View view, boolean enable) {
		// Depth first: every descendant is switched before the view itself, so a nested control
		// cannot stay enabled inside a disabled group.
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			for (int i = 0; i < vg.getChildCount(); i++) {
				setViewEnabledRecursive(vg.getChildAt(i), enable);
			}
		}
		view.setEnabled(enable);
	}

	/**
	 * Bridge between the media controls and the player; every call tolerates a null player, and
	 * pause and seek are ignored until the player reports ready.
	 */
	private final MediaControllerView.PlayerControl playerControl = new MediaControllerView.PlayerControl() {
		@Override
		public void start() {
			if (slideshowPlayer != null) {
				// When no reload is pending and the player is ready, playback resumes directly;
				// otherwise the clips are rebuilt and playback starts once preparation succeeds.
				if (!needsReload && slideshowPlayer.isReady()) {
					if (slideshowPlayer.isReady() && !slideshowPlayer.isPlaying()) {
						slideshowPlayer.start();
						controllerView.updateControls();
					}
				} else {
					loadPlayer(new SlideshowPlayer.PrepareListener() {
						@Override
						public void onPrepareProgress(int percentage) {
						}

						@Override
						public void onPrepared(boolean ret, String errorMessage) {
							if (!destroyed) {
								if (ret && slideshowPlayer != null) {
									slideshowPlayer.start();
								} else
									AppUtils.showAlert(PreviewActivityV3.this, "Failed to prepare the player!", errorMessage);
								controllerView.updateControls();
							}
						}
					}, false);
					// Cleared as soon as the prepare is launched, not when it finishes, so a
					// second start during preparation takes the direct path and is ignored while
					// the player is not ready.
					needsReload = false;
				}
			}
		}

		@Override
		public void pause() {
			if (slideshowPlayer != null && slideshowPlayer.isReady()) {
				slideshowPlayer.pause();
				controllerView.updateControls();
			}
		}

		@Override
		public long getDuration() {
			return slideshowPlayer == null ? 0 : slideshowPlayer.getDuration();
		}

		@Override
		public long getCurrentPosition() {
			return slideshowPlayer == null ? 0 : slideshowPlayer.getCurrentPosition();
		}

		@Override
		public void seekTo(long positionMs) {
			if (slideshowPlayer != null && slideshowPlayer.isReady()) {
				slideshowPlayer.seekTo(positionMs);
				controllerView.updateControls();
			}
		}

		@Override
		public boolean isPlaying() {
			return slideshowPlayer == null ? false : slideshowPlayer.isPlaying();
		}

		@Override
		public void setListener(MediaControllerView.ControllerListener listener) {
			if (slideshowPlayer != null) {
				slideshowPlayer.setListener(listener);
			}
		}
	};

	/* project management */

	private void saveProject() {
		// Saves the shared project with no completion listener.
		ProjectManager.getInstance().saveProject(getProject(), null);
	}

	private Project getProject() {
		return ProjectManager.getInstance().getProject();
	}

	private void restoreProject() {
		// Three cases: an in-memory project is applied at once, a stored last project is loaded
		// asynchronously behind a dialog, and with neither the user is sent back to restart.
		if (getProject() != null)
			applyProject();
		else if (ProjectManager.getInstance().hasLastProject()) {
			final ProgressDialog2 progressDialog = new ProgressDialog2.ProgressDialogBuilder(this).
				withMessage(getString(R.string.loading_project_prompt)).
				withCancelable(false).
				withPercent(false).
				withBackground(true).build();
			progressDialog.show();
			ProjectManager.getInstance().loadLastProject(new ProjectManager.ProjectLoadListener() {
				@Override
				public void onLoaded(Project project, Exception e) {
					if (progressDialog != null && !isDestroyed())
						progressDialog.dismiss();
					if (e == null) {
						// The loaded media list goes into SelectionManager before applyProject,
						// which reads slides from the project itself.
						SelectionManager.setMediaList(project.getMediaList());
						applyProject();
						if (!isDestroyed())
							reloadPlayer(true);
					} else {
						// A project that failed to load is forgotten so the next start does not
						// retry it.
						ProjectManager.getInstance().clearLastProject();
						showRestartError();
					}
				}
			});
		} else {
			showRestartError();
		}
	}

	private void applyProject() {
		// Runs the restore steps in a fixed order; restoreFilter and restoreWatermark use
		// slideshowPlayer, so this needs initViews to have run.
		restoreOutputSize();
		restoreMediaList();
		restoreSoundFile();
		restoreStyle();
		restoreFilter();
		restoreTitle();
		restoreWatermark();
	}

	private void restoreOutputSize() {
		outputSize = getProject().getOutputSize();
		applyOutputSize(outputSize);
	}

	private void restoreMediaList() {
		Project project = getProject();
		if (project.hasMediaList())
			slideshowBuilder.setSlides(project.getMediaList());
	}

	private void restoreSoundFile() {
		Project project = getProject();
		if (project.hasMusic()) {
			soundFile = project.getSoundFile();
			long startPos = project.getMusicStartPos();
			// A negative start offset is left out; the track is applied only when its stored
			// duration is positive.
			if (startPos >= 0)
				setMusicStart((int) startPos);
			long durationMs = project.getMusicDurationMs();
			if (durationMs > 0) {
				applyMusic(project.getMusicPath(), project.getMusicTitle(), durationMs);
			}
		}
	}

	private void clearMusic() {
		Project project = getProject();
		// Clears the track, the sound file and both timing values in the project; the builder is
		// reset separately by the music handler.
		project.setMusicTrack((Track) null);
		project.setSoundFile((SoundFile) null);
		project.setMusicTiming(0, 0);
	}

	private void setProjectSoundFile(SoundFile soundFile) {
		Project project = getProject();
		project.setSoundFile(soundFile);
	}

	private void setProjectMusicTiming(long startPos, long durationMs) {
		Project project = getProject();
		project.setMusicTiming(startPos, durationMs);
	}

	private void restoreStyle() {
		Project project = getProject();
		// A project without a speed gets the default duration and style written into it, so later
		// saves contain a speed.
		if (!project.hasSpeed())
			project.setSpeed(PlayerUtils.getDefaultImageDuration(this), PreviewDurationFragment.DurationStyle.DEFAULT);
		durationStyle = project.getSlideStyle();
		setSlideDuration(project.getDurationPerSlideMs());
	}

	private void setProjectStyle(DurationStyle style, int durationPerSlideMs) {
		Project project = getProject();
		project.setSpeed(durationPerSlideMs, style);
	}

	private void restoreFilter() {
		Project project = getProject();
		// Likewise a missing filter is filled in with the default before being applied to the
		// player.
		if (!project.hasFilter())
			project.setFilter(PlayerUtils.getDefaultFilter(this));
		slideshowPlayer.setFilter(project.getFilter());
	}

	private void setProjectFilter(FilterInfo filterInfo) {
		Project project = getProject();
		project.setFilter(filterInfo);
	}

	private void restoreTitle() {
		Project project = getProject();
		// Only the parts that are present are applied: a color of 1, a null font or a null title
		// leaves the builder's current value.
		if (project.hasTitle()) {
			TitleInfo titleInfo = project.getTitleInfo();
			if (titleInfo.color != 1)
				setTitleTextColor(titleInfo.color);
			if (titleInfo.font != null)
				setTitleTypeface(titleInfo.font);
			if (titleInfo.title != null)
				setTitleText(titleInfo.title);
		}
	}

	private void setProjectTitle(String title, int color, Typeface font) {
		Project project = getProject();
		project.setTitle(title, color, font);
	}

	private void restoreWatermark() {
		Project project = getProject();
		// Same partial rule as the title, but applied to the player's watermark, creating a
		// default one if the player has none.
		if (project.hasWatermark()) {
			WatermarkInfo watermarkInfo = project.getWatermarkInfo();
			if (watermarkInfo.color != 1)
				setWatermarkColor(watermarkInfo.color);
			if (watermarkInfo.font != null)
				setWatermarkTypeface(watermarkInfo.font);
			if (watermarkInfo.title != null)
				setWatermarkText(watermarkInfo.title);
		}
	}

	private void setProjectWatermark(String title, int color, Typeface font) {
		Project project = getProject();
		project.setWatermark(title, color, font);
	}

}
