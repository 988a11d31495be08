/*
 * Shows featured apps followed by sponsored native ads, with a progress bar until content is
 * ready. onCreate binds the views, arms a 16-second timeout and requests Facebook native ads; if
 * that fails it asks AdMob for native express ads instead. Whichever comes first, a load callback
 * or the timeout, runs a one-shot runnable that rebuilds the list: a header and rows for own apps,
 * then a header and Facebook ads, or AdMob ads when there are no Facebook ones. The adapter holds
 * one renderer per row, maps each renderer class to a view type, and forwards resume, pause and
 * destroy to every renderer.
 */
package com.galrono.pixgram.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.galrono.common.util.AppUtils;
import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.service.ads.AdErrorListener;
import com.galrono.pixgram.service.ads.AdManager;
import com.galrono.pixgram.service.ads.BaseNativeAdAdapter;
import com.galrono.pixgram.service.ads.FanNativeAdAdapter;
import com.galrono.pixgram.service.ads.FanNativeAdViewHolder;
import com.galrono.pixgram.service.ads.MoreAppViewHolder;
import com.galrono.pixgram.service.ads.MoreAppsAdapter;
import com.galrono.pixgram.service.ads.NativeAdLoader;
import com.galrono.pixgram.service.ads.NativeAdsManager2;
import com.galrono.pixgram.service.featuredapp.FeaturedApp;
import com.vlog.makers.R;

import java.util.ArrayList;
import java.util.List;

public class MoreAppActivityV2 extends BaseAdActivity {
	static final String logTag = MoreAppActivityV2.class.getSimpleName();
	/**
	 * Row holder for section titles, created for view type 0 and filled by SectionHeaderRenderer.
	 */
	private class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
		private TextView titleView;

		public SectionHeaderViewHolder(View itemView) {
			super(itemView);
			bindViews(itemView);
		}

		private void bindViews(View view) {
			titleView = (TextView) view.findViewById(R.id.headerTitle);
		}

		public void setTitle(String text) {
			titleView.setText(text);
		}
	}

	/**
	 * Renders a section title row; it binds only to a SectionHeaderViewHolder and ignores any
	 * other holder.
	 */
	private static class SectionHeaderRenderer extends BaseNativeAdAdapter {
		private String text;

		public SectionHeaderRenderer(String text, RequestManager glideRequestManager) {
			super(glideRequestManager);
			this.text = text;
		}

		public static View createView(ViewGroup parent) {
			View view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.adapter_moreapp_section_header, parent, false);
			return view;
		}

		@Override
		public void bindViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (holder instanceof SectionHeaderViewHolder) {
				SectionHeaderViewHolder viewHolder = (SectionHeaderViewHolder) holder;
				viewHolder.setTitle(text);
			}
		}
	}

	private class AdContainerViewHolder extends RecyclerView.ViewHolder {
		private FrameLayout container;

		public AdContainerViewHolder(View itemView) {
			super(itemView);
			bindContainer(itemView);
		}

		private void bindContainer(View view) {
			container = (FrameLayout) view;
		}

		/**
		 * A view can have only one parent, so the ad view is detached from any earlier container,
		 * such as another holder it was bound to, after this container's old children are cleared.
		 */
		public void setAdView(NativeExpressAdView neView) {
			container.removeAllViews();
			if (neView.getParent() instanceof ViewGroup)
				((ViewGroup) neView.getParent()).removeView(neView);
			container.addView(neView);
		}
	}

	/**
	 * Wraps one AdMob native express view and forwards the activity's resume, pause and destroy
	 * calls to it.
	 */
	private static class AdmobNativeExpressRenderer extends
			BaseNativeAdAdapter {
		private NativeExpressAdView adView;

		public AdmobNativeExpressRenderer(NativeExpressAdView neView,
				RequestManager glideRequestManager) {
			super(glideRequestManager);
			adView = neView;
		}

		public static View createView(ViewGroup parent) {
			View view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.adapter_admob_native_express, parent, false);
			return view;
		}

		@Override
		public void bindViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (holder instanceof AdContainerViewHolder) {
				AdContainerViewHolder viewHolder = (AdContainerViewHolder) holder;
				viewHolder.setAdView(adView);
			}
		}

		@Override
		public void resume() {
			adView.resume();
		}

		@Override
		public void pause() {
			adView.pause();
		}

		@Override
		public void destroy() {
			adView.destroy();
		}
	}

	/**
	 * Keeps one renderer per row in display order; the row position indexes straight into
	 * renderers, and the renderer's class decides the view type.
	 */
	private class MoreAppAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		List<BaseNativeAdAdapter> renderers = new ArrayList<BaseNativeAdAdapter>();

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder viewHolder = null;
			View view;
			// getItemViewType only returns 0 to 3, so one of these cases always builds the holder.
			switch (viewType) {
			case 0:
				view = SectionHeaderRenderer.createView(parent);
				viewHolder = new SectionHeaderViewHolder(view);
				break;
			case 1:
				view = MoreAppsAdapter.createView(parent);
				viewHolder = new MoreAppViewHolder(view);
				break;
			case 2:
				view = FanNativeAdAdapter.inflateView(parent);
				viewHolder = FanNativeAdViewHolder.create(view);
				break;
			case 3:
				view = AdmobNativeExpressRenderer.createView(parent);
				viewHolder = new AdContainerViewHolder(view);
				break;
			}
			return viewHolder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			BaseNativeAdAdapter render = renderers.get(position);
			render.bindViewHolder(holder, position);
		}

		@Override
		public int getItemCount() {
			return renderers.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			// A renderer class not listed below falls back to type 1, the own-app row.
			int viewType = 1;// by default is normal cell
			BaseNativeAdAdapter renderer = renderers.get(position);
			if (renderer instanceof SectionHeaderRenderer) {
				viewType = 0;
			} else if (renderer instanceof MoreAppsAdapter) {
				viewType = 1;
			} else if (renderer instanceof FanNativeAdAdapter) {
				viewType = 2;
			} else if (renderer instanceof AdmobNativeExpressRenderer) {
				viewType = 3;
			}
			return viewType;
		}

		public void clearRenderers() {
			renderers.clear();
		}

		public void addRenderer(BaseNativeAdAdapter item) {
			renderers.add(item);
		}

		public void resumeRenderers() {
			if (renderers != null && !renderers.isEmpty()) {
				for (BaseNativeAdAdapter data : renderers) {
					data.resume();
				}
			}
		}

		public void pauseRenderers() {
			if (renderers != null && !renderers.isEmpty()) {
				for (BaseNativeAdAdapter data : renderers) {
					data.pause();
				}
			}
		}

		public void destroyRenderers() {
			if (renderers != null && !renderers.isEmpty()) {
				for (BaseNativeAdAdapter data : renderers) {
					data.destroy();
				}
			}
		}
	}

	private RecyclerView recyclerView;
	private MoreAppAdapter adapter;
	private View cancelButton;
	private ProgressBar loadingProgress;

	private Handler handler;
	/**
	 * 16 seconds after startLoading, the list is shown with whatever ads are ready, even if no
	 * load callback has fired.
	 */
	private final long timeoutMillis = 16000;
	private Runnable timeoutRunnable = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moreapp_v2);

		loadAd();
	}

	@Override
	protected void onStart() {
		super.onStart();
		FeaturedApp.setHasNewApp(this, false);
	}

	@Override
	protected void onResume() {
		if (adapter != null)
			adapter.resumeRenderers();

		super.onResume();
	}

	@Override
	protected void onPause() {
		if (adapter != null)
			adapter.pauseRenderers();

		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Cancels the pending timeout, then destroys every renderer and drops the adapter so later
	 * lifecycle calls skip it.
	 */
	@Override
	protected void onDestroy() {
		if (timeoutRunnable != null)
			handler.removeCallbacks(timeoutRunnable);
		if (adapter != null) {
			adapter.destroyRenderers();
			adapter = null;
		}
		super.onDestroy();
	}

	@Override
	protected String getScreenName() {
		return "MoreApp";
	}

	@Override
	protected boolean shouldShowInterstitial() {
		return false;
	}

	private void loadAd() {
		bindViews();
		setupTimeoutAndCancel();
		startLoading();
	}

	private void bindViews() {
		loadingProgress = (ProgressBar) findViewById(R.id.progress_loading);
		recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
		cancelButton = findViewById(R.id.btn_cancel);
		loadingProgress.setVisibility(View.VISIBLE);
		recyclerView.setVisibility(View.GONE);
		LinearLayoutManager layoutManager = new LinearLayoutManager(
				this.getActivityContext());
		recyclerView.setLayoutManager(layoutManager);
	}

	/**
	 * The handler is created once on the main looper; any earlier timeout is removed before a new
	 * runnable replaces it, so only one is pending.
	 */
	private void setupTimeoutAndCancel() {
		if (handler == null)
			handler = new Handler(Looper.getMainLooper());
		if (timeoutRunnable != null) {
			handler.removeCallbacks(timeoutRunnable);
		}
		timeoutRunnable = new Runnable() {
			// Makes showAds run at most once per runnable, whether the timeout fires or a load
			// callback calls run() directly.
			private boolean executed = false;

			@Override
			public void run() {
				if (!executed) {
					executed = true;
					showAds();
				}
			}
		};

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void startLoading() {
		adapter = new MoreAppAdapter();
		recyclerView.setAdapter(adapter);
		// show whatever has loaded once the timeout passes
		handler.postDelayed(timeoutRunnable, timeoutMillis);
		loadFanAds();
	}

	private void loadFanAds() {
		NativeAdLoader nativeAdLoader = PGApp.getService().getFanPlacement(
				AdManager.Placement.MOREAPP);
		// A non-empty error means the Facebook load failed, and the code moves on to AdMob while
		// the activity is alive; a null or empty error shows the list immediately.
		nativeAdLoader.loadAds(false, new AdErrorListener() {
			@Override
			public void onError(String error) {
				AppUtils.Logger.debug(logTag, "moreapp ad loaded, fan");
				if (error != null && !error.isEmpty()) {
					if (!MoreAppActivityV2.this.isActivityDestroyed())
						loadAdmobAds();
				} else {
					// Running the runnable directly shows the list now; the still-posted timeout
					// later finds executed set and does nothing.
					timeoutRunnable.run();
				}
			}
		});
	}

	private void loadAdmobAds() {
		NativeAdsManager2 admobNativeExpressAdManager = PGApp.getService()
				.getAdMobPlacement(AdManager.Placement.MOREAPP);
		admobNativeExpressAdManager.loadAds(this.createAdSize(),
				new AdErrorListener() {
					@Override
					public void onError(String error) {
						AppUtils.Logger.debug(logTag,
								"moreapp ad loaded, admob native express");
						// The AdMob outcome is not checked: the list is shown either way, with
						// AdMob rows only if takeAds returns some.
						timeoutRunnable.run();
					}
				});
	}

	/**
	 * The width is FULL_WIDTH, and the height scales at 320 dp per 360 dp of screen width with a
	 * floor of 250 dp. A 360 dp screen gives 320; 411 dp gives 365.3, truncated to 365; 240 dp
	 * gives 213.3, raised to 250.
	 */
	private AdSize createAdSize() {
		Point resolution = AppUtils.getScreenSize(this);
		float screenWidth = AppUtils.pxToDp((Context) this, (float) resolution.x);

		float itemWidth = screenWidth;
		float itemHeight = Math.max(320f * itemWidth / 360f, 250f);
		AdSize adSize = new AdSize(AdSize.FULL_WIDTH, (int) itemHeight);
		return adSize;
	}

	/**
	 * Rebuilds the rows from scratch: own apps first, then Facebook ads, with AdMob ads only when
	 * no Facebook ads were added. With no rows at all, both the progress bar and the list are
	 * hidden, leaving an empty screen.
	 */
	private void showAds() {
		if (!this.isActivityDestroyed()) {
			adapter.clearRenderers();
			addOwnApps(adapter);
			if (!addFacebookAds(adapter)) {
				addAdmobAds(adapter);
			}
			if (adapter.getItemCount() > 0) {
				adapter.notifyDataSetChanged();
				loadingProgress.setVisibility(View.GONE);
				recyclerView.setVisibility(View.VISIBLE);
			} else {
				loadingProgress.setVisibility(View.GONE);
				recyclerView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Adds a header and one row per featured app, and adds nothing, not even the header, when the
	 * list is null or empty.
	 */
	private boolean addOwnApps(MoreAppAdapter adsAdapter) {
		boolean added = false;
		RequestManager glide = Glide.with(this);
		List<FeaturedApp> appList = FeaturedApp.getApps(this.getActivityContext());
		if (appList != null && !appList.isEmpty()) {
			adsAdapter.addRenderer(new SectionHeaderRenderer(
					getString(R.string.more_our_apps), glide));
			for (FeaturedApp app : appList) {
				adsAdapter.addRenderer(new MoreAppsAdapter(app, glide));
			}
			added = true;
		}
		return added;
	}

	private boolean addFacebookAds(MoreAppAdapter adsAdapter) {
		boolean added = false;
		List<NativeAd> nativeAdList = PGApp.getService()
				.getFanPlacement(AdManager.Placement.MOREAPP)
				.getNativeAds(6, true, false);
		if (nativeAdList != null && !nativeAdList.isEmpty()) {
			added = true;
			RequestManager glide = Glide.with(this);
			adsAdapter.addRenderer(new SectionHeaderRenderer(
					getString(R.string.sponsor_apps), glide));
			for (NativeAd nativeAd : nativeAdList) {
				adsAdapter.addRenderer(new FanNativeAdAdapter(nativeAd, true,
						glide));
			}
		}
		return added;
	}

	private boolean addAdmobAds(MoreAppAdapter adsAdapter) {
		boolean added = false;
		NativeAdsManager2 admobNativeExpressAdManager = PGApp.getService()
				.getAdMobPlacement(AdManager.Placement.MOREAPP);
		List<NativeExpressAdView> nativeAdList = admobNativeExpressAdManager
				.takeAds(true);
		if (nativeAdList != null && !nativeAdList.isEmpty()) {
			added = true;
			RequestManager glide = Glide.with(this);
			adsAdapter.addRenderer(new SectionHeaderRenderer(
					getString(R.string.sponsor_apps), glide));
			for (NativeExpressAdView neView : nativeAdList) {
				adsAdapter.addRenderer(new AdmobNativeExpressRenderer(neView,
						glide));
			}
		}
		return added;
	}

	private Activity getActivityContext() {
		return this;
	}

}
