/*
 * Runs the video production screen and shows a rendering task's progress on a scale of 0 to 10000.
 * On creation it takes a ProductionTask from the TaskManager, or creates one, attaches a listener
 * and starts the task if needed. The listener's callbacks become handler messages, and the handler
 * switches the UI to ready, failed or exit; a confirmed back press cancels the task through the
 * same handler. If ads are enabled, Facebook native ads load first, AdMob native express ads are
 * the fallback, and a once-only timeout runnable shows whichever set is available in a pager. A
 * successful render logs an analytics event whose parameters put the render settings into coarse
 * buckets.
 */
package com.galrono.pixgram.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.galrono.analytics.Analytics;
import com.galrono.common.util.AppUtils;
import com.galrono.glmovie.encoder.EncodingSettings;
import com.galrono.glmovie.player.PlayerUtils;
import com.galrono.glmovie.player.TextOverlay;
import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.config.AppConfig;
import com.galrono.pixgram.font.DialogUtils;
import com.galrono.pixgram.service.ads.AdErrorListener;
import com.galrono.pixgram.service.ads.AdManager;
import com.galrono.pixgram.service.ads.NativeAdLoader;
import com.galrono.pixgram.service.ads.NativeAdPagerAdapter;
import com.galrono.pixgram.service.ads.NativeAdsManager2;
import com.galrono.pixgram.service.ads.NativeAdsPagerAdapter;
import com.galrono.pixgram.service.production.ProductionTask;
import com.galrono.pixgram.service.production.TaskManager;
import com.galrono.pixgram.watermark.Project;
import com.galrono.pixgram.watermark.ProjectManager;
import com.vlog.makers.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ProductionActivityV2 extends BaseAdActivity implements AdManager.AdStatusListener {

    static final String TAG = ProductionActivityV2.class.getSimpleName();

    private TextView progressText;

    private ProductionTask task;
    private TaskManager taskManager;

    private ProgressBar progressBar;

    /**
     * These are the message codes that handler dispatches on. The task listener and the cancel
     * dialog only post these codes, so every resulting UI change happens inside handleMessage.
     */
    private final int msgFailed = 5, msgReady = 6;
    private final int msgCancelTask = 7, msgExit = 8;
    /**
     * A Handler built without a Looper binds to the looper of the thread creating the activity,
     * which is the main thread here. So handleMessage runs on the UI thread no matter which thread
     * posts the message.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            ProductionActivityV2 activity = ProductionActivityV2.this; // Use this activity to alter UI.
            switch (msg.what) {
                // The error text arrives in msg.obj, put there by obtainMessage in onComplete. It
                // is shown in an alert below the generic failure line.
                case msgFailed:
                    String err = (String) msg.obj;
                    activity.showMessage(activity.getString(R.string.production_activity_failed_to_produce));

                    String displayErrorInfo = String.format("%s :\n %s", activity.getString(R.string.production_activity_failed_to_produce), err);

                    AppUtils.showAlert(activity, null, displayErrorInfo);
                    break;

                // The bar is forced to its max of 10000 so it reads 100% even if the last progress
                // callback was lower. The progress panel then cross-fades into the action panel
                // with the home and gallery buttons.
                case msgReady:
                    activity.invalidateOptionsMenu();
                    activity.showMessage(activity.getString(R.string.production_activity_video_ready));
                    activity.updateProgress(10000);
                    AppUtils.showDialog(activity, null, activity.getString(R.string.production_activity_video_ready), true);
                    activity.crossFade(activity.findViewById(R.id.progress_panel), activity.findViewById(R.id.production_action_panel));
                    activity.recordSuccessEvent();
                    break;

                // This is posted by the Yes button of the back-press dialog. The outcome of the
                // cancel is expected to come back through onComplete.
                case msgCancelTask:
                    activity.taskManager.cancelTask(activity.task);
                    break;

                case msgExit:
                    activity.onBackPressed();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Attached in initTask. It is detached once an outcome is posted, and again in onDestroy, so a
     * finished or destroyed screen receives no further callbacks.
     */
    private ProductionTask.TaskListener taskListener = new ProductionTask.TaskListener() {

        @Override
        public void onProgress(int progress) {
            // Called directly rather than through the handler. The value uses the same 0 to 10000
            // scale as progressBar.
            ProductionActivityV2.this.updateProgress(progress);
        }

        // Success posts msgReady. A failure whose text is exactly "CANCEL_MESSAGE" posts msgExit;
        // since the task is then finished, onBackPressed leaves the screen instead of prompting.
        // Any other failure posts msgFailed with the text. On failure, errMessage must be non-null
        // because equals is called on it.
        @Override
        public void onComplete(boolean success, String errMessage) {
            if (success) {
                handler.sendEmptyMessage(msgReady);
            } else {
                if (errMessage.equals("CANCEL_MESSAGE")) {
                    handler.sendEmptyMessage(msgExit);
                } else {
                    handler.sendMessage(handler.obtainMessage(msgFailed, errMessage));
                }
            }

            if (task != null)
                task.removeListener(taskListener);

        }
    };

    private ProgressBar adProgressBar;
    private ViewGroup adMediumLayout;

    private ViewGroup nativeAdLayout;
    private ViewPager adPager;
    private NativeAdPagerAdapter nativeAdAdapter;
    private NativeAdsPagerAdapter expressAdAdapter;

    /**
     * This handler is bound explicitly to the main looper and is used only to schedule and remove
     * the ad timeout.
     */
    private Handler mainHandler;
    private Runnable adTimeoutRunnable = null;
    /**
     * If neither loader reports back within 25 seconds, the timeout shows whatever ads are
     * available at that moment.
     */
    final long adTimeoutMs = 25000L;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.production_activity_v2);

        // building ui
        setupViews();
        // Views must exist before initTask, which may call showMessage or onBackPressed.
        // initAdViews must run before loadAdsIfEnabled, because it creates mainHandler and
        // adTimeoutRunnable, which loading uses.
        initAdViews();
        loadAdsIfEnabled();

        // Assigned before initTask, which reads it.
        taskManager = TaskManager.getInstance();
        initTask();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop. While registered, ad status changes reach
        // onAdsStatusChanged.
        PGApp.getService().addListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the AdMob express adapter needs its ad views paused and resumed with the activity;
        // it is null unless showExpressAds filled the pager.
        if (expressAdAdapter != null)
            expressAdAdapter.resumeAll();
    }

    @Override
    protected void onPause() {
        if (expressAdAdapter != null)
            expressAdAdapter.pauseAll();
        super.onPause();
    }

    @Override
    protected void onStop() {
        PGApp.getService().removeListener(this);
        super.onStop();
    }

    @Override
    protected boolean shouldShowInterstitial() {
        return false;   // never
    }

    @Override
    public void onDestroy() {
        // Removing the pending timeout keeps showAdsWhenReady from running after destruction.
        // Detaching the listener leaves the task with TaskManager, and a recreated screen picks it
        // up again through getOngoingTask in initTask.
        if (adTimeoutRunnable != null) {
            mainHandler.removeCallbacks(adTimeoutRunnable);
        }
        if (expressAdAdapter != null) {
            expressAdAdapter.destroyAll();
            expressAdAdapter = null;
        }
        if (task != null) {
            task.removeListener(taskListener);
            task = null;
        }
        super.onDestroy();
    }

    /**
     * Nothing is saved and super is not called. On recreation the task state comes from
     * TaskManager rather than from the bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onBackPressed() {
        // A task that exists and is unfinished asks for confirmation first. Anything else leaves
        // the screen right away.
        if (!isActivityDestroyed()) {
            // if task exists and is running when user presses back,
            // ask if user wants to cancel.
            // otherwise, just go back to previous page.
            if (task != null && !task.isFinished()) {
                // The positive button posts msgCancelTask; the negative button only dismisses the
                // dialog.
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setMessage(R.string.production_activity_cancel_production_prompt)
                        .setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.sendEmptyMessage(msgCancelTask);
                            }
                        })
                        .setNegativeButton(R.string.confirm_no, null)
                        .show();
                DialogUtils.showStyledDialog(this, alertDialog);
            } else {
                super.onBackPressed();
                // Clearing the last task matters because initTask reuses any last task that was
                // not cancelled. Without this, returning here would show the old result instead of
                // creating a new task.
                taskManager.clearLastTask();
            }
        }
    }

    private Activity getHostActivity() {
        return this;
    }

    // Setup Ad views.
    private void initAdViews() {
        adMediumLayout = (ViewGroup) getHostActivity().findViewById(R.id.ad_medium_layout_group);
        nativeAdLayout = (ViewGroup) getHostActivity().findViewById(R.id.adLayout_native_ad);
        adProgressBar = (ProgressBar) getHostActivity().findViewById(R.id.ad_progress_loading);
        adPager = (ViewPager) getHostActivity().findViewById(R.id.adLayout_native_ad_pager);

        if (mainHandler == null)
            mainHandler = new Handler(Looper.getMainLooper());
        if (adTimeoutRunnable != null)
            mainHandler.removeCallbacks(adTimeoutRunnable);
        // The done flag makes the body run at most once. It can be fired by the delayed post or
        // called directly from a loader callback; whichever comes second does nothing. A new
        // runnable with a fresh flag is made on each call to initAdViews.
        adTimeoutRunnable = new Runnable() {

            private boolean done = false;

            @Override
            public void run() {
                if (!done) {
                    done = true;
                    adProgressBar.setVisibility(View.GONE);
                    showAdsWhenReady();
                }
            }
        };
    }

    @Override
    public void onAdsStatusChanged(boolean adEnabled) {
        // Shows or hides the whole ad area when the service reports a change in whether ads are
        // enabled.
        adMediumLayout.setVisibility(adEnabled ? View.VISIBLE : View.GONE);
    }

    private void loadAdsIfEnabled() {
        if (PGApp.getService().isAdsEnabled()) {
            adMediumLayout.setVisibility(View.VISIBLE);
            // The timeout is posted before loading starts, so ads are still shown even if a loader
            // never calls back.
            mainHandler.postDelayed(adTimeoutRunnable, adTimeoutMs); // for ad time out
            loadFanAd();
        } else {
            adMediumLayout.setVisibility(View.GONE);
        }
    }

    // Try Fan native ads first, on failure, try Admob native express ads
    private void loadFanAd() {
        // A non-empty errorMessage means Facebook failed; AdMob is then tried unless the screen is
        // gone. A null or empty message means success, and the timeout runnable runs at once to
        // show the ads without waiting.
        NativeAdLoader nap = PGApp.getService().getFanPlacement(AdManager.Placement.PRODUCTION);
        nap.loadAds(false, new AdErrorListener() {
            @Override
            public void onError(String errorMessage) {
                AppUtils.Logger.debug(TAG, "moreapp ad loaded, fan");
                if (errorMessage != null && !errorMessage.isEmpty()) {
                    if (!isActivityDestroyed()) {
                        loadAdmobAd();
                    }
                } else {
                    adTimeoutRunnable.run();    // run immediately
                }
            }
        });
    }

    private void loadAdmobAd() {
        NativeAdsManager2 admobNativeExpressAdManager = PGApp.getService().getAdMobPlacement(AdManager.Placement.PRODUCTION);
        // The callback runs the timeout runnable whatever the outcome. showAdsWhenReady then
        // discovers whether any ads exist.
        admobNativeExpressAdManager.loadAds(buildAdSize(), new AdErrorListener() {
            @Override
            public void onError(String errorMessage) {
                AppUtils.Logger.debug(TAG, "production ad loaded, admob native express");
                adTimeoutRunnable.run();    // run immediately
            }
        });
    }

    // Try Fan native ads first, on failure, try Admob native express ads
    private void showAdsWhenReady() {
        if (!isActivityDestroyed()) {
            boolean success = false;

            // 1: try 페이스북
            if (!success) {
                success = showNativeAds();
            }
            // 2: try admob
            if (!success) {
                success = showExpressAds();
            }
        }
    }

    /**
     * Width is the screen width minus the pager's padding, in dp, and at least 280. Height is
     * width × 320/360, and at least 250. Example: 360 dp gives 360 × 320 / 360 = 320 dp. A narrow
     * screen clamped to 280 dp gives about 248.9, which is raised to 250.
     */
    private AdSize buildAdSize() {
        Point resolution = AppUtils.getScreenSize(this);
        int pl = adPager.getPaddingLeft();
        int pr = adPager.getPaddingRight();
        float dpw = Math.max(AppUtils.pxToDp(this, (float) (resolution.x - pl - pr)), 280);
        float dph = Math.max(dpw * 320 / 360, 250);
        return new AdSize((int) dpw, (int) dph);
    }

    // Fan 의 Native ad 로드
    private boolean showNativeAds() {
        // Starts as true, so a destroyed activity reports success and stops the fallback chain.
        boolean hasAds = true;
        if (!isActivityDestroyed()) {
            List<NativeAd> nads = PGApp.getService().getFanPlacement(AdManager.Placement.PRODUCTION).getNativeAds(
                    6, true, false); // pick 6 ads
            // A null or empty list returns false, which sends showAdsWhenReady on to AdMob.
            if (nads == null || nads.isEmpty()) {
                hasAds = false;
            } else {
                nativeAdAdapter = new NativeAdPagerAdapter(getHostActivity(), nads);
                adPager.setAdapter(nativeAdAdapter);

                adPager.setVisibility(View.VISIBLE);
                adProgressBar.setVisibility(View.GONE);
                nativeAdLayout.setVisibility(View.VISIBLE);
            }
        }
        return hasAds;
    }

    // 구글의 native express AD 로드
    private boolean showExpressAds() {
        // Same contract as showNativeAds: true unless the placement returned no views.
        boolean hasAds = true;
        if (!isActivityDestroyed()) {
            NativeAdsManager2 nam = PGApp.getService().getAdMobPlacement(AdManager.Placement.PRODUCTION);
            List<NativeExpressAdView> nativeExpressAdViews = nam.takeAds(true);
            if (nativeExpressAdViews == null || nativeExpressAdViews.isEmpty()) {
                hasAds = false;
            } else {
                // Stored in the field so onResume, onPause and onDestroy can manage these ad
                // views; nativeAdAdapter is not managed that way.
                expressAdAdapter = new NativeAdsPagerAdapter(getHostActivity(), nativeExpressAdViews);
                adPager.setAdapter(expressAdAdapter);

                adPager.setVisibility(View.VISIBLE);
                adProgressBar.setVisibility(View.GONE);
                nativeAdLayout.setVisibility(View.VISIBLE);
            }
        }
        return hasAds;
    }

    @Override
    protected void applyDefaultTransition() {
        applyTransition(5);
    }

    private void setupViews() {
        // production UI
        progressBar = (ProgressBar) findViewById(R.id.progresbar_production);
        // Max 10000 gives progress in hundredths of a percent. updateProgress turns it back into
        // whole percent.
        progressBar.setMax(10000);
        progressBar.setProgress(0);
        progressText = (TextView) findViewById(R.id.textview_progress_percentage);

        findViewById(R.id.prev_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.production_go_home).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears both the task and the project so the start screen begins fresh. CLEAR_TOP
                // drops the screens above it, and finish removes this one.
                taskManager.clearLastTask();
                ProjectManager.getInstance().clearLastProject();
                startActivity(new Intent(ProductionActivityV2.this, StartActivityV2.class).addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }
        });
        findViewById(R.id.production_go_gallery).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the browser on the produced clip's id if the task has a clip; otherwise it
                // falls back to the start screen.
                taskManager.clearLastTask();
                ProjectManager.getInstance().clearLastProject();
                if (task != null && task.getClip() != null) {
                    Intent i = new Intent(ProductionActivityV2.this, BrowseActivityV2.class);
                    i.putExtra("id", task.getClip().getId());
                    startActivityWithAnim(i, 5);
                } else {
                    Intent i = new Intent(ProductionActivityV2.this, StartActivityV2.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityWithAnim(i, 5);
                }
            }
        });
    }


    private void updateProgress(int progress) {

        progressBar.setProgress(progress);
        // Integer division truncates, so 9999 shows 99 and 5000 shows 50 (5000 × 100 / 10000).
        progressText.setText(String.format(getString(R.string.production_activity_percentage), (progress * 100) / progressBar.getMax()));
    }

    /**
     * Picks the task in priority order: the ongoing task, then the last task if it was not
     * cancelled, then a new task built from the current project if that project has media.
     */
    private void initTask() {
        ProductionTask onGoingTask = taskManager.getOngoingTask();
        ProductionTask lastFinishedTask = taskManager.getLastTask();

        if (onGoingTask != null) {
            task = onGoingTask;

        } else {
            if (lastFinishedTask != null && !lastFinishedTask.isCancelled()) {
                task = lastFinishedTask;
            } else {
                // loadProject reads ProjectManager again on each of up to three calls.
                if (loadProject() != null && loadProject().hasMediaList()) {
                    task = taskManager.createTask(this, loadProject(), buildOutputPath());
                } else {
                    task = null;
                }
            }
        }

        // A task that is neither valid nor finished, or no task at all, sends the user back
        // through onBackPressed.
        if (task != null && (task.isValid() || task.isFinished())) {
            showMessage(getString(R.string.production_activity_main_desc));
            task.addListener(taskListener);

            // An already running task only gets the listener. A finished task is not started
            // again, because only a valid task is started.
            if (!task.isRunning()) {
                if (task.isValid()) {
                    taskManager.startTask(this, task);
                }
            }
        } else {
            // failed to create a valid task.
            onBackPressed();
        }
    }

    private void showMessage(String message) {
        ((TextView) findViewById(R.id.prouction_main_desc)).setText(message);
    }

    /**
     * The fade-out's listener makes the two animations run in order. viewIn is hidden while
     * viewOut fades, then the visibilities swap and viewIn fades in.
     */
    private void crossFade(final View viewOut, final View viewIn) {
        final Animation fadein = AnimationUtils.loadAnimation(this, R.anim.panel_fade_in);
        final Animation fadeout = AnimationUtils.loadAnimation(this, R.anim.panel_fade_out);
        fadeout.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                viewOut.setVisibility(View.VISIBLE);
                viewIn.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                viewOut.setVisibility(View.INVISIBLE);
                viewIn.setVisibility(View.VISIBLE);
                viewIn.startAnimation(fadein);
            }
        });

        viewOut.startAnimation(fadeout);
    }

    /**
     * The output goes to a folder named after the app label inside the public Movies directory.
     * The file name joins the label and a timestamp with an underscore and ends in .mp4. mkdirs
     * creates the folder when it is absent.
     */
    private String buildOutputPath() {
        String appname = getString(getApplicationInfo().labelRes);
        // Get the app's folder in the user's public movies directory.
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        File dirFile = new File(path, appname);
        dirFile.mkdirs();

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss");
        String now = df.format(new Date());

        String fileName = String.format("%s_%s.mp4", appname, now);
        return String.format("%s/%s", dirFile.getAbsolutePath(), fileName);
    }

    private Project loadProject() {
        return ProjectManager.getInstance().getProject();
    }

    private void recordSuccessEvent() {
        Analytics.logEventWithParams("Produce_Video_Successful_v20", buildAnalyticsBundle());
    }

    /**
     * Returns an empty bundle when there is no task or it has no render params. Otherwise each
     * setting is put into a string bucket.
     */
    private Bundle buildAnalyticsBundle() {
        Bundle bundle = new Bundle();

        if (task != null && task.getRenderParams() != null) {
            EncodingSettings slideshowSettings = task.getRenderParams();

            // music
            String musicValue = "none";
            String musicPath = slideshowSettings.clipsBuilder.getAudioPath();
            // With no audio path the value stays "none". A file whose parent folder matches the
            // online music directory, ignoring case, counts as "online"; any other folder counts
            // as "local".
            if (musicPath != null && !musicPath.isEmpty()) {
                File musicFile = new File(musicPath);
                File musicFolder = new File(AppConfig.getOnlineMusicDir());
                if (musicFile.getParentFile().getAbsolutePath().equalsIgnoreCase(musicFolder.getAbsolutePath())) {
                    musicValue = "online";
                } else {
                    musicValue = "local";
                }
            }
            bundle.putString("music", musicValue);

            // title
            TextOverlay titleOverlay = slideshowSettings.clipsBuilder.getTitleText();
            String value = "none";
            if (titleOverlay != null && titleOverlay.text != null && !titleOverlay.text.isEmpty()) {
                // Buckets by length / 10. For example, 25 characters gives 2, so "20~29". Empty
                // text was already excluded, so case 0 covers 1 to 9 characters, and 30 or more
                // falls to the default.
                switch (titleOverlay.text.length() / 10) {
                    case 0:
                        value = "1~9";
                        break;
                    case 1:
                        value = "10~19";
                        break;
                    case 2:
                        value = "20~29";
                        break;
                    default:
                        value = "30+";
                        break;
                }
            }
            bundle.putString("title", value);

            // watermark
            TextOverlay watermark = slideshowSettings.watermark;
            if (watermark != null && watermark.text != null && !watermark.text.isEmpty()) {
                // Text equal to the app's default watermark text gets its own label. Any other
                // text is bucketed by length / 10.
                if (watermark.text.equals(PlayerUtils.createAppWatermark(this).text)) {
                    value = "pixgram";
                } else {
                    switch (watermark.text.length() / 10) {
                        case 0:
                            value = "01~09";
                            break;
                        case 1:
                            value = "10~29";
                            break;
                        case 2:
                            value = "20~29";
                            break;
                        default:
                            value = "30+";
                            break;
                    }
                }
            } else {
                // Reset explicitly because value still holds the title bucket from above.
                value = "none";
            }
            bundle.putString("watermark", value);

            // photo count
            int photoCount = slideshowSettings.clipsBuilder.countImages();
            if (photoCount == 0) {
                value = "none";
            } else {
                // For example, 45 photos gives 45 / 10 = 4, so "40~49". Zero photos was handled
                // above as "none".
                switch (photoCount / 10) {
                    case 0:
                        value = "01~09";
                        break;
                    case 1:
                        value = "10~19";
                        break;
                    case 2:
                        value = "20~29";
                        break;
                    case 3:
                        value = "30~39";
                        break;
                    case 4:
                        value = "40~49";
                        break;
                    case 5:
                        value = "50~59";
                        break;
                    default:
                        value = "60+";
                        break;
                }
            }
            bundle.putString("photo_count", value);

            // video count
            int videoCount = slideshowSettings.clipsBuilder.countVideos();
            // Videos are reported as a raw count, not a bucket.
            value = String.valueOf(videoCount);
            bundle.putString("video_count", value);

            // duration per image
            int imageDuratoinMs = (int) slideshowSettings.clipsBuilder.getImageDurationMs();
            // Buckets by 500 ms steps. For example, 1200 ms gives 1200 / 500 = 2, so "1000~1500
            // ms".
            switch (imageDuratoinMs / 500) {
                case 0:
                    value = "100~500 ms";
                    break;
                case 1:
                    value = "500~1000 ms";
                    break;
                case 2:
                    value = "1000~1500 ms";
                    break;
                case 3:
                    value = "1500~2000 ms";
                    break;
                case 4:
                    value = "2000~2500 ms";
                    break;
                case 5:
                    value = "2500~3000 ms";
                    break;
                default:
                    value = "3000+ ms";
                    break;
            }
            bundle.putString("duraion_per_slide", value);

            // total duration
            int lengthMs = (int) (slideshowSettings.clipsBuilder.getTotalDurationUs(this) / 1000L);
            if (lengthMs < 15 * 1000) {
                value = "< 15 sec";
            } else {
                // Exactly 15000 or 30000 ms get their own labels. Other values are bucketed by
                // 30-second steps: 20000 gives 0, so "15 ~ 30 sec", and 45000 gives 1, so "30 ~ 60
                // sec". Since anything under 15000 was handled earlier, case 0 only sees values
                // between 15000 and 30000.
                if (lengthMs == 15 * 1000) {
                    value = "15 sec";
                } else if (lengthMs == 30 * 1000) {
                    value = "30 sec";
                } else {
                    switch (lengthMs / (30 * 1000)) {
                        case 0:
                            value = "15 ~ 30 sec";
                            break;
                        case 1:
                            value = "30 ~ 60 sec";
                            break;
                        case 2:
                            value = "60 ~ 90 sec";
                            break;
                        case 3:
                            value = "90 ~ 120 sec";
                            break;
                        case 4:
                            value = "120 ~ 150 sec";
                            break;
                        case 5:
                            value = "150 ~ 180 sec";
                            break;
                        default:
                            value = "180+ sec";
                            break;
                    }
                }
            }
            bundle.putString("total_duration", value);
        }

        return bundle;
    }
}
