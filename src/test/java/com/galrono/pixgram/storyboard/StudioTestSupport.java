package com.galrono.pixgram.storyboard;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrono.mediapicker.model.Media;
import com.galrono.mediapicker.model.SelectionManager;
import com.galrono.mediapicker.service.action.ActionStack;
import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.service.ads.AdManager;
import com.galrono.pixgram.watermark.ProjectManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import de.greenrobot.event.EventBus;

/** What the storyboard and preview tests share: a fresh process, photos on disk, waiting, finding views. */
final class StudioTestSupport {

    private StudioTestSupport() {
    }

    /** Robolectric keeps statics between tests: start each test as a new process would. */
    static void freshProcess() throws Exception {
        setStatic(PGApp.class, "editor", new EventBus());
        setStatic(PGApp.class, "service", new AdManager(PGApp.getInstance()));
        setStatic(PGApp.class, "mediaService", new ActionStack());
        setStatic(ProjectManager.class, "instance", null);
        SelectionManager.clearSelection();
    }

    static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // a frame at a time: layout and drawing (which size Glide's targets) run on frames
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A photo (type 0, as the picker makes them) backed by a small PNG file, taken at the given time. */
    static Media photo(String name, long takenAt) throws IOException {
        File file = new File(PGApp.getInstance().getCacheDir(), name + ".png");
        writePng(file, 64, 48);
        // the media's stable id is the clock at creation: pictures are picked one after another
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1));
        return new Media(0, "album", file.getPath(), file.getPath(), takenAt);
    }

    /** The first TextView under root showing exactly this text. */
    static TextView findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
            return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static void writePng(File file, int w, int h) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) {
                    z.write(x * 4);
                    z.write(y * 5);
                    z.write(128);
                }
            }
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream ihdr = new DataOutputStream(header);
        ihdr.writeInt(w);
        ihdr.writeInt(h);
        ihdr.write(new byte[]{8, 2, 0, 0, 0});
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        out.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }
}
