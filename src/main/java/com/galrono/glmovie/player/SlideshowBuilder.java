/*
 * Collects the slide media, image duration, optional title overlay and optional music, and turns
 * them into a timeline of clips with buildClips. Images and videos are placed back to back, while
 * the title and music clips start at position 0 and overlap them. getTotalDurationUs rebuilds the
 * clip list on each call, as does hasVideoClips when no music path is set, so both reflect the
 * current settings.
 */
package com.galrono.glmovie.player;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;

import com.galrono.glmovie.exoplayer.clip.AudioClip;
import com.galrono.glmovie.exoplayer.clip.Clip;
import com.galrono.glmovie.exoplayer.clip.PhotoClip;
import com.galrono.glmovie.exoplayer.clip.TextClip;
import com.galrono.glmovie.exoplayer.clip.VideoClip;
import com.galrono.mediapicker.model.Media;
import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.font.FontUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SlideshowBuilder {

    private final int baseDuration = 1000;
    private final float defaultVolume = 1.0f;
    private final int startIndex = 0;

    private List<Media> slides = new ArrayList<>();

    private int imageDurationMs = 1000;
    private TextOverlay titleText = null;
    private String audioPath = null;
    private String musicName;
    private long musicStartMs = 0;
    private long musicDurationMs;
    private float musicVolume = 1.0f;


    public SlideshowBuilder setSlides(List<Media> slides) {
        // Copies the list so later changes to the caller's list do not alter the slides; a null
        // argument throws NullPointerException.
        this.slides = new ArrayList<>(slides);
        return this;
    }

    public List<Media> getSlides() {
        return slides;
    }

    public int countImages() {
        int count = 0;
        for (Media media : slides) {
            if (media.isImage()) {
                count++;
            }
        }
        return count;
    }

    public int countVideos() {
        int count = 0;
        for (Media media : slides) {
            if (media.isVideo()) {
                count++;
            }
        }
        return count;
    }

    public SlideshowBuilder setImageDurationMs(int imageDurationMs) {
        this.imageDurationMs = imageDurationMs;
        return this;
    }

    public long getImageDurationMs() {
        return imageDurationMs;
    }

    public SlideshowBuilder setTitleText(TextOverlay text) {
        this.titleText = text;
        return this;
    }

    public TextOverlay getTitleText() {
        return titleText;
    }

    public SlideshowBuilder setMusic(String musicPath, String musicName, long musicDurationMs) {
        this.audioPath = musicPath;
        this.musicName = musicName;
        this.musicDurationMs = musicDurationMs;
        return this;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public String getMusicName() {
        return musicName;
    }

    public boolean hasVideoClips() {
        // Returns true when a music path is set, without building clips; otherwise true only if
        // some built clip is a VideoClip or AudioClip.
        boolean hasVideoClips = audioPath != null;
        if (!hasVideoClips) {
            List<Clip> clips = buildClips(PGApp.getInstance());
            for (Clip clip : clips) {
                if (clip instanceof VideoClip || clip instanceof AudioClip) {
                    hasVideoClips = true;
                    break;
                }
            }
        }
        return hasVideoClips;
    }

    public SlideshowBuilder setMusicStartMs(long musicStartMs) {
        this.musicStartMs = musicStartMs;
        return this;
    }

    public long getMusicStartMs() {
        return musicStartMs;
    }

    public long getTotalDurationUs(Context context) {
        List<Clip> actualClips = buildClips(context);

        long totalDurationUs = 0;
        for (Clip clip : actualClips) {
            // Takes the latest clip end rather than a sum, since title and music clips overlap the
            // slides; with a 3000 ms title and two 1000 ms images the result is 3,000,000 us.
            totalDurationUs = Math.max(totalDurationUs, clip.getPlaybackPositionUs() + clip.getDurationUs());
        }
        return totalDurationUs;
    }

    public List<Clip> buildClips(Context context) {
        List<Clip> clips = new ArrayList<>();

        if (titleText != null && !titleText.text.isEmpty()) {
            Typeface font = titleText.typeface != null ? titleText.typeface : FontUtils.getDefaultTypeface(context);
            // Title duration is converted from ms to us, and the clip starts at 0.
            clips.add(new TextClip(titleText, titleText.durationMs * 1000, 0));
        }

        long totalDurationUs = 0;
        long imageDurationUs = imageDurationMs * 1000;
        Media media;
        for (int i = startIndex; i < slides.size(); i++) {
            media = slides.get(i);
            if (media.isImage()) {
                // Each image occupies imageDurationUs starting where the previous slide ended; two
                // 1000 ms images sit at 0 and 1,000,000 us.
                clips.add(new PhotoClip(imageDurationUs, totalDurationUs, media));
                totalDurationUs += imageDurationUs;
            } else if (media.isVideo()) {
                long maxPositionUs = 0;
                List<Clip> videoClips = media.getClips();
                for (Clip vc : videoClips) {
                    // Sub-clip positions are relative to the video, so they are shifted by the
                    // running offset; a sub-clip at 500,000 us after 2,000,000 us of images lands
                    // at 2,500,000 us.
                    VideoClip newClip = new VideoClip(vc.getSeekStartTimeUs(), vc.getDurationUs(), totalDurationUs + vc.getPlaybackPositionUs(), media);
                    clips.add(newClip);
                    maxPositionUs = newClip.getPlaybackPositionUs() + newClip.getDurationUs();
                }
                // The next slide starts where the last sub-clip in the list ends.
                totalDurationUs = maxPositionUs;
            }
        }

        if (audioPath != null && !audioPath.isEmpty()) {
            // Music is trimmed to the track length remaining after musicStartMs or to the slides'
            // end, whichever is shorter; 60,000 ms of music started at 10,000 ms over 4,500,000 us
            // of slides gives 4,500,000 us.
            long durationUs = Math.min(totalDurationUs, (musicDurationMs - musicStartMs) * 1000);
            clips.add(new AudioClip(musicStartMs * 1000, musicVolume, durationUs, 0, Uri.fromFile(new File(audioPath))));
        }
        return clips;
    }

}
