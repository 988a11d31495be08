/*
 * Static settings shared by the whole app, with no instances. The folder paths are fixed from the
 * external storage root when the class loads, and the music server bases are read once from system
 * properties at that time, so later changes to those properties have no effect. Apart from the
 * server bases, the photo fit mode is the only setting that can change, and it maps to an
 * ImageView scale type.
 */
package com.galrono.pixgram.config;

import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

/**
 * App-wide settings: folders, the photo fit mode and the debug and reporting switches.
 * init() runs from PGApp.onCreate, before the engine is set up.
 */
public class AppConfig {

    public static final int FIT_MODE = 0;
    public static final int FILL_MODE = 1;

    /** The app's folder on external storage. */
    private static final String APP_DIR = Environment.getExternalStorageDirectory() + "/VlogMaker";

    /** Folder that holds the featured and downloaded music. */
    public static final String MUSIC_DIR = APP_DIR + "/music";

    /**
     * Starts as FILL_MODE, so photos are cropped to fill until setImageFit is called.
     */
    private static int imageFit = FILL_MODE;

    public static void init() {
        // Creates missing parent folders as well and does nothing when the folder already exists.
        new File(MUSIC_DIR).mkdirs();
    }

    /** The music folder with a trailing separator. */
    public static String getMusicDir() {
        // getOnlineMusicDir returns the same folder without the trailing separator.
        return MUSIC_DIR + "/";
    }

    public static String getOnlineMusicDir() {
        return MUSIC_DIR;
    }

    public static File getProductionTempFolder() throws IOException {
        File dir = new File(APP_DIR, ".production");
        // mkdirs returns false when the folder already exists, so exists is checked first to avoid
        // a false failure.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        return dir;
    }

    public static void setImageFit(int mode) {
        imageFit = mode;
    }

    public static ImageView.ScaleType getScaleType() {
        // Any mode other than FIT_MODE, for example 2, gives CENTER_CROP.
        return imageFit == FIT_MODE ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP;
    }

    public static ImageView.ScaleType getDefaultScaleType() {
        return getScaleType();
    }

    public static boolean isDebug() {
        return false;
    }

    public static boolean isDebugLogEnabled() {
        return false;
    }

    public static boolean isCrashReportingEnabled() {
        return false;
    }

    /** Base URL of the Free Music Archive API; the system property pixgram.fmaBaseUrl or setMusicServers overrides it. */
    private static String fmaBaseUrl = System.getProperty("pixgram.fmaBaseUrl", "http://freemusicarchive.org/api/get/");

    /** Base URL of the YouTube audio library; the system property pixgram.youTubeAudioBaseUrl or setMusicServers overrides it. */
    private static String youTubeAudioBaseUrl = System.getProperty("pixgram.youTubeAudioBaseUrl", "https://www.youtube.com/");

    public static String getFmaBaseUrl() {
        return fmaBaseUrl;
    }

    public static String getYouTubeAudioBaseUrl() {
        return youTubeAudioBaseUrl;
    }

    /** Points the music search at other servers (each base URL ends with '/'). */
    public static void setMusicServers(String fmaBase, String youTubeAudioBase) {
        // Replaces both bases together, with no check of the values.
        fmaBaseUrl = fmaBase;
        youTubeAudioBaseUrl = youTubeAudioBase;
    }

    public static boolean isFacebookEnabled() {
        return true;
    }
}
