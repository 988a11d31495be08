/*
 * Lets the user reposition a media item's image inside a grid overlay and hands back the adjusted
 * display matrix and region of interest. onCreate takes the Media and OutputSize from the top
 * ActionStack entry, but only when this activity owns that entry; otherwise it finishes at once.
 * Glide loads the image into a custom target that requests 70% of the view size and restores the
 * earlier matrix or scale mode when the drawable arrives. Done computes the new matrix and ROI,
 * sets the activity result and stores the media in the stack entry; Cancel only finishes.
 */
package com.galrono.pixgram.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.galrono.common.widget.ProgressDialog2;
import com.galrono.mediapicker.model.Media;
import com.galrono.mediapicker.service.action.ActionStack;
import com.galrono.mediapicker.service.action.StackAction;
import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.roi.RoiHelper;
import com.galrono.pixgram.watermark.OutputSize;
import com.vlog.makers.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.GridPhotoView;

public class MediaChangeRoiActivity extends BaseActivity {

	private Media media;
	private OutputSize size;

	private GridPhotoView photoView;
	private ProgressDialog2 progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.storyboard_media_roi);
		restoreMediaFromStack();

		// media stays null when the stack is missing or empty, or when its top entry belongs to
		// another screen; finishing here keeps loadImage and the image target from dereferencing
		// it.
		if (media == null) {
			finish();
		} else {
			initPhotoView();
			loadImage();
			setupButtons();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// State is not saved.
	}

	@Override
	protected String getScreenName() {
		return "MediaChangeRoi";
	}

	private Context getThisContext() {
		return this;
	}

	/**
	 * Any open dialog is dismissed first, so only one is tracked. The dialog cannot be cancelled
	 * by the user, so it stays up until the image target closes it on success or failure.
	 */
	private void showProgressDialog() {
		dismissProgressDialog();
		progressDialog = new ProgressDialog2.ProgressDialogBuilder(
				getThisContext()).withMessage(null)
				.withCancelable(false).withPercent(false).withBackground(false).build();
		progressDialog.setCancelable(false);
		progressDialog.setPercentEnabled(false);
		progressDialog.show();
	}

	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void loadImage() {
		showProgressDialog();
		// Disk caching is turned off, so each visit decodes the image from media.getImageUrl()
		// again instead of from Glide's disk cache.
		Glide.with(this).load(media.getImageUrl())
				.diskCacheStrategy(DiskCacheStrategy.NONE)
				.into(new ImageTarget(photoView, media));
	}

	/**
	 * Glide target that links the async load to the photo view: it supplies the request size
	 * through SizeDeterminer, closes the progress dialog on either outcome, and applies the saved
	 * positioning after the drawable is set.
	 */
	private class ImageTarget extends ImageViewTarget<GlideDrawable> {
		private SizeDeterminer sizeDeterminer;
		private Media media;

		public ImageTarget(ImageView view, Media media) {
			super(view);
			this.media = media;
			// A multiplier of 0.7 makes Glide request 70% of the view size; a 1080x1440 view
			// requests 756x1008.
			sizeDeterminer = new SizeDeterminer(view, 0.7f);
		}

		@Override
		protected void setResource(GlideDrawable image) {
			// The progress dialog is closed here once a decoded image arrives, or on load failure.
			dismissProgressDialog();
			setResourceAndScale(image);
		}

		@Override
		public void onLoadFailed(Exception e, Drawable errorDrawable) {
			dismissProgressDialog();
			super.onLoadFailed(e, errorDrawable);
		}

		@Override
		public void getSize(SizeReadyCallback cb) {
			if (sizeDeterminer != null) {
				sizeDeterminer.getSize(cb);
			}
		}

		private void setResourceAndScale(GlideDrawable resource) {
			GridPhotoView imageView2 = (GridPhotoView) view;
			applyGridMargin();
			imageView2.setImageDrawable(resource);
			// A user-adjusted ROI restores the stored display matrix on top of FIT_CENTER, and a
			// null or identity matrix leaves the plain fit. Otherwise the media's scale type picks
			// fitting or filling the grid bound, and any other scale type leaves the view as set.
			if (media.getRoi().isAdjustedByUser()) {
				imageView2.setScaleType(ImageView.ScaleType.FIT_CENTER);
				Matrix matrix = media.getMatrix();
				if (matrix != null && !matrix.isIdentity()) {
					imageView2.setDisplayMatrix(matrix);
				}
			} else {
				ImageView.ScaleType type = media.getScaleType();
				if (type == ImageView.ScaleType.FIT_CENTER) {
					RoiHelper.fitToBound(imageView2.getAttacher());
				} else if (type == ImageView.ScaleType.CENTER_CROP) {
					RoiHelper.fillBound(imageView2.getAttacher());
				}
			}
		}

		// Reports the view size scaled by the multiplier once the view has a valid size.
		private class SizeDeterminer {
			/**
			 * Callbacks that asked for a size before the view had one; each is called once and the
			 * list is then cleared.
			 */
			private final List<SizeReadyCallback> waitingCallbacks = new ArrayList<SizeReadyCallback>();
			private final View view;
			private float multiplier = 1f;
			private Point displaySize;
			/**
			 * Non-null only while a listener is registered on the view tree, so getSize registers
			 * at most one at a time.
			 */
			private PreDrawListener preDrawListener;

			public SizeDeterminer(View view, float multiplier) {
				this.view = view;
				this.multiplier = multiplier;
			}

			/**
			 * Holds the determiner weakly so the registered listener does not keep it alive;
			 * returning true never cancels the frame being drawn.
			 */
			private class PreDrawListener implements
					ViewTreeObserver.OnPreDrawListener {
				private final WeakReference<SizeDeterminer> sizeDeterminerRef;

				public PreDrawListener(SizeDeterminer sizeDeterminer) {
					sizeDeterminerRef = new WeakReference<SizeDeterminer>(
							sizeDeterminer);
				}

				@Override
				public boolean onPreDraw() {
					SizeDeterminer sizeDeterminer = sizeDeterminerRef.get();
					if (sizeDeterminer != null) {
						sizeDeterminer.checkSizeAndNotify();
					}
					return true;
				}
			}

			private void notifyCallbacks(int width, int height) {
				for (SizeReadyCallback cb : waitingCallbacks) {
					cb.onSizeReady(width, height);
				}
				waitingCallbacks.clear();
			}

			/**
			 * Runs on each pre-draw while callbacks wait; once both dimensions are valid it
			 * reports the scaled size and unregisters, so later frames do nothing.
			 */
			private void checkSizeAndNotify() {
				if (!waitingCallbacks.isEmpty()) {
					int width = getWidth();
					int height = getHeight();
					if (isValidDimension(width) && isValidDimension(height)) {
						// The cast truncates: a 1081-pixel width times 0.7 gives 756.7 and reports
						// 756.
						notifyCallbacks((int) (width * multiplier),
								(int) (height * multiplier));
						final ViewTreeObserver observer = view
								.getViewTreeObserver();
						// A dead observer cannot remove listeners; the field is cleared in either
						// case so a later getSize can register a new one.
						if (observer.isAlive()) {
							observer.removeOnPreDrawListener(preDrawListener);
						}
						preDrawListener = null;
					}
				}
			}

			/**
			 * Answers at once when the view already has a usable size; otherwise it queues the
			 * callback, skipping duplicates, and waits for the next pre-draw.
			 */
			public void getSize(SizeReadyCallback cb) {
				final int currentWidth = getWidth();
				final int currentHeight = getHeight();
				if (isValidDimension(currentWidth)
						&& isValidDimension(currentHeight)) {
					cb.onSizeReady((int) (currentWidth * multiplier),
							(int) (currentHeight * multiplier));
					return;
				}
				if (!waitingCallbacks.contains(cb)) {
					waitingCallbacks.add(cb);
				}
				if (preDrawListener == null) {
					final ViewTreeObserver observer = view
							.getViewTreeObserver();
					preDrawListener = new PreDrawListener(this);
					observer.addOnPreDrawListener(preDrawListener);
				}
			}

			private int getHeight() {
				ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

				// Prefers the measured height and falls back to the layout params before layout;
				// MATCH_PARENT (-1) passes through resolveDimension unchanged and fails the
				// validity check, so the request waits for layout.
				int height = 0;
				if (isValidDimension(view.getHeight())) {
					height = view.getHeight();
				} else if (layoutParams != null) {
					height = resolveDimension(layoutParams.height, true);
				}
				return height;
			}

			private int getWidth() {
				final ViewGroup.LayoutParams layoutParams = view
						.getLayoutParams();

				int width = 0;
				if (isValidDimension(view.getWidth())) {
					width = view.getWidth();
				} else if (layoutParams != null) {
					width = resolveDimension(layoutParams.width, false);
				}
				return width;
			}

			/**
			 * Only WRAP_CONTENT is replaced, by the display width or height; fixed sizes and
			 * MATCH_PARENT are returned as given.
			 */
			private int resolveDimension(int param, boolean isHeight) {
				int finalDimens = param;
				if (param == ViewGroup.LayoutParams.WRAP_CONTENT) {
					Point displayDimens = getDisplayDimensions();
					finalDimens = isHeight ? displayDimens.y : displayDimens.x;
				}
				return finalDimens;
			}

			@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
			private Point getDisplayDimensions() {
				// The display size is looked up once and then reused for this determiner.
				if (displaySize != null) {
					return displaySize;
				}
				WindowManager windowManager = (WindowManager) view.getContext()
						.getSystemService(Context.WINDOW_SERVICE);
				Display display = windowManager.getDefaultDisplay();
				int sdk = Build.VERSION.SDK_INT;
				// Display.getSize exists from API 13; older devices use the deprecated width and
				// height getters.
				if (sdk >= 13) {
					displaySize = new Point();
					display.getSize(displaySize);
				} else {
					displaySize = new Point(display.getWidth(),
							display.getHeight());
				}

				return displaySize;
			}

			/**
			 * Positive sizes and WRAP_CONTENT pass; 0 and MATCH_PARENT do not.
			 */
			private boolean isValidDimension(int size) {
				return size > 0 || size == ViewGroup.LayoutParams.WRAP_CONTENT;
			}
		}
	}

	private void initPhotoView() {
		photoView = (GridPhotoView) findViewById(R.id.media_roi);
	}

	private void setupButtons() {
		View btn = findViewById(R.id.btn_done);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnResult();
				finish();
			}
		});

		btn = findViewById(R.id.btn_cancel);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	/**
	 * Reads arguments only from the top stack entry and only when this activity owns it, so a
	 * foreign entry leaves media and size null.
	 */
	private void restoreMediaFromStack() {
		ActionStack as = PGApp.getMediaService();
		if (as != null) {
			StackAction item = as.peek();
			if (item != null) {
				boolean val = item.isOwnedBy(this);
				if (val) {
					Bundle data = item.parameters;
					media = (Media) data.getParcelable("media");
					size = (OutputSize) data.getSerializable("size");
				}
			}
		}
	}

	/**
	 * Maps the output size to the grid's orientation code: 1 for landscape, 2 for portrait, 0 for
	 * anything else.
	 */
	private int getOrientationValue() {
		int orientation = 0;
		switch (size) {
		case LANDSCAPE:
			orientation = 1;
			break;
		case PORTRAIT:
			orientation = 2;
			break;
		default:
			break;
		}
		return orientation;
	}

	/**
	 * Picks the grid margin for the output shape, using the square margin by default, and passes
	 * it with the orientation code to the photo view.
	 */
	private void applyGridMargin() {
		int resId = R.dimen.roi_square_grid_margin;
		switch (size) {
		case LANDSCAPE:
			resId = R.dimen.roi_landscape_grid_margin;
			break;
		case PORTRAIT:
			resId = R.dimen.roi_portrait_grid_margin;
			break;
		default:
			break;
		}
		int margin = (int) getResources().getDimension(resId);
		photoView.setGrid(margin, getOrientationValue());
	}

	/**
	 * Run from Done before finish: copies the view's supplementary matrix into the media,
	 * recomputes its ROI from the attacher, then publishes the media both through setResult and
	 * through the stack entry.
	 */
	public void returnResult() {
		Matrix matrix = new Matrix();
		photoView.getSuppMatrix(matrix);
		media.setDisplay(matrix, null);
		media.setRoi(RoiHelper.computeRoi(photoView.getAttacher()));
		Intent data = new Intent();
		data.putExtra("media", media);
		setResult(RESULT_OK, data);
		saveResultToStack();
	}

	/**
	 * Stores the updated media in the owning stack entry's result under "media", the same key as
	 * the Intent extra; a missing or foreign entry is left untouched.
	 */
	private void saveResultToStack() {
		ActionStack as = PGApp.getMediaService();
		if (as != null) {
			StackAction item = as.peek();
			if (item != null) {
				boolean val = item.isOwnedBy(this);
				if (val) {
					Bundle data = new Bundle();
					data.putParcelable("media", media);
					item.result = data;
				}
			}
		}
	}

	@Override
	protected void initScreenMode() {
		setScreenMode(4);
	}
}
