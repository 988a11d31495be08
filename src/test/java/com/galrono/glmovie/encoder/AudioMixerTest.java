/*
 * Drives AudioMixer through its input sinks with small 16-bit little-endian PCM buffers, then
 * checks the samples it drains. The tests cover averaging two inputs, waiting for a slower input
 * until it signals end of stream, mono input duplicated to stereo, disabled inputs dropping data,
 * and 22050 Hz input upsampled to 44100 Hz. drainMixed returns null when there is no data at all,
 * and an empty array while it waits on an input.
 */
package com.galrono.glmovie.encoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioMixerTest {

    /**
     * The buffer is flipped so it reads from 0 up to the samples just written.
     */
    private static ByteBuffer pcm(short... samples) {
        ByteBuffer b = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short s : samples) {
            b.putShort(s);
        }
        b.flip();
        return b;
    }

    private static short[] samples(byte[] bytes) {
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        short[] out = new short[bytes.length / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = b.getShort();
        }
        return out;
    }

    @Test
    public void twoInputsAreAveragedAndTheLongerTailWaits() {
        AudioMixer mixer = new AudioMixer(44100);
        AudioMixer.AudioSink music = mixer.getInput(1);
        AudioMixer.AudioSink video = mixer.getInput(2);
        music.setEnabled(true);
        video.setEnabled(true);

        // Music gives two stereo frames and video gives one. Only the first frame can be mixed:
        // (1000+3000)/2 = 2000 and (-1000+1000)/2 = 0.
        music.feed(pcm((short) 1000, (short) -1000, (short) 400, (short) 400), 0, 8, 44100, 2, 2, 0);
        video.feed(pcm((short) 3000, (short) 1000), 0, 4, 44100, 2, 2, 0);

        assertArrayEquals(new short[]{2000, 0}, samples(mixer.drainMixed()));
        // the second input has nothing left: the mixer waits for it
        assertEquals(0, mixer.drainMixed().length);

        video.setEndOfStream();
        // Once video has ended, music's leftover frame passes through as it is, 400 and 400,
        // without halving.
        assertArrayEquals(new short[]{400, 400}, samples(mixer.drainMixed()));
    }

    @Test
    public void monoInputBecomesStereoAndDisabledInputsGiveNothing() {
        AudioMixer mixer = new AudioMixer(44100);
        assertNull(mixer.drainMixed());
        // There is no input at index 3, so getInput returns null.
        assertNull(mixer.getInput(3));

        AudioMixer.AudioSink music = mixer.getInput(1);
        // The argument that is 1 here, where the other tests pass 2, marks the input as mono.
        music.feed(pcm((short) 5), 0, 2, 44100, 2, 1, 0);
        assertNull("disabled input drops data", mixer.drainMixed());

        music.setEnabled(true);
        music.feed(pcm((short) 7), 0, 2, 44100, 2, 1, 0);
        assertArrayEquals(new short[]{7, 7}, samples(mixer.drainMixed()));
    }

    @Test
    public void anUpsampledInputEndsOnItsOwnLastFrame() {
        AudioMixer mixer = new AudioMixer(44100);
        AudioMixer.AudioSink music = mixer.getInput(1);
        music.setEnabled(true);

        // Two frames at half the output rate become four. The middle frame is the average 1500,
        // and the last source frame repeats instead of interpolating past the end.
        music.feed(pcm((short) 1000, (short) 1000, (short) 2000, (short) 2000), 0, 8, 22050, 2, 2, 0);

        assertArrayEquals(new short[]{1000, 1000, 1500, 1500, 2000, 2000, 2000, 2000},
                samples(mixer.drainMixed()));
    }
}
