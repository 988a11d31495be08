/*
 * Shows the photos and videos of one album in a grid, lets the user pick items into a shared
 * selection, and opens a zoomed preview or a video editing screen for a chosen item. showAlbum
 * swaps the grid between a local adapter and, when enabled, a Facebook adapter; the adapter's load
 * callbacks fade the grid in and restore the scroll position saved per bucket id. Event bus
 * handlers, registered only between onResume and onPause, drive the zoom overlay, selection
 * counters and item refreshes. Video editing goes through the shared action stack: previewVideo
 * pushes an action and consumeEditAction reads its result on the next resume. Scroll callbacks
 * pause Glide while flinging and hide the album title and the selection panel.
 */
package com.galrono.mediapicker.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.kennyc.bottomsheet.BottomSheet;
import com.kennyc.bottomsheet.BottomSheetListener;
import com.galrono.common.util.DeviceUtils;
import com.galrono.common.util.DialogHelper;
import com.galrono.common.util.FontUtils;
import com.galrono.common.widget.ProgressDialog2;
import com.galrono.glmovie.player.PlayerUtils;
import com.galrono.mediapicker.MediaPickerConstants;
import com.galrono.mediapicker.PGAppAccessor;
import com.galrono.mediapicker.activity.MediaPickerVideoEditActivity;
import com.galrono.mediapicker.adapter.GridAdapter;
import com.galrono.mediapicker.adapter.PhotoGridAdapter;
import com.galrono.mediapicker.adapter.PhotoSelectionAdapter;
import com.galrono.mediapicker.event.DismissEvent;
import com.galrono.mediapicker.event.EventBusFacade;
import com.galrono.mediapicker.event.MediaAddEvent;
import com.galrono.mediapicker.event.MediaDeletedEvent;
import com.galrono.mediapicker.event.MediaSavedEvent;
import com.galrono.mediapicker.event.MediaToggleEvent;
import com.galrono.mediapicker.event.RefreshEvent;
import com.galrono.mediapicker.event.ScrollEvent;
import com.galrono.mediapicker.fastscroller.RecyclerFastScroller;
import com.galrono.mediapicker.fastscroller.RecyclerFastScrollerIndicator;
import com.galrono.mediapicker.fragment.BaseFragment;
import com.galrono.mediapicker.model.Album;
import com.galrono.mediapicker.model.Media;
import com.galrono.mediapicker.model.SelectionManager;
import com.galrono.mediapicker.model.facebook.FacebookAlbum;
import com.galrono.mediapicker.service.MediaScanner;
import com.galrono.mediapicker.service.ScrollPositionStore;
import com.galrono.mediapicker.service.action.ActionStack;
import com.galrono.mediapicker.service.action.StackAction;
import com.galrono.mediapicker.util.PermissionNotice;
import com.galrono.mediapicker.util.ScreenUtils;
import com.galrono.mediapicker.util.StringFormat;
import com.galrono.mediapicker.util.ZoomHelper;
import com.galrono.pixgram.config.AppConfig;
import com.galrono.pixgram.font.DialogUtils;
import com.vlog.makers.R;

/**
 * Fragment whose state is split between bound views, the two grid adapters, the static
 * SelectionManager and the shared ActionStack; the views used by every handler are only set once
 * onViewCreated has run bindViews.
 */
public class LocalPhotoFragment extends BaseFragment {

    /**
     * Simple class name, usable as a fragment tag.
     */
    public static String TAG = LocalPhotoFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private View zoomLayout;
    private ImageView magnifyImage;
    private TextView albumTitle;
    private View baseLayout;
    private TextView selectedCounter;
    private View folderSelection;
    private View nextButton;
    private ViewGroup selectionContainer;

    /**
     * Adapter for device albums; it is created in every onViewCreated, unlike facebookAdapter.
     */
    private PhotoGridAdapter localAdapter;

    /**
     * Stays null when Facebook support is turned off in AppConfig, so each use is guarded by a
     * null check or by usesFacebook().
     */
    private GridAdapter facebookAdapter;
    private PhotoSelectionAdapter selectionAdapter;
    private TextView photoCount;
    private RecyclerView selectionList;
    private View emptyView;
    private TextView emptyText;
    private View contentRoot;

    /**
     * Created in bindViews, so it posts to the thread that binds the views; updateCounter skips
     * its deferred scroll while it is null.
     */
    private Handler handler;

    /**
     * Created lazily on the first zoom request, using the screen size read in onCreate.
     */
    private ZoomHelper magnifier;
    private int screenWidth;
    private int screenHeight;
    private ThumbnailLoadListener thumbnailListener;

    /**
     * Album currently shown; it decides which adapter is active through usesFacebook() and is the
     * key for saved scroll positions.
     */
    private Album album;
    /**
     * Set by the Facebook adapter's error callback and cleared on each new album; while set, zoom
     * and failed-pick handling show an error notice instead.
     */
    private boolean facebookError;

    /**
     * True only while the fade-in animation runs, so a second show or hide request is ignored
     * until it ends.
     */
    private boolean animatingRecycler = false;
    /**
     * Guards showAlbum against starting a second load; adapter callbacks and the offline branch
     * clear it.
     */
    boolean loading = false;
    /**
     * Becomes true once the grid has faded in, so later range callbacks do not restart the fade;
     * hiding the grid resets it.
     */
    boolean fadeInDone = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Screen size is kept for the zoom helper, which is built lazily in the MediaSavedEvent
        // handler.
        super.onCreate(savedInstanceState);
        Pair<Integer, Integer> screen = ScreenUtils.getScreenSize(getContext());
        screenWidth = screen.first;
        screenHeight = screen.second;
    }

    public static LocalPhotoFragment newInstance() {
        return new LocalPhotoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mediapicker_fragment_local_photo_v4, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Glide's manager for this fragment is told to destroy itself, which cancels and clears
        // the requests it started for grid, selection and zoom images.
        RequestManager glide = Glide.with(this);
        glide.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        // SpaceItemDecoration halves the value it is given, so each item gets 2 px on every side
        // and neighbouring items end up 4 px apart.
        recyclerView.addItemDecoration(new SpaceItemDecoration(4));
        recyclerView.setHasFixedSize(true);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(PGAppAccessor.getAppContext(), MediaPickerConstants.GRID_SPAN_COUNT);
        // Span sizes come straight from the active adapter: the value returned for a position is
        // the number of grid columns that item spans, so header-like items can fill a whole row.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // usesFacebook() is evaluated on every layout pass, so switching album type
                // switches which adapter is asked without replacing the lookup.
                return usesFacebook() ?
                        facebookAdapter.getItemType(position) : localAdapter.getItemLayout(position);
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addOnScrollListener(new ScrollIndicatorListener());

        // Keep enough recycled views for two screens of grid items.

        int itemSize = getResources().getDisplayMetrics().widthPixels / MediaPickerConstants.GRID_SPAN_COUNT;
        int rowCount = getResources().getDisplayMetrics().heightPixels / itemSize;
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, rowCount * MediaPickerConstants.GRID_SPAN_COUNT * 2);

        // With no view cache, items scrolled off screen go straight to the recycled pool sized
        // above and are rebound on return.
        recyclerView.setItemViewCacheSize(0);

        // set adapters
        RequestManager glide = Glide.with(this);
        localAdapter = new PhotoGridAdapter(glide);
        if (AppConfig.isFacebookEnabled()) {
            facebookAdapter = new GridAdapter(glide);
            // Any load error from the Facebook adapter marks the album as failed until the next
            // showAlbum call, which blocks zoom and reports failed picks.
            facebookAdapter.setErrorListener(new GridAdapter.OnErrorListener() {
                @Override
                public void onError(int pos, String errorMessage) {
                    facebookError = true;
                    showToast(R.string.fb_fetch_error);
                }
            });
        }
        // The local adapter is attached first; showAlbum may detach it and let an adapter callback
        // attach the right one after loading.
        recyclerView.setAdapter(localAdapter);

        RecyclerFastScroller fastScroller = (RecyclerFastScroller)
                view.findViewById(R.id.fast_scroller);
        fastScroller.attachRecyclerView(recyclerView);
        RecyclerFastScrollerIndicator fastScrollerIndicator = (RecyclerFastScrollerIndicator)
                view.findViewById(R.id.fast_scroller_section_title_indicator);
        fastScroller.setSectionIndicator(fastScrollerIndicator);

        // Returning true lets the animator animate a change on the existing ViewHolder instead of
        // a cross-fade between two holders, which suits the payload updates sent with
        // changePayload.
        DefaultItemAnimator animator = new DefaultItemAnimator(){
            @Override
            public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder) {
                return true;
            }
        };
        recyclerView.setItemAnimator(animator);
        // Counters and buttons are set from SelectionManager at once, because a selection may
        // already exist when the view is created.
        updateSelectedCountLabel();
        updateNextButtons();
        updateCounter(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public NativeExpressAdView createAdView(View view) {
        NativeExpressAdView adView = new NativeExpressAdView(getContext());
        adView.setVisibility(View.GONE);
        AdSize adSize = new AdSize(AdSize.FULL_WIDTH, 80);
        adView.setAdSize(adSize);
        adView.setAdUnitId(getString(R.string.native_ad_unit_id));
        adView.setPadding(0, 2, 0, 0);
        LinearLayout base = (LinearLayout) view.findViewById(R.id.nativeAdViewSection);
        base.addView(adView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return adView;
    }

    /**
     * True only when Facebook is enabled and the current album is a FacebookAlbum; with no album
     * it is false, so the local adapter is used.
     */
    private boolean usesFacebook() {
        return AppConfig.isFacebookEnabled() && album instanceof FacebookAlbum;
    }

    /**
     * Finds and wires all views; the photo count, selection list and clear button come from the
     * hosting activity, so its layout must contain them and the fragment must be attached.
     */
    private void bindViews(View view) {
        recyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);
        zoomLayout = view.findViewById(R.id.layout_zoom);
        magnifyImage = (ImageView)view.findViewById(R.id.magnify);
        albumTitle = (TextView)view.findViewById(R.id.album_title);
        baseLayout = view.findViewById(R.id.base);
        selectedCounter = (TextView)view.findViewById(R.id.selected_photo_counter);
        selectedCounter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelectionPanel();
            }

        });
        folderSelection = view.findViewById(R.id.folder_selection);
        folderSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is saved before RefreshEvent is posted, so returning to this album
                // can scroll back to where the user was.
                saveScrollPosition();
                EventBusFacade.post(new RefreshEvent());
            }
        });
        nextButton = view.findViewById(R.id.next_btn);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBusFacade.post(new DismissEvent());
            }
        });
        selectionContainer = (ViewGroup)view.findViewById(R.id.layout_selection_view);
        selectionAdapter = new PhotoSelectionAdapter(Glide.with(this));
        photoCount = (TextView)getActivity().findViewById(R.id.photo_count);
        selectionList = (RecyclerView)getActivity().findViewById(R.id.selection_listview);
        selectionList.setHasFixedSize(true);
        selectionList.setAdapter(selectionAdapter);
        View clearBtn = getActivity().findViewById(R.id.clear_btn);
        // Clearing posts a MediaToggleEvent with no media, which the toggle handler treats as a
        // change to every visible item.
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectionManager.clearSelection();
                EventBusFacade.post(new MediaToggleEvent(null, false));
            }
        });

        emptyView = view.findViewById(R.id.photo_empty_view);
        emptyText = (TextView)view.findViewById(R.id.empty_textview);
        contentRoot = view.findViewById(R.id.photo_content_root);
        handler = new Handler();
    }

    /**
     * Starts loading an album: a null album only shows the empty view, and a call made while a
     * load is still running is ignored. The grid is hidden, the title shows name and count, and
     * the matching adapter loads the album; its first callback reattaches the adapter, fades the
     * grid in when there are records, restores the saved scroll position and clears loading.
     */
    public void showAlbum(Album newAlbum) {
        boolean noAlbum = newAlbum == null;
        setEmptyState(noAlbum);
        if (!noAlbum && !loading) {
            // cleared once the adapter reports its load
            loading = true;
            // Detaching the adapter for a different album is what makes the callbacks below attach
            // one again, since they only do so when the grid has no adapter.
            if (album != newAlbum) {
                recyclerView.setAdapter(null);
            }
            animateRecyclerVisibility(false);
            // The album must be stored before usesFacebook() below, because that check reads this
            // field.
            album = newAlbum;
            facebookError = false;
            if (albumTitle != null) {
                // Example: an album named "Camera" with 42 items gives the title "Camera (42)".
                String title = StringFormat.format("%s (%d)", album.getName(),
                        album.getMediaCount());
                albumTitle.setText(title);
            }
            if (facebookAdapter != null && usesFacebook()) {
                // When offline the network error view replaces the grid and loading is cleared at
                // once, so a later call can retry; the album and title are already updated.
                boolean disconnected = !DeviceUtils.isNetworkAvailable();
                setNetworkErrorState(disconnected);
                if (disconnected) {
                    loading = false;
                    return;
                }
                facebookAdapter.setAlbum(newAlbum, new GridAdapter.OnCountChangedListener() {
                    @Override
                    public void onItemsLoaded(int size, boolean hasRecord) {
                        if (recyclerView.getAdapter() == null) {
                            recyclerView.setAdapter(facebookAdapter);
                            facebookAdapter.notifyDataSetChanged();
                        }
                        if (hasRecord) {
                            showRecycler();
                        }
                        restoreScrollPosition();
                        loading = false;
                    }

                    @Override
                    public void onRangeChanged(int start, int end) {
                        // A range starting at position 0 means the top of the grid has data, so
                        // the grid fades in even if the first callback did not.
                        if (start == 0) {
                            showRecycler();
                        }
                        loading = false;
                    }
                });
            } else {
                localAdapter.setAlbum(newAlbum, new PhotoGridAdapter.AlbumListener() {
                    @Override
                    public void onFirstItemChanged(int size, boolean hasRecord) {
                        if (recyclerView.getAdapter() == null) {
                            recyclerView.setAdapter(localAdapter);
                            localAdapter.notifyDataSetChanged();
                        }
                        if (hasRecord) {
                            showRecycler();
                        }
                        restoreScrollPosition();
                        loading = false;
                    }

                    @Override
                    public void onRangeChanged(int start, int end) {
                        if (start == 0) {
                            showRecycler();
                        }
                        loading = false;
                    }
                });
                // Local albums do not need the network, so any earlier network error view is
                // cleared.
                setNetworkErrorState(false);

                // A media scan for the album is requested after the adapter has started loading
                // it.
                MediaScanner.scan(getContext(), album);
            }
        }
    }

    /**
     * Records, under the album's bucket id, the first visible adapter position and how far that
     * row sits from the top padding; it does nothing without an album, grid or layout manager.
     */
    public void saveScrollPosition() {
        if (album == null || recyclerView == null) {
            return;
        }
        GridLayoutManager glm = (GridLayoutManager)recyclerView.getLayoutManager();
        if (glm == null) {
            return;
        }
        View v = recyclerView.getChildAt(0);
        // Example: with top padding 2 and the first child's top at -100 after scrolling, the saved
        // offset is -102; an empty grid saves offset 0.
        int offset = (v == null) ? 0 : (v.getTop() - recyclerView.getPaddingTop());
        ScrollPositionStore.getInstance().save(album.getBucketId(),
                glm.findFirstVisibleItemPosition(), offset);
    }

    /**
     * Scrolls back to the position saved for the current bucket id; an album never saved has no
     * entry and the grid stays where it is.
     */
    public void restoreScrollPosition() {
        if (album == null || recyclerView == null) {
            return;
        }
        ScrollPositionStore.ScrollPosition pos = ScrollPositionStore.getInstance().
                get(album.getBucketId());
        if (pos == null) {
            return;
        }
        GridLayoutManager glm = (GridLayoutManager)recyclerView.getLayoutManager();
        if (glm == null) {
            return;
        }
        glm.scrollToPositionWithOffset(pos.getPosition(), pos.getOffset());
    }

    /**
     * Fades the grid in only once per load, since fadeInDone stays true until
     * animateRecyclerVisibility(false) resets it.
     */
    private void showRecycler() {
        if (!fadeInDone) {
            animateRecyclerVisibility(true);
        }
    }

    /**
     * Showing needs a grid that is not already visible, no running fade and an attached context;
     * the grid becomes VISIBLE only when the fade ends. Hiding sets GONE at once with no animation
     * and resets fadeInDone, so the next load fades in again.
     */
    private void animateRecyclerVisibility(boolean show) {
        if (show) {
            if (recyclerView.getVisibility() != View.VISIBLE &&
                    !animatingRecycler &&
                    getContext() != null) {
                Animation fadeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
                fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        animatingRecycler = true;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        recyclerView.setVisibility(View.VISIBLE);
                        fadeInDone = true;
                        animatingRecycler = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                // INVISIBLE keeps the grid laid out while the fade runs on it; the animation end
                // listener makes it VISIBLE.
                recyclerView.setVisibility(View.INVISIBLE);
                recyclerView.startAnimation(fadeAnimation);
            }
        } else {
            if (recyclerView.getVisibility() != View.GONE &&
                    !animatingRecycler &&
                    getContext() != null) {
                recyclerView.setVisibility(View.GONE);
                fadeInDone = false;
                animatingRecycler = false;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means bus events are only handled while
        // the fragment is resumed.
        EventBusFacade.register(this);
        updateSelectedCountLabel();
        updateNextButtons();
        updateCounter(false);
        // An edit action finished while this fragment was paused is applied on return.
        consumeEditAction();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusFacade.unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both adapters are released before the grid drops its adapter; facebookAdapter is null
        // when Facebook support is off.
        if (localAdapter != null) {
            localAdapter.release();
        }
        if (facebookAdapter != null) {
            facebookAdapter.release();
        }
        recyclerView.setAdapter(null);
    }

    /**
     * Shows the no-photo message in place of the grid, and disables the folder button while
     * nothing is shown.
     */
    private void setEmptyState(boolean show) {
        if (emptyView != null) {
            emptyText.setText(R.string.no_photo);
            emptyView.setVisibility(show ? View.VISIBLE : View.GONE);
            folderSelection.setEnabled(!show);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Uses the same empty view as setEmptyState but with the network error text, and leaves the
     * folder button as it is.
     */
    private void setNetworkErrorState(boolean show) {
        if (emptyView != null) {
            emptyText.setText(R.string.lost_network_error);
            emptyView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Opens the zoom overlay for the event's media: the grid layout is hidden, the overlay takes
     * focus, and the image is loaded with a 30 percent size thumbnail first, no fade, no disk
     * cache and immediate priority. The image view is made visible by ThumbnailLoadListener once
     * the image is ready.
     */
    public void onEvent(MediaSavedEvent event){
        // Views are not bound.
        if (zoomLayout == null || magnifyImage == null)
            return;

        // A Facebook album that has failed or is offline cannot be zoomed; a notice is shown and
        // the overlay stays closed.
        if (usesFacebook() && (facebookError || !DeviceUtils.isNetworkAvailable())) {
            showToast(R.string.fb_pick_photo_error);
            return;
        }
        if (thumbnailListener == null) {
            thumbnailListener = new ThumbnailLoadListener();
        }
        if (magnifier == null) {
            magnifier = new ZoomHelper(getContext(), screenWidth, screenHeight);
        }
        magnifying = true;
        baseLayout.setVisibility(View.INVISIBLE);
        zoomLayout.setVisibility(View.VISIBLE);
        zoomLayout.requestFocus();
        // Asks the grid's parents not to intercept touch events while the overlay is open; the
        // MediaDeletedEvent handler gives this back.
        recyclerView.requestDisallowInterceptTouchEvent(true);
        Glide.with(this)
                .load(event.media.getImageUrl())
                .listener(thumbnailListener)
                .thumbnail(0.3f)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .priority(Priority.IMMEDIATE)
                .into(magnifyImage);
    }

    /**
     * One shared payload object passed with item change notices, so adapters receive a non-null
     * payload and RecyclerView can run a partial rebind on the existing holder.
     */
    private final Object changePayload = new Object();

    /**
     * Closes the zoom overlay opened by the MediaSavedEvent handler: the grid layout returns, the
     * pending Glide load is cleared and the image dropped, and touch interception is allowed
     * again.
     */
    public void onEvent(MediaDeletedEvent event){
        baseLayout.setVisibility(View.VISIBLE);
        magnifyImage.setVisibility(View.INVISIBLE);
        zoomLayout.setVisibility(View.INVISIBLE);
        Glide.clear(magnifyImage);
        magnifyImage.setImageDrawable(null);
        recyclerView.requestDisallowInterceptTouchEvent(false);
        magnifying = false;
    }

    /**
     * Tells the user, through a confirm dialog with the source_reach_maximum text, that a limit
     * has been reached.
     */
    public void onEvent(ScrollEvent event){
        DialogHelper.showConfirmDialog(getActivity(), "",
                getString(R.string.source_reach_maximum), null);
    }

    /**
     * Updates counters for any toggle, then picks the narrowest grid refresh: one item when the
     * media has a position in the current bucket, all visible items when no media or position is
     * known, and nothing for media from another bucket. Failed toggles in a failed or offline
     * Facebook album show an error notice.
     */
    public void onEvent(MediaToggleEvent event) {
        refreshSelection(event.added);
        if (event.isSuccessful()) {
            Media media = event.media;
            // isSameBucket reads the current album, so it is only reached when media has a
            // position.
            if (media != null && media.hasVPos() && isSameBucket(media)) {
                if (usesFacebook()) {
                    facebookAdapter.notifyItemChanged(media.getVPos(), changePayload);
                }
                else {
                    localAdapter.notifyItemChanged(media.getVPos(), changePayload);
                }
            }
            else if (media == null || !media.hasVPos()) {
                // No single item position to update: refresh all visible items.
                refreshVisibleItems();
            }
        }
        else {
            if (usesFacebook() && (facebookError || !DeviceUtils.isNetworkAvailable())) {
                showToast(R.string.fb_pick_photo_error);
            }
        }
    }

    /**
     * A selected item opens the video menu, while an unselected one goes straight to the preview;
     * an event without media is ignored.
     */
    public void onEvent(MediaAddEvent event) {
        Media media = event.media;
        if (media != null) {
            if (event.media.isSelected())
                showVideoMenu(media);
            else
                previewVideo(media);
        }
    }

    /**
     * Handles the bottom sheet built by showVideoMenu for one media item: edit starts the preview,
     * and deselect toggles the item out of the selection and redraws its cell.
     */
    private class MediaMenuListener implements BottomSheetListener {

        private Media media;

        public MediaMenuListener(Media media) {
            this.media = media;
        }

        @Override
        public void onSheetShown(BottomSheet bottomSheet) {}

        @Override
        public void onSheetItemSelected(BottomSheet bottomSheet, MenuItem item) {
            if (item.getItemId() == R.id.video_edit) {
                previewVideo(media);
            }
            else if (item.getItemId() == R.id.video_deselect) {
                SelectionManager.toggleSelection(media);
                refreshSelection(false);
                // Only the local adapter is told about the change, using the item's stored
                // position.
                localAdapter.notifyItemChanged(media.getVPos());
            }
        }

        @Override
        public void onSheetDismissed(BottomSheet bottomSheet, int state) {}
    }

    private void showVideoMenu(Media media) {
        new BottomSheet.Builder(getActivity(), R.style.LightBottomSheetStyle)
                .setSheet(R.menu.mediapicker_menu_video_edit)
                .setTypeface(FontUtils.getRegularTypeface(getActivity()))
                .setCancelable(true)
                .setListener(new MediaMenuListener(media))
                .show();
    }

    /**
     * Shows a non-cancelable progress dialog while PlayerUtils checks whether the video can be
     * played, then either opens the edit screen or shows an unsupported format toast.
     */
    private void previewVideo(Media media) {
        ProgressDialog2 progressDialog = new ProgressDialog2.ProgressDialogBuilder(getActivity()).
                withMessage(getString(R.string.preivew_loading)).
                withCancelable(false).
                withPercent(false).
                withBackground(true).build();
        progressDialog.show();
        PlayerUtils.checkSupported(media, new PlayerUtils.ThumbnailCallback() {
            @Override
            public void onResult(boolean supported) {
                progressDialog.dismiss();
                if (supported) {
                    // The action is pushed before the edit activity starts, so consumeEditAction
                    // finds it on the stack when this fragment resumes.
                    pushVideoEditAction(media);
                    Intent intent = new Intent(getActivity(), MediaPickerVideoEditActivity.class);
                    startActivity(intent);
                }
                else {
                    DialogUtils.showToast(getActivity(),
                            getString(R.string.video_unsupported_format),
                            false);
                }
            }
        });
    }

    /**
     * Builds a stack action tied to this activity, carrying the media under the key "media" and
     * naming the edit activity as target, and pushes it on the shared action stack.
     */
    private void pushVideoEditAction(Media media) {
        StackAction action = new StackAction();
        action.setActivity(getActivity());
        action.setPreProcessing(media);
        Bundle parameters = new Bundle();
        parameters.putParcelable("media", media);
        action.parameters = parameters;
        action.setTargetClass(MediaPickerVideoEditActivity.class);
        ActionStack stack = PGAppAccessor.getMediaService();
        stack.push(action);
    }

    /**
     * Applies the result of the top stack action when it belongs to this activity: a media item
     * returned under "media" refreshes the counters and its grid cell. The action is then
     * completed and popped; actions for another activity are left for their owner.
     */
    private void consumeEditAction() {
        ActionStack stack = PGAppAccessor.getMediaService();
        if (stack == null)
            return;
        StackAction action = stack.peek();
        if (action == null) {
            return;
        }
        if (!action.matchesActivity(getActivity()))
            return;

        Bundle bundle = action.result;
        if (bundle != null) {
            Media changed = (Media) bundle.getParcelable("media");
            if (localAdapter != null && changed != null) {
                // Passing true also makes updateCounter scroll the selection list to its last
                // item.
                refreshSelection(true);
                localAdapter.notifyItemChanged(changed.getVPos());
            }
        }

        action.complete();
        stack.pop();
    }

    /**
     * Refreshes the selection label, buttons and counter; an empty selection also hides the
     * selection panel and disables both buttons.
     */
    private void refreshSelection(boolean add) {
        updateSelectedCountLabel();
        updateNextButtons();
        if (SelectionManager.isCurrentListEmpty()) {
            animateSelectionPanel(false);
            nextButton.setEnabled(false);
            selectedCounter.setEnabled(false);
        }
        updateCounter(add);
    }

    /**
     * Redraws the visible rows with the shared payload. Example: first visible 12 and last visible
     * 29 give a count of 18 items starting at 12.
     */
    private void refreshVisibleItems() {
        GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
        int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
        if (usesFacebook()) {
            facebookAdapter.notifyItemRangeChanged(firstVisiblePosition,
                    (lastVisiblePosition - firstVisiblePosition) + 1,
                    changePayload);
        }
        else {
            localAdapter.notifyItemRangeChanged(firstVisiblePosition,
                    (lastVisiblePosition - firstVisiblePosition) + 1,
                    changePayload);
        }
    }

    /**
     * Compares the media's album id with the current album's bucket id, ignoring case; a media
     * without an album id never matches.
     */
    private boolean isSameBucket(Media media) {
        String bucketId = media.getAlbumId();
        return bucketId != null && bucketId.equalsIgnoreCase(album.getBucketId());
    }

    /**
     * True from opening the zoom overlay until it is closed or the image load fails.
     */
    private boolean magnifying = false;

    private class ThumbnailLoadListener implements RequestListener<String, GlideDrawable> {

        /**
         * Returning false lets Glide handle the failure as usual, such as showing an error
         * drawable, while the flag is cleared.
         */
        @Override
        public boolean onException(Exception e, String s, Target<GlideDrawable> target,
                                       boolean isFirstResource) {
            magnifying = false;
            return false;
        }

        @Override
        public boolean onResourceReady(GlideDrawable glideDrawable,
                                     String model,
                                     Target<GlideDrawable> target,
                                     boolean isFromMemoryCache,
                                     boolean isFirstResource) {
            // The zoom image stays hidden until a resource, thumbnail or full image, is ready.
            magnifyImage.setVisibility(View.VISIBLE);
            return false;
        }
    }

    /**
     * Opens the panel when it is not VISIBLE and closes it otherwise; animateSelectionPanel
     * ignores the request while a fade runs.
     */
    private void toggleSelectionPanel() {
        boolean show = selectionContainer.getVisibility() != View.VISIBLE;
        animateSelectionPanel(show);
    }

    private boolean animatingSelection = false;

    /**
     * Fades the selection panel in or out, ignoring requests when it is already in the target
     * state, a fade is running or the fragment is detached. Both directions set the final
     * visibility only when the animation ends.
     */
    private void animateSelectionPanel(boolean show) {
        if (show) {
            if (selectionContainer.getVisibility() != View.VISIBLE &&
                    !animatingSelection &&
                    getContext() != null) {
                Animation fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
                fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        animatingSelection = true;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        selectionContainer.setVisibility(View.VISIBLE);
                        animatingSelection = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                // The panel is set INVISIBLE so the fade can run on it; it becomes VISIBLE when
                // the animation ends.
                selectionContainer.setVisibility(View.INVISIBLE);
                selectionContainer.startAnimation(fadeInAnimation);
            }
        }
        else {
            if (selectionContainer.getVisibility() != View.GONE &&
                    !animatingSelection &&
                    getContext() != null) {
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        animatingSelection = true;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        selectionContainer.setVisibility(View.GONE);
                        animatingSelection = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                selectionContainer.startAnimation(fadeOutAnimation);
            }
        }
    }

    /**
     * Redraws the selection list and writes "count/max" into the photo count label, for example 3
     * items with a maximum of 10 gives "3/10". With add set, the scroll to the newest item is
     * posted so it runs after the list has taken in the new item count.
     */
    private void updateCounter(boolean add) {
        selectionAdapter.notifyDataSetChanged();
        if (add && handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int pos = selectionAdapter.getItemCount() - 1;
                    // An empty list has no last position, so nothing is scrolled.
                    if (pos >= 0) {
                        selectionList.smoothScrollToPosition(selectionAdapter.getItemCount() - 1);
                    }
                }
            });
        }
        String count = StringFormat.format("%d/%d",
                selectionAdapter.getItemCount(), SelectionManager.getMaxCount());
        photoCount.setText(count);
        selectionList.invalidate();
    }

    /**
     * Counts of 0 and 1 use the singular format and anything above 1 the plural one; the label is
     * skipped before views are bound.
     */
    private void updateSelectedCountLabel() {
        if (this.selectedCounter != null) {
            int size = SelectionManager.getCount();
            String selections = StringFormat.format(
                    size > 1 ? R.string.moment_format_plural : R.string.moment_format, size);
            this.selectedCounter.setText(selections);
        }
    }

    /**
     * Both the next button and the counter label are enabled only when at least one item is
     * selected.
     */
    private void updateNextButtons() {
        boolean enabled = SelectionManager.getCount() < 1 ? false : true;
        this.nextButton.setEnabled(enabled);
        this.selectedCounter.setEnabled(enabled);
    }

    private void showToast(int resourceId) {
        // Notices are shown inside contentRoot through PermissionNotice.
        PermissionNotice.show(getActivity(), contentRoot, resourceId, false);
    }

    /**
     * Gives each item half the given spacing on every side and the same padding to the grid, so
     * gaps between items and at the edges match. Example: spacing 4 becomes 2, neighbours sit 2+2
     * = 4 px apart and the outer edge gets 2 px of padding plus 2 px of offset.
     */
    static class SpaceItemDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        public SpaceItemDecoration(int spacing) {
            this.spacing = spacing / 2;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The padding is only set when it differs, so the grid is not re-padded on every item
            // offset call; clipToPadding false lets items scroll into the padding area.
            if (parent.getPaddingLeft() != spacing) {
                parent.setPadding(spacing, spacing, spacing, spacing);
                parent.setClipToPadding(false);
            }
            outRect.top = spacing;
            outRect.bottom = spacing;
            outRect.left = spacing;
            outRect.right = spacing;
        }
    }

    /**
     * Turns raw scroll deltas into higher-level callbacks: hide and show after the list has moved
     * more than 20 px one way, drag start and idle from scroll state changes, and fling start and
     * end from a velocity estimate in trackFling.
     */
    public abstract class FlingScrollListener extends RecyclerView.OnScrollListener {
        /**
         * Running sum of dy in the current direction, reset each time hide or show fires.
         */
        private int scrollAccumulator = 0;
        private boolean scrollingUp = true;
        private long lastFlingTime = -1;
        private int lastFlingDy = 0;
        private boolean flinging = false;
        private int lastScrollState = RecyclerView.SCROLL_STATE_IDLE;
        private boolean moving = true;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // The threshold is checked before the current dy is added, so the callback fires on
            // the call after the sum passes it. Example: dy 15 then 10 gives 25, and the third
            // call fires onScrollHide.
            if (scrollAccumulator > 20 && scrollingUp) {
                onScrollHide();
                scrollingUp = false;
                scrollAccumulator = 0;
            } else if (scrollAccumulator < -20 && !scrollingUp) {
                onScrollShow();
                scrollingUp = true;
                scrollAccumulator = 0;
            }

            // Only deltas in the tracked direction are added, so small moves the other way do not
            // cancel the sum.
            if ((scrollingUp && dy > 0) || (!scrollingUp && dy < 0)) {
                scrollAccumulator += dy;
            }
            trackFling(dy);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Coming to rest fires onScrollHide and switches to tracking upward moves, without
            // clearing the accumulated sum.
            if (lastScrollState != RecyclerView.SCROLL_STATE_IDLE &&
                    newState == RecyclerView.SCROLL_STATE_IDLE) {
                onScrollHide();
                scrollingUp = false;
            }

            // "DRAGGING" state comes from user scrolling. "SETTLING"
            // comes from scroll inertia.
            switch (newState) {
                case RecyclerView.SCROLL_STATE_IDLE:
                    onScrollIdle();
                    break;
                case RecyclerView.SCROLL_STATE_DRAGGING:
                    onDragStart();
                    break;
                case RecyclerView.SCROLL_STATE_SETTLING:
                    onScrollIdle();
                    break;
            }
            // moving gates trackFling, so fling tracking only happens while dragging or settling.
            moving = newState != RecyclerView.SCROLL_STATE_IDLE;
            lastScrollState = newState;
        }

        /**
         * @param dy the y delta of this scroll event.
         */
        private void trackFling(int dy) {
            // Only deltas over 50 px while moving count; a smaller delta or a stopped list clears
            // the baseline and the fling flag without calling onFlingEnd.
            if (moving && Math.abs(dy) > 50) {
                // The -1 sentinel is safe because any dy stored here has an absolute value over
                // 50; the first qualifying delta only records the baseline.
                if (lastFlingDy != -1 && lastFlingTime != -1) {
                    // Calculate scroll velocity in pixels/sec.
                    long now = SystemClock.elapsedRealtime();

                    if (now - lastFlingTime > 0) {
                        // Velocity is the change between the last and current delta scaled to one
                        // second. Example: last 120, now 60, 100 ms apart gives 60 * 1000 / 100 =
                        // 600, which reaches 500 and starts a fling.
                        long velocity = (Math.abs(lastFlingDy - dy)) * 1000 / (now - lastFlingTime);
                        boolean preFling = flinging;
                        flinging = velocity >= 500;

                        if (!preFling && flinging) {
                            onFlingStart();
                        } else if (preFling && !flinging) {
                            onFlingEnd();
                        }
                    } else {
                        // no elapsed time
                        return;
                    }
                    lastFlingDy = dy;
                    lastFlingTime = now;
                } else {
                    lastFlingDy = dy;
                    lastFlingTime = android.os.SystemClock.elapsedRealtime();
                }
            } else {
                lastFlingDy = -1;
                lastFlingTime = -1;
                flinging = false;
                return;
            }
        }

        /**
         * Called when the list is scrolled down more than a threshold (AKA
         * we're scrolling down), and when scrolling comes to rest.
         */
        public abstract void onScrollHide();

        /**
         * Called when the list is scrolled up more than a threshold (AKA
         * we're scrolling up).
         */
        public abstract void onScrollShow();

        /**
         * Called when the scroll state changes to anything but dragging (idle or settling).
         */
        public abstract void onScrollIdle();

        /**
         * Called when we believe that flinging started.
         */
        public abstract void onFlingStart();

        /**
         * Called when we believe that flinging ended.
         */
        public abstract void onFlingEnd();

        /**
         * Called when a "drag" starts. A drag is initiated by user action only.
         */
        public abstract void onDragStart();
    }

    /**
     * Links scroll callbacks to the fragment: the album title hides on downward scrolls and
     * returns on upward ones, Glide is paused during a fling and resumed on every other callback,
     * and each of those callbacks closes the selection panel.
     */
    public class ScrollIndicatorListener extends FlingScrollListener {

        /**
         * The activity must exist and be neither finishing nor destroyed before Glide requests are
         * paused or resumed.
         */
        private boolean isActivityAlive() {
            Activity activity = getActivity();
            return activity != null && !activity.isFinishing() && !activity.isDestroyed();
        }

        @Override
        public void onScrollHide() {
            if (albumTitle != null) {
                albumTitle.setVisibility(View.GONE);
            }
        }

        @Override
        public void onScrollShow() {
            if (albumTitle != null) {
                albumTitle.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onFlingStart() {
            RequestManager glide = Glide.with(LocalPhotoFragment.this);
            // Pausing is skipped when Glide is already paused, so a fling start does nothing new.
            if (isActivityAlive() && !glide.isPaused()) {
                glide.pauseRequests();
            }
            LocalPhotoFragment.this.animateSelectionPanel(false);
        }

        @Override
        public void onFlingEnd() {
            updateGlideState();
            LocalPhotoFragment.this.animateSelectionPanel(false);
        }

        @Override
        public void onScrollIdle() {
            updateGlideState();
            LocalPhotoFragment.this.animateSelectionPanel(false);
        }

        @Override
        public void onDragStart() {
            updateGlideState();
            LocalPhotoFragment.this.animateSelectionPanel(false);
        }

        /**
         * Resumes image loading paused by onFlingStart; it does nothing when requests are not
         * paused.
         */
        private void updateGlideState() {
            RequestManager glide = Glide.with(LocalPhotoFragment.this);
            if (isActivityAlive() && glide.isPaused()) {
                glide.resumeRequests();
            }
        }
    }
}
