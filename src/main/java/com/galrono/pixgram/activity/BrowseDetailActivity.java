/*
 * Shows one saved clip, taking it from the top of the shared action stack when this activity owns
 * that entry. Each resume reloads the clip and rebinds the views. Once the root is laid out, the
 * code sizes the video and snapshot to the clip's aspect ratio, prepares the video and autoplays
 * it the first time. A background Timer posts progress to the main thread on a 0 to 10000 bar.
 * Taps on the clip frame toggle playback and horizontal drags seek. Buttons share the clip, open
 * its project for editing, or delete it. After a delete, a result is written on the stack entry
 * and the screen closes.
 */
package com.galrono.pixgram.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.galrono.analytics.Analytics;
import com.galrono.common.util.DeviceUtils;
import com.galrono.common.widget.ProgressDialog2;
import com.galrono.mediapicker.PGAppAccessor;
import com.galrono.mediapicker.activity.MediaPickerActivityV3;
import com.galrono.mediapicker.util.DurationFormatter;
import com.galrono.mediapicker.util.PermissionNotice;
import com.galrono.mediapicker.model.SelectionManager;
import com.galrono.mediapicker.service.action.ActionStack;
import com.galrono.mediapicker.service.action.StackAction;
import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.font.DialogUtils;
import com.galrono.pixgram.font.DisplayUtils;
import com.galrono.pixgram.font.LocaleUtils;
import com.galrono.pixgram.font.ShareUtils;
import com.galrono.pixgram.service.clip.Clip;
import com.galrono.pixgram.service.task.ResultCallback;
import com.galrono.pixgram.watermark.Project;
import com.galrono.pixgram.watermark.ProjectManager;
import com.galrono.pixgram.widget.SeekableVideoView;
import com.vlog.makers.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class BrowseDetailActivity extends BaseAdActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browse_detail);
        // Screen size must be known before any layout pass, because the sizing methods and
        // tallScreen depend on it.
        loadScreenSize();
        bindViews();

        // Autoplay happens only once per activity instance; waitForLayout clears the flag after
        // the first start.
        this.autoPlayPending = true;
        this.wasPlayingBeforeSeek = false;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// check permissions required
		if ( !DeviceUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
        	PermissionNotice.show(rootView, this);
        }
	}
	
	@Override
	public void onPause() {
		super.onPause();
		paused = true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		// The clip is re-read on every resume, and bindClip does nothing while it is still null.
		loadProjectFromStack();
        bindClip();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stopping rewinds to the start and resets the bar, so after a return the screen shows the
		// snapshot and waits for a tap.
		pausePlayback();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

	}
	
	@Override
	protected void applyDefaultTransition() {
		applyTransition(1);
	}
	
	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes the activity first, and then the stack entry is popped only
		// if it still belongs to this screen.
		super.onBackPressed();
		popStackIfCurrent();
	}

    /**
     * Marks the owned stack entry as deleted, so the screen that pushed it can read the outcome,
     * then closes this screen.
     */
    private void loadAd() {
        setDeletedResult(true);
        finish();
    }


	private ImageView clipImage;
	private SeekableVideoView videoView;
	private TextView descriptionText;
	private TextView durationText;
	private ProgressBar progressBar;
	private Clip clip;
	private View rootView;
	private View clipFrame;
	private View shareButton;
	private View clearButton;
    private View newProjectButton;
	private View cancelButton;
	private int viewWidth;
	private int viewHeight;
	private int screenWidth;
	private int screenHeight;
	private int imageWidth;
	private int imageHeight;

	private void bindViews() {
		this.rootView = findViewById(R.id.root);
		this.videoView = (SeekableVideoView) findViewById(R.id.clip_video);
		clipImage = (ImageView) findViewById(R.id.clip_image);
		descriptionText = (TextView) findViewById(R.id.description);
		durationText = (TextView) findViewById(R.id.duration);
		clipFrame = findViewById(R.id.sframe_clip);
		shareButton = findViewById(R.id.share_btn);
        newProjectButton = findViewById(R.id.newproject_btn);
		clearButton = findViewById(R.id.clear_btn);
		cancelButton = findViewById(R.id.btn_cancel);
		progressBar = (ProgressBar) findViewById(R.id.progressbar_play);
		// The bar uses 10000 steps, so a playback fraction f maps to round(f * 10000); for example
		// 0.25 becomes 2500.
		progressBar.setMax(10000);
		progressBar.setProgress(0);
	}

	private Timer progressTimer;
	/**
	 * The handler field keeps a strong reference, so the weak reference stays valid for as long as
	 * this activity holds the field.
	 */
	private WeakReference<Handler> handlerRef;
	private Handler handler;

	private void bindClip() {
		if ( clip != null ) {

			// Sizing and video setup wait for the root's real height, because the tall-clip layout
			// uses viewHeight.
			waitForLayout();
            loadSnapshot( clip.getSnapshotPath() );
			
			descriptionText.setText(formatDate(clip.getCreatedAt()));
			durationText.setText(DurationFormatter.format(clip.getDuration()));

			clipFrame.setOnTouchListener(new TouchSeekListener());
			videoView.setOnPlaybackListener(new SeekableVideoView.PlaybackListener() {
				
				@Override
				public void onStarted() {
                    setClipImageHidden( true );
				}
				
				@Override
				public void onCompleted() {
					stopAndResetProgress();
                    // Rewinding to fraction 0 shows the snapshot again through seekToFraction, so
                    // the finished video is replaced by its still.
                    seekToFraction( 0 );
				}
			});

			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});

			clearButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each action button first rewinds and pauses, so no playback or progress
					// timer is left running behind the dialog or the next screen.
					resetPlayback();
					AlertDialog dialog = new AlertDialog.Builder(getHostActivity()).setMessage(R.string.delete_prompt)
							.setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									deleteClip();
								}
							}).setNegativeButton(R.string.confirm_no, null).show();
					com.galrono.pixgram.font.DialogUtils.showStyledDialog(getHostActivity(), dialog);
				}
			});

            // Editing is offered only when the clip carries non-null, non-empty project JSON.
            newProjectButton.setVisibility(clip.getProjectJson()==null || clip.getProjectJson().isEmpty() ? View.GONE : View.VISIBLE);
            newProjectButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					resetPlayback();
					AlertDialog dialog = new AlertDialog.Builder(getHostActivity()).setMessage(R.string.edit_project_prompt)
						.setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								editProject();
							}
						})
						.setNegativeButton(R.string.confirm_no, null).show();
					com.galrono.pixgram.font.DialogUtils.showStyledDialog(getHostActivity(), dialog);
				}
			});

			shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					resetPlayback();
					String title = String.format(Locale.US, getString(R.string.share_app_content_title));
					String subject = String.format(Locale.US, getString(R.string.share_app_content));
					String message = getString(R.string.share_app_title);
					if ( clip != null ) {
						Analytics.logEvent("Share_Clip");
						startActivityForResult(ShareUtils.createShareIntent(message, title, clip.getUri(
								getHostActivity())), 0);
					}
				}
			});
		}
	}

	private void editProject() {

		ProgressDialog2 progressDialog = new ProgressDialog2.ProgressDialogBuilder(this)
				.withMessage(getString(R.string.loading_project_prompt)).withCancelable(false).withPercent(false).withBackground(true).build();

		progressDialog.show();
		// The progress dialog cannot be cancelled, so the screen stays blocked until the listener
		// is called.
		ProjectManager.getInstance().loadFromClip(clip, new ProjectManager.ProjectLoadListener() {
			@Override
			public void onLoaded(Project res, Exception error) {
				if (progressDialog != null && !isDestroyed()) {
					progressDialog.dismiss();
				}
				if (error == null) {
					// The loaded media list is handed to SelectionManager before the picker
					// starts, so the picker can read it when it opens.
					SelectionManager.setMediaList(res.getMediaList());

					Intent intent = new android.content.Intent(
							BrowseDetailActivity.this, MediaPickerActivityV3.class);
					startActivityWithAnim(intent, 3);
				} else {
					error.printStackTrace();
					// A destroyed screen has no window left to show the message in.
					if (isDestroyed()) {
						return;
					}
					AlertDialog dialog = new AlertDialog.Builder(BrowseDetailActivity.this)
							.setMessage(R.string.loading_project_failed).setPositiveButton(R.string.ok, null).show();
					DialogUtils.showStyledDialog(BrowseDetailActivity.this, dialog);
				}
			}
		});
	}

	private String formatDate(Date date) {
		// Full month name, unpadded day and four-digit year, in the locale from LocaleUtils.
		SimpleDateFormat sdf = new SimpleDateFormat("MMMM d, yyyy", LocaleUtils.getCurrentLocale());
		return sdf.format(date);
	}

	private void loadSnapshot(String snapshotPath) {
		// Reading the snapshot bounds fills imageWidth and imageHeight, which sizeVideoView and
		// sizeImageView need when the layout callback runs.
		isPortraitImage(snapshotPath);
		Glide.with(this).load(snapshotPath).asBitmap().format(DecodeFormat.PREFER_ARGB_8888).into(clipImage);
	}

	private boolean isPortraitImage(String snapshotPath) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// With inJustDecodeBounds only the dimensions are read and no bitmap is allocated; if the
		// file cannot be decoded both values are -1, which leads to the square branch.
		BitmapFactory.decodeFile(snapshotPath, o);
		imageHeight = o.outHeight;
		imageWidth = o.outWidth;
		return imageHeight > imageWidth;
	}

	private void waitForLayout() {
		ViewTreeObserver vto = rootView.getViewTreeObserver(); 
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
			@Override 
			public void onGlobalLayout() { 
				// The listener removes itself, so it runs once per waitForLayout call; each resume
				// adds a fresh one.
				rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this); 
				viewHeight = rootView.getHeight();
				viewWidth = rootView.getWidth();
				
				sizeVideoView();
				sizeImageView();
				setupVideo();
				// A layout pass can complete after onPause, so the paused check stops playback
				// from starting off screen.
				if (autoPlayPending && !paused) {
                    startPlayback();
					autoPlayPending = false;
				}
			}
		});
	}
	
	private boolean tallScreen = false;
	
	private void loadScreenSize() {
		Pair<Integer,Integer> wh = DisplayUtils.getScreenSize();
		screenWidth = wh.first;
		screenHeight = wh.second;
		// Height divided by width, e.g. 2340 / 1080 ≈ 2.167 counts as tall, while 1920 / 1080 ≈
		// 1.778 does not pass 1.7788.
		tallScreen = ((float) screenHeight)/screenWidth > 1.7788F;
	}
	
	/**
	 * Picks the video height from the snapshot's shape: square clips get screenWidth, wide ones
	 * get screenWidth × 0.5625 (1080 → 607), and tall ones depend on tallScreen. On a tall screen
	 * the height is round(screenWidth × 1.7788), e.g. 1080 → 1921. Otherwise the height is
	 * viewHeight and the width is narrowed to round(viewHeight / 1.7788), e.g. 1700 → 956.
	 */
	private void sizeVideoView() {
		int h;
		
		// compute height based on aspect ratio and viewport width
		if ( imageWidth==imageHeight ) {
			// square
			h = screenWidth;
		} else if ( imageWidth>imageHeight ) {
			// wide
			h = (int) (screenWidth * 0.5625F);
		} else if ( imageWidth<imageHeight ) {
			// tall
			h = viewHeight;
			
			if ( tallScreen ) {
				h = Math.round( screenWidth * 1.7788F );
			} else {
				int w = Math.round( h / 1.7788F );
				videoView.getLayoutParams().width = w;
			}
			
		} else {
			h = screenWidth;
		}

		videoView.getLayoutParams().height = h;
		videoView.requestLayout();
		
	}

	/**
	 * Uses the same rules as sizeVideoView, so the snapshot covers the same box as the video it
	 * stands in for.
	 */
	private void sizeImageView() {
		int h;

		// compute height based on aspect ratio and viewport width
		if ( imageWidth==imageHeight ) {
			// square
			h = screenWidth;
		} else if ( imageWidth>imageHeight ) {
			// wide
			h = (int) (screenWidth * 0.5625F);
		} else if ( imageWidth<imageHeight ) {
			// tall
			h = viewHeight;

			if ( tallScreen ) {
				h = Math.round( screenWidth * 1.7788F );
			} else {
				int w = Math.round( h / 1.7788F );
				clipImage.getLayoutParams().width = w;
			}

		} else {
			h = screenWidth;
		}

		clipImage.getLayoutParams().height = h;
		clipImage.requestLayout();

	}

	private void deleteClip() {
			Clip.deleteClip(clip, new ResultCallback<Boolean>() {

				@Override
				public void onStart() {

				}

				@Override
				public void onProgress(Long... progress) {

				}

				@Override
				public void onResult(Boolean retValue, String errorMessage) {
					if (retValue) {
                        loadAd();
					}
				}
			});
			// Logged as soon as the delete is requested, before its result is known.
			Analytics.logEvent("Delete_Clip");
	}

	private boolean wasPlayingBeforeSeek = false;
	private boolean autoPlayPending = true;
	private boolean paused = false;

	private void setClipImageHidden( boolean hidden ) {
        clipImage.setVisibility( hidden ? View.GONE : View.VISIBLE);
	}

	private void startProgressTimer() {
		if ( progressTimer == null ) {
			progressTimer = new Timer();
		}
		if ( handlerRef == null || handlerRef.get() == null ) {
			createHandler();
		}
		// TimerTask runs on the Timer's own thread, so each 15 ms tick posts to the main-looper
		// handler, because the bar and video view must be touched on the main thread.
		progressTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if ( handlerRef.get() != null ) {
					handlerRef.get().post(new Runnable() {
						@Override
						public void run() {
							if ( videoView != null ) {
								int current = progressBar.getProgress();
								int target = Math.round(videoView.getCurrentProgress()*10000);
								if ( current <= target ) {
									// guard against zero-jumps
									progressBar.setProgress(target);
								}
							}
						}
					});
				}
			}
		}, 0, 15);
	}

	/**
	 * Unlike cancelProgressTimer, this also zeros the bar; a cancelled Timer cannot be reused, so
	 * the field is cleared and a new Timer is made on the next start.
	 */
	private void stopAndResetProgress() {
		if ( progressTimer != null ) {
			progressTimer.cancel();
			progressTimer = null;
		}
		progressBar.setProgress(0);
	}

	/**
	 * Keeps the bar where it is, so a tap-to-pause leaves the current position shown.
	 */
	private void cancelProgressTimer() {
		if ( progressTimer != null ) {
			progressTimer.cancel();
			progressTimer = null;
		}
		
	}
	
	private void createHandler() {
		handler = new Handler(Looper.getMainLooper());
		handlerRef = new WeakReference<>( handler );
	}
	
	private void setupVideo() {
		videoView.setVideoPath(clip.getClipPath());
		videoView.prepare();
	}

	private void togglePlayback() {
		if ( videoView.isPlaying() ) {
			videoView.pause();
			cancelProgressTimer();
		} else {
			startPlayback();
		}
	}

	/**
	 * The progress value is set to 0 before the seek, so the timer's only-forward rule cannot hold
	 * a stale higher value.
	 */
	private void resetPlayback() {
		setProgressValue(0);
		stopAndResetProgress();
		videoView.seekTo(0.0F);
		videoView.pause();
	}
	
	private void startPlayback() {
		if ( !videoView.isPlaying() ) {
			videoView.start();
			startProgressTimer();
			Analytics.logEvent("Play_Clip");
		}
	}

	private void pausePlayback() {
        // Seeking to 0 before stopping brings the snapshot back into view.
        seekToFraction( 0 );
		stopAndResetProgress();
		videoView.stop();
	}

	private void seekToFraction(float fraction) {
        // Any position past 0.1 % hides the snapshot so the video frame shows; seeking back to the
        // very start shows it again.
        setClipImageHidden( fraction > 0.001 );
		videoView.seekTo(fraction);
	}
	
	private void setProgressValue(int progress) {
		if ( progressBar != null ) {
			progressBar.setProgress(progress);
		}
	}
	
	/**
	 * Tells a tap from a drag with TOUCH_FLAG_POST_PRESS. ACTION_DOWN sets the flag and posts a
	 * PressRunnable that clears it after the tap timeout. A release while the flag is set counts
	 * as a tap. Moves made while it is set are swallowed, and moves made after it clears seek.
	 */
	private class TouchSeekListener implements View.OnTouchListener {
		private PressRunnable pendingPress = null;
		private final static int TOUCH_FLAG_POST_PRESS = 0x02000000;
		private int touchFlags;
		private float downX;
		private float downY;
		private int startProgress;
		private float startFraction;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			switch ( event.getAction() ) {
			case MotionEvent.ACTION_DOWN :
				// The flag bit only marks the short window after a press.
				touchFlags |= TOUCH_FLAG_POST_PRESS;
				
				if ( pendingPress == null ) {
					pendingPress = new PressRunnable();
				}
				pendingPress.touchX = event.getX();
				pendingPress.touchY = event.getY();
				// Posted on videoView so that cancelPendingPress can remove it from the same view
				// with removeCallbacks.
				videoView.postDelayed(pendingPress, ViewConfiguration.getTapTimeout());
				
				downX = event.getX();
				downY = event.getY();
				startProgress = progressBar.getProgress();
				startFraction = videoView.getCurrentProgress();
				// Returning true on ACTION_DOWN is what makes the view deliver the later MOVE and
				// UP events.
				return true;
			
			case MotionEvent.ACTION_MOVE :

				boolean first_move = (touchFlags & TOUCH_FLAG_POST_PRESS)!=0;
				if ( !first_move ) {
					cancelPendingPress();

					float movex = event.getX();
					float movey = event.getY();
					float offsetX = (movex-downX);
					int w = v.getWidth();
					
					// The drag is measured from the press point as a share of the view width; on a
					// 1000 px view a 250 px drag gives 0.25.
					float fraction = offsetX / w;
                    // Playback state is captured on the first seeking move only, so the pause that
                    // seekByFraction then causes is not read as the state before the drag.
                    if( !wasPlayingBeforeSeek ) {
                        wasPlayingBeforeSeek = videoView.isPlaying();
                    }
					seekByFraction(fraction);
					return false;
				}
				return true;
				
			case MotionEvent.ACTION_UP :
				// The flag is still set only when the finger lifts within the tap timeout, which
				// counts as a tap.
				first_move = (touchFlags & TOUCH_FLAG_POST_PRESS)!=0;
				if (first_move) {
					togglePlayback();
					cancelPendingPress();
				}
				else if ( wasPlayingBeforeSeek ) {
					// After a drag, playback resumes only if it was running when the drag began.
					wasPlayingBeforeSeek = false;
					togglePlayback();
				}
					
				downX = -1;
				downY = -1;
				return false;
				
			case MotionEvent.ACTION_CANCEL :
				cancelPendingPress();
				
				downX = -1;
				downY = -1;
				return false;
			}
			return false;
		}
		
		private void seekByFraction(float fraction) {
            // pause playback without setting wasPlayingBeforeSeek
            if ( videoView.isPlaying() && wasPlayingBeforeSeek ) {
                togglePlayback();
            }

            // The offset is added to the progress at ACTION_DOWN, not to the current value;
            // startProgress 2000 plus a 0.25 drag gives 4500, a seek to 0.45.
            int newProgress = startProgress + (int)(fraction*10000);

			// Values above 10000 are capped so the seek fraction stays at or below 1.
			if ( newProgress>10000 ) newProgress = 10000;
			
			setProgressValue(newProgress);
			seekToFraction(newProgress / 10000f);
		}
		
		/**
		 * Clearing the flag is what turns the gesture from a tap into a drag for the rest of the
		 * touch.
		 */
		private void cancelPendingPress() {
			if ( pendingPress != null ) {
				touchFlags &= ~TOUCH_FLAG_POST_PRESS;
				videoView.removeCallbacks(pendingPress);
			}
		}
		
		private final class PressRunnable implements Runnable {
			public float touchX;
			public float touchY;
			@Override
			public void run() {
				touchFlags &= ~TOUCH_FLAG_POST_PRESS;
			}
		}
	}
	
	private Activity getHostActivity() {
		return this;
	}
	
	/**
	 * The clip is taken only when the top entry of the action stack is owned by this activity;
	 * otherwise the field keeps its previous value.
	 */
	private void loadProjectFromStack() {
		ActionStack pgService = PGApp.getMediaService();
		if ( pgService != null ) {
			StackAction action = pgService.peek();
			if ( action != null ) {
				if ( action.isOwnedBy(this) ) {
					clip = (Clip) action.preProcessing;
				}
			}
		}
	}
	
	private void popStackIfCurrent() {
		ActionStack pgService = PGApp.getMediaService();
		if ( pgService != null ) {
			StackAction action = pgService.peek();
			if ( action != null ) {
				if ( action.isOwnedBy(this) ) {
					pgService.pop();
				}
			}
		}
	}

    /**
     * The result goes on the stack entry as a Bundle with key "Delete", and only when that entry
     * is still owned by this activity.
     */
    private void setDeletedResult(boolean deleted) {
        ActionStack pgService = PGAppAccessor.getMediaService();
        if ( pgService != null ) {
            StackAction action = pgService.peek();
            if ( action != null ) {
                if ( action.isOwnedBy(this) ) {
                    Bundle result = new Bundle();
                    result.putBoolean("Delete", deleted);
                    action.result = result;
                }
            }
        }
    }

}
