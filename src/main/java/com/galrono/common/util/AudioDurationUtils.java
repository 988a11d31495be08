/*
 * Turns a sound file's frame count into a duration in milliseconds, or returns -1 for null.
 */
package com.galrono.common.util;

import com.galrono.audio.soundfile.SoundFile;

public class AudioDurationUtils {
    public static long getDurationMs(SoundFile cheapSoundFile) {

        if ( cheapSoundFile == null)
            return -1;

        long sampleRate = cheapSoundFile.getSampleRate();
        long samplesPerFrame = cheapSoundFile.getSamplesPerFrame();

        // For example, 100 frames of 1152 samples at 44100 Hz gives 115200000 / 44100 = 2612 ms.
        return (cheapSoundFile.getNumFrames() * samplesPerFrame) * 1000 / sampleRate;
    }
}
