/*
 * Shared support for the app tests. freshProcessState and leaveNoState reset static fields of
 * PGApp and other classes through reflection, so each test starts from a new event bus, action
 * stack, services and clip database. freshProcessState calls leaveNoState first and only then
 * builds the services against the current PGApp instance, so that order matters. The rest are
 * helpers: running the main looper, polling it until a condition holds, and calling the clip
 * service synchronously by waiting for its callback. There are also helpers for finding started
 * services and for collecting or finding on-screen texts.
 */
package com.galrono.pixgram;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.TestPurchases;
import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;
import com.galrono.mediapicker.model.SelectionManager;
import com.galrono.mediapicker.service.action.ActionStack;
import com.galrono.pixgram.project.ProjectStore;
import com.galrono.pixgram.service.ads.AdManager;
import com.galrono.pixgram.service.clip.Clip;
import com.galrono.pixgram.service.production.TaskManager;
import com.galrono.pixgram.service.task.ResultCallback;
import com.galrono.pixgram.watermark.ProjectManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;

/**
 * Robolectric makes a new PGApp for each test, but the app's statics live on: this gives each test
 * a fresh event bus, ad service, project store and manager, selection, clip database and clip cache,
 * with nothing bought, as a new process would have. Also the waiting and finding the tests share.
 */
public final class AppTestSupport {

    /**
     * Only static helpers; no instances.
     */
    private AppTestSupport() {
    }

    /**
     * Creates the Facebook init provider only while the SDK reports it is not initialized, so
     * later tests skip it once the SDK is set up.
     */
    public static void freshProcessState() throws Exception {
        // the host creates the manifest's providers at process start; Robolectric leaves it to the test
        if (!FacebookSdk.isInitialized())
            Robolectric.setupContentProvider(FacebookInitProvider.class, "com.vlog.makers.FacebookInitProvider");
        leaveNoState();
        // The services are made after leaveNoState nulled them, against the current test's PGApp
        // instance.
        setStatic(PGApp.class, "service", new AdManager(PGApp.getInstance()));
        setStatic(PGApp.class, "projectManager", new ProjectStore(PGApp.getInstance()));
        // Opens the clip database after leaveNoState cleared the old handle.
        Clip.initDatabase();
    }

    /**
     * Drops what a test's screens left in the app's statics, with any test purchase, so later tests
     * start clean (the next test's app makes its own services).
     */
    public static void leaveNoState() throws Exception {
        // Clears any test purchase first so no test starts with something bought.
        TestPurchases.clear();
        setStatic(PGApp.class, "editor", new EventBus());
        setStatic(PGApp.class, "mediaService", new ActionStack());
        setStatic(PGApp.class, "service", null);
        setStatic(PGApp.class, "projectManager", null);
        setStatic(ProjectManager.class, "instance", null);
        setStatic(TaskManager.class, "instance", null);
        setStatic(Clip.class, "database", null);
        // The clip cache is a public static field, so it is assigned directly instead of through
        // setStatic.
        Clip.cachedClips = new ArrayList<>();
        SelectionManager.clearSelection();
    }

    public static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on cls itself, not inherited ones, and
        // throws NoSuchFieldException for an unknown name. setAccessible lets private fields be
        // written, and null is the target because the field is static.
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** The next service the activity started of the given class (the ad SDK starts others too). */
    public static Intent nextStartedService(Activity activity, Class<?> service) {
        Intent intent;
        // Each call removes one intent from the started-service queue, so intents of other
        // classes, and any with no component, are skipped and consumed. Null comes back once the
        // queue is empty.
        do {
            intent = shadowOf(activity).getNextStartedService();
        } while (intent != null && (intent.getComponent() == null
                || !service.getName().equals(intent.getComponent().getClassName())));
        return intent;
    }

    /** An AVC encoder on the device (the app's start has already listed none). */
    public static void addAvcEncoder() {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        // reset drops the codecs already listed, so this encoder is the only one on the device.
        ShadowMediaCodecList.reset();
        // The encoder takes surface input for video/avc up to 1920 by 1920, at AVC High profile,
        // level 5.1.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("test.avc.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1920))
                        .setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        // Runs only tasks already due; the looper clock is not moved forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper a frame at a time until the condition holds (background tasks post their
     * results there; layout and drawing, which size Glide's targets, run on frames).
     */
    public static void waitUntil(BooleanSupplier condition) {
        // A 30 s wall-clock limit, after which the wait fails.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // Each pass moves the main looper 16 ms ahead, about one frame, then sleeps 5 ms of
            // real time so background threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Inserts a clip through the app's own clip service and waits for the row id. */
    public static Clip insertClip(Clip clip) {
        // The callback writes here and waitUntil polls it; the wait ends only once onResult has
        // set a non-null clip.
        final AtomicReference<Clip> inserted = new AtomicReference<>();
        Clip.insertClip(clip, new ResultCallback<Clip>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(Long... progress) {
            }

            @Override
            public void onResult(Clip data, String message) {
                inserted.set(data);
            }
        });
        waitUntil(() -> inserted.get() != null);
        return inserted.get();
    }

    public static List<Clip> queryClips() {
        final AtomicReference<List<Clip>> rows = new AtomicReference<>();
        // Rows come ordered by createdAt, newest first.
        Clip.queryClips(null, null, null, "createdAt DESC", new ResultCallback<List<Clip>>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(Long... progress) {
            }

            @Override
            public void onResult(List<Clip> data, String message) {
                rows.set(data);
            }
        });
        waitUntil(() -> rows.get() != null);
        return rows.get();
    }

    /** What a screen shows: the texts of its visible TextViews (buttons included). */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    public static List<String> texts(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView());
    }

    public static void print(String screen, List<String> texts) {
        System.out.println("[" + screen + "] " + String.join(" | ", texts));
    }

    private static void collect(View v, List<String> out) {
        // A view that is not VISIBLE is skipped with its whole subtree.
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Null and empty texts are left out.
            if (t != null && t.length() > 0)
                out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++)
                collect(g.getChildAt(i), out);
        }
    }

    /** The first TextView under root showing exactly this text. */
    public static TextView findText(View root, String text) {
        // contentEquals compares against whatever CharSequence the TextView returns, including
        // spanned text.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
            return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The search is depth-first in child order, so the first match in layout order
                // wins.
                TextView found = findText(group.getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
