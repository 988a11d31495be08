package com.galrono.pixgram;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;
import com.galrono.mediapicker.service.action.ActionStack;
import com.galrono.pixgram.service.clip.Clip;
import com.galrono.pixgram.service.production.TaskManager;
import com.galrono.pixgram.service.task.ResultCallback;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;

/**
 * Robolectric makes a new PGApp for each test, but the app's statics live on: this gives each test
 * a fresh event bus, clip database and clip cache, as a new process would have.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    public static void freshProcessState() throws Exception {
        // the host creates the manifest's providers at process start; Robolectric leaves it to the test
        if (!FacebookSdk.isInitialized())
            Robolectric.setupContentProvider(FacebookInitProvider.class, "com.vlog.makers.FacebookInitProvider");
        leaveNoState();
        Clip.initDatabase();
    }

    /** Drops what a test's screens left in the app's statics, so later tests start clean. */
    public static void leaveNoState() throws Exception {
        setStatic(PGApp.class, "editor", new EventBus());
        setStatic(PGApp.class, "mediaService", new ActionStack());
        setStatic(TaskManager.class, "instance", null);
        setStatic(Clip.class, "database", null);
        Clip.cachedClips = new ArrayList<>();
    }

    public static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** The next service the activity started of the given class (the ad SDK starts others too). */
    public static Intent nextStartedService(Activity activity, Class<?> service) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedService();
        } while (intent != null && (intent.getComponent() == null
                || !service.getName().equals(intent.getComponent().getClassName())));
        return intent;
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Inserts a clip through the app's own clip service and waits for the row id. */
    public static Clip insertClip(Clip clip) {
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
}
