/*
 * Starts crash reporting and analytics, then builds process-wide singletons (an AdManager, a
 * ProjectStore, an EventBus and an ActionStack) in static fields and runs the static set-up of the
 * other modules. Static getters hand these objects, and the application's context, resources,
 * assets and strings, to code that has no Context of its own. Every getter returns null until
 * onCreate has stored the instance and built the matching object, so callers must run after
 * application start. clearSession resets selection, player caches and the last task, and resets
 * the last project only when asked.
 */
package com.galrono.pixgram;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.util.Log;

import de.greenrobot.event.EventBus;

import com.galrono.analytics.Analytics;
import com.galrono.glmovie.GlMovieSetup;
import com.galrono.glmovie.player.SlideshowPlayer;
import com.galrono.mediapicker.model.SelectionManager;
import com.galrono.mediapicker.service.action.ActionStack;
import com.galrono.pixgram.config.AppConfig;
import com.galrono.pixgram.project.ProjectStore;
import com.galrono.pixgram.service.ads.AdManager;
import com.galrono.pixgram.service.clip.Clip;
import com.galrono.pixgram.service.featuredapp.FeaturedApp;
import com.galrono.pixgram.service.production.TaskManager;
import com.galrono.pixgram.service.facebook.FacebookHelper;
import com.galrono.pixgram.watermark.ProjectManager;

public class PGApp extends Application {
    private static PGApp instance;
    private static AdManager service;
    private static EventBus editor;
    private static ActionStack mediaService;
    private static ProjectStore projectManager;

    @Override
    public void onCreate() {

        // Load the AsyncTask class early; a failure here is ignored
        try {
            // Class.forName(String) runs the class's static initializer, so that happens on the
            // thread running onCreate, the main thread.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
        }

        super.onCreate();
        // Assigned before any init call because initProjectManager reads the instance back through
        // getInstance(); placed later, it would pass null.
        instance = this;

        // Crashlytics is registered before the other initializers, so an uncaught exception in
        // them happens after the crash handler exists.
        initCrashReporting();
        initLogging();

        // Each init helper builds its object only while the static field is still null, so a
        // repeat call keeps the existing instance.
        initService();
        initProjectManager();
        FeaturedApp.initialize(this);
        AppConfig.init();
        GlMovieSetup.init(this);
        // getEditor returns null until this line, so nothing run by the earlier initializers may
        // use it.
        initEditor();
        initMediaService();

        Clip.initDatabase();
        FeaturedApp.initialize(this);
        FacebookHelper.initialize(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run here, before onCreate, so classes in secondary dex files can
        // be loaded by onCreate and by everything after it.
        MultiDex.install(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Only logs; no caches or singletons are released here.
        Log.w("PGApp", "System is running low on memory");
    }

    /**
     * Returns the Application as a plain Context, or null before onCreate has run.
     */
    public static Context getInstance() {
        return instance;
    }

    /**
     * This getter and the two below check for null and return null, rather than throwing, when
     * called before onCreate.
     */
    public static Resources getAppResources() {
        return instance == null ? null : instance.getResources();
    }

    public static AssetManager getAppAssets() {
        return instance == null ? null : instance.getAssets();
    }

    public static String getAppString(int stringId) {
        return instance == null ? null : instance.getString(stringId);
    }

    public static AdManager getService() {
        return service;
    }

    private void initService() {
        if (service == null) {
            service = new AdManager(this);
        }
    }

    private void initEditor() {
        if (editor == null) {
            editor = new EventBus();
        }
    }

    public static EventBus getEditor() {
        return editor;
    }

    private boolean isDebug(){
        return true;
    }

    /**
     * Crashlytics is registered through Fabric only when isDebug reports true.
     */
    private void initCrashReporting(){
        if (isDebug()){
            io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());
        }
    }

    private void initLogging(){
        // Analytics receives the same flag that controls crash reporting.
        Analytics.init(this,isDebug());
    }

    private void initMediaService() {
        if (mediaService == null) {
            mediaService = new ActionStack();
        }
    }

    public static ActionStack getMediaService() {
        return mediaService;
    }

    private void initProjectManager(){
        if (projectManager == null){
            projectManager = new ProjectStore(PGApp.getInstance());
        }
    }

    public static ProjectStore getProjectManager(){
        return projectManager;
    }

    /**
     * The media selection, the slideshow player caches and the last production task are cleared on
     * every call. The last project is cleared only when clearProjectData is true.
     */
    public static void clearSession(boolean clearProjectData) {
        SelectionManager.clearSelection();
        SlideshowPlayer.clearCaches();
        TaskManager.getInstance().clearLastTask();
        if (clearProjectData) {
            ProjectManager.getInstance().clearLastProject();
        }
    }


}
