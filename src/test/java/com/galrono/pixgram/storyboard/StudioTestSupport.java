/*
 * Makes test photos as real PNG files in the app cache so the storyboard and crop screens have an
 * image to decode. photo writes the file through writePng, which builds the pixel rows, compresses
 * them and frames them in chunks via chunk. It then advances the main looper by 1 ms before
 * building the Media, so each photo gets a distinct creation time.
 */
package com.galrono.pixgram.storyboard;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galrono.mediapicker.model.Media;
import com.galrono.pixgram.PGApp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/** What the storyboard and preview tests share: photos on disk. */
final class StudioTestSupport {

    private StudioTestSupport() {
    }

    /** A photo (type 0, as the picker makes them) backed by a small PNG file, taken at the given time. */
    static Media photo(String name, long takenAt) throws IOException {
        // Named after the photo, so a repeated name overwrites the same file.
        File file = new File(PGApp.getInstance().getCacheDir(), name + ".png");
        writePng(file, 64, 48);
        // the media's stable id is the clock at creation: pictures are picked one after another
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1));
        return new Media(0, "album", file.getPath(), file.getPath(), takenAt);
    }

    private static void writePng(File file, int w, int h) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // DeflaterOutputStream with its default Deflater writes zlib-wrapped data, the form PNG
        // image data uses; closing it finishes the stream before raw is read.
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < h; y++) {
                // The zero written first in each row is PNG's per-row filter type, and three bytes
                // per pixel follow it.
                z.write(0);
                for (int x = 0; x < w; x++) {
                    // The values stay within a byte at this size: x*4 peaks at 252 for w=64 and
                    // y*5 at 235 for h=48; write(int) keeps only the low 8 bits, so larger images
                    // would wrap.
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

    /**
     * Each chunk is its length, its type, its data, then a CRC32 over type plus data; the cast to
     * int keeps all 32 bits of the unsigned CRC for writeInt.
     */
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
