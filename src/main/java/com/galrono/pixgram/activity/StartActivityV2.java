/*
 * Drives the home screen: on creation it binds the views, wires the buttons, loads a bundled
 * background image and a horizontal list of saved clips, and asks the app service for ad consent.
 * The start button either offers to resume the last project or creates a default one, then opens
 * the media picker with the shared selection filled from that project or cleared. Registrations
 * are paired across the lifecycle: the service listener from onStart to onStop, and the event bus
 * from onResume to onPause. The store badge is driven by a default-preferences flag that is set
 * when the store button is tapped.
 */
package com.galrono.pixgram.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.galrono.analytics.Analytics;
import com.galrono.common.util.AppUtils;
import com.galrono.common.widget.ProgressDialog2;
import com.galrono.mediapicker.activity.MediaPickerActivityV3;
import com.galrono.mediapicker.model.SelectionManager;
import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.adapter.ClipListAdapter;
import com.galrono.pixgram.event.AdFreeEvent;
import com.galrono.pixgram.event.BrowseEvent;
import com.galrono.pixgram.font.DialogUtils;
import com.galrono.pixgram.font.EventBusUtils;
import com.galrono.pixgram.service.ads.AdManager;
import com.galrono.pixgram.service.clip.Clip;
import com.galrono.pixgram.service.featuredapp.FeaturedApp;
import com.galrono.pixgram.service.task.ResultCallback;
import com.galrono.pixgram.watermark.Project;
import com.galrono.pixgram.watermark.ProjectManager;
import com.vlog.makers.R;

import java.util.List;

public class StartActivityV2 extends BaseAdActivity implements AdManager.AdStatusListener {
    /**
     * Key of the default-preferences boolean that hides the store badge once true.
     * hasNotEnteredStore reads it and setEnteredStore writes it.
     */
    private final String enteredStoreKey = "PREF_ENTERED_STORE_ACTIVITY";

    private View startButton = null;
    private View settingButton = null;
    private View storeButton = null;
    private View starButton = null;
    private View starSection = null;

    private ImageView backgroundImage = null;
    private ImageView starBadge = null;
    private ImageView storeBadge = null;

    private RecyclerView recyclerView;
    private ClipListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        loadAd();
        // Views must be bound before listeners are attached and before the clip query can deliver
        // its result, since both use these fields.
        bindViews();
        setupClickListeners();
        loadBackgroundImage();
        loadRecentItems();
        loadAds();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with removeListener in onStop, so the service calls onAdsStatusChanged only while
        // this screen is started.
        PGApp.getService().addListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputed on every resume, so changes made while another screen was in front show up on
        // return.
        updateBadges();
        updateAdVisibility();

        // Registered only while resumed, so BrowseEvent and AdFreeEvent posted while paused do not
        // start activities from here.
        EventBusUtils.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBusUtils.unregister(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        PGApp.getService().removeListener(this);
    }

    @Override
    protected boolean shouldShowInterstitial() {
        return false;
    }

    private void loadAd() {
        PGApp.clearSession(false);
    }

    private void bindViews() {
        startButton = findViewById(R.id.home_start_button);
        settingButton = findViewById(R.id.setting);
        starButton = findViewById(R.id.star);
        starSection = findViewById(R.id.star_section);
        storeButton = findViewById(R.id.store);
        backgroundImage = (ImageView) findViewById(R.id.imageview);
        starBadge = (ImageView) findViewById(R.id.star_badge);
        storeBadge = (ImageView) findViewById(R.id.store_badge);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        // Clips scroll horizontally. The decoration turns the 16 passed in into 8 pixels on every
        // side of each item.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.addItemDecoration(new SpacingItemDecoration(16));
    }

    private void setupClickListeners() {
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("Start_App");

                // If a last project exists the user picks between reopening it and starting fresh;
                // otherwise a fresh project starts directly.
                showProjectPrompt();
            }
        });

        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityWithAnim(createIntent(PreferenceActivity.class), 3);
            }
        });

        starButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityWithAnim(createIntent(MoreAppActivityV2.class), 3);
            }
        });

        storeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivityWithAnim(createIntent(StoreActivityV3.class), 3);
                // Besides storing the flag, this hides the store badge at once, because
                // setEnteredStore calls updateBadges.
                setEnteredStore(true);
            }
        });
    }

    private void showProjectPrompt() {
        ProjectManager manager = ProjectManager.getInstance();

        if (manager.hasLastProject()) {
            AlertDialog dialog = new AlertDialog.Builder(this).setMessage(R.string.project_prompt)
                    .setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadProjectAndOpenPicker();
                        }
                    }).setNegativeButton(R.string.confirm_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openMediaPicker();
                        }
                    }).show();
            DialogUtils.showStyledDialog(this, dialog);
        } else {
            openMediaPicker();
        }
    }

    private void openMediaPicker() {
        // Replaces any current project with a default one and empties the shared selection, so the
        // picker opens with nothing chosen.
        ProjectManager.getInstance().createDefaultProject();
        SelectionManager.clearSelection();
        startActivityWithAnim(createIntent(MediaPickerActivityV3.class), 3);
    }

    private void loadProjectAndOpenPicker() {
        // Not cancelable, so the start screen cannot be used while the last project loads.
        final ProgressDialog2 progressDialog = new ProgressDialog2.ProgressDialogBuilder(this)
                .withMessage(getString(R.string.loading_project_prompt))
                .withCancelable(false)
                .withPercent(false)
                .withBackground(true)
                .build();
        progressDialog.show();

        ProjectManager.getInstance().loadLastProject(new ProjectManager.ProjectLoadListener() {
            @Override
            public void onLoaded(Project project, Exception e) {
                // The load result can arrive after the activity is destroyed; in that case
                // dismissing is skipped.
                if (null != progressDialog && !isDestroyed()) {
                    progressDialog.dismiss();
                }

                if (null == e) {
                    // Seeds the picker's shared selection with the project's media instead of
                    // clearing it, so the saved choices reappear.
                    SelectionManager.setMediaList(project.getMediaList());
                    startActivityWithAnim(createIntent(MediaPickerActivityV3.class), 3);
                } else {
                    // A project that failed to load is cleared and the error logged before the
                    // user sees a message with a single OK button.
                    ProjectManager.getInstance().clearLastProject();
                    AppUtils.Logger.errorThrowable("start page", "error", e);
                    e.printStackTrace();

                    // A destroyed screen has no window left to show the message in.
                    if (isDestroyed()) {
                        return;
                    }
                    AlertDialog dialog = new AlertDialog.Builder(StartActivityV2.this).setMessage(R.string.loading_project_failed)
                            .setPositiveButton(R.string.ok, null).show();
                    DialogUtils.showStyledDialog(StartActivityV2.this, dialog);
                }
            }
        });
    }

    private void loadBackgroundImage() {
        Glide.with(getActivity())
                .load(Uri.parse("file:///android_asset/images/b2.jpg"))
                .into(backgroundImage);
    }

    private void loadRecentItems() {
        // Asks for clips sorted by createdAt, newest first; only onResult acts on the answer.
        Clip.queryClips(null, null, null, "createdAt DESC", new ResultCallback<List<Clip>>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(Long... values) {

            }

            @Override
            public void onResult(List<Clip> retValue, String errorMessage) {
                // A null or empty result leaves the list without an adapter, so nothing is shown
                // and the error message is ignored. Each successful query builds a fresh adapter.
                if (null != retValue && retValue.size() > 0) {
                    if (null != recyclerView) {
                        adapter = new ClipListAdapter();
                        adapter.setClips(retValue);
                        recyclerView.setAdapter(adapter);
                    }
                }
            }
        });
    }

    @Override
    public void onAdsStatusChanged(boolean adEnabled) {
        updateAdVisibility();
    }

    private void updateAdVisibility() {
        boolean showAd = PGApp.getService().isAdsEnabled();

        // The star section is shown only while ads are enabled and is removed from layout
        // otherwise. The service listener and onResume both call this.
        starSection.setVisibility(showAd ? View.VISIBLE : View.GONE);
    }

    private void loadAds() {
        PGApp.getService().requestConsent(this, true);
    }

    /**
     * Opens the browse screen for the tapped clip, passing its id under the "id" extra. Events
     * without a clip are ignored.
     */
    public void onEvent(BrowseEvent event) {
        if (null != event.clip) {
            Intent intent = new Intent(getActivity(), BrowseActivityV2.class);
            intent.putExtra("id", event.clip.getId());
            startActivityWithAnim(intent, 3);
        }
    }

    /**
     * An ad-free request always leads to the store screen.
     */
    public void onEvent(AdFreeEvent event) {
        startActivityWithAnim(createIntent(StoreActivityV3.class), 3);
    }

    private void updateBadges() {
        // Hidden badges use INVISIBLE rather than GONE, so they keep their space and the buttons
        // around them do not shift.
        starBadge.setVisibility(shouldShowStarBadge() ? View.VISIBLE : View.INVISIBLE);
        storeBadge.setVisibility(hasNotEnteredStore() ? View.VISIBLE : View.INVISIBLE);
    }

    private boolean shouldShowStarBadge() {
        return FeaturedApp.hasNewApp(this);
    }

    private boolean hasNotEnteredStore() {
        return !PreferenceManager.getDefaultSharedPreferences(this).getBoolean(enteredStoreKey, false);
    }

    private void setEnteredStore(boolean isClicked) {
        // apply() writes to disk in the background, but the in-memory preferences already hold the
        // new value, so the updateBadges call below reads it.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(enteredStoreKey, isClicked);
        editor.apply();

        updateBadges();
    }

    private Intent createIntent(Class<?> cls) {
        return new Intent(getActivity(), cls);
    }

    private Activity getActivity() {
        return this;
    }

    /**
     * Each item gets half the requested spacing on all four sides, so neighbours end up the full
     * amount apart. With 16, items sit 8 + 8 = 16 pixels apart, and an edge item gets 8 of its own
     * plus 8 of list padding.
     */
    static class SpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        public SpacingItemDecoration(int space) {
            this.spacing = space / 2;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int pading = spacing;

            // Give the list itself the same padding once so edge items get a full gap
            if (parent.getPaddingLeft() != spacing) {
                // Only the left padding is compared, so once it is set, later calls skip this.
                // Clipping is turned off so items can scroll through the padded area.
                parent.setPadding(pading, pading, pading, pading);
                parent.setClipToPadding(false);
            }

            outRect.top = spacing;
            outRect.bottom = spacing;
            outRect.left = spacing;
            outRect.right = spacing;
        }
    }

    @Override
    protected String getScreenName() {
        return "Start";
    }
}
