/*
 * Builds hard-coded lists of photo, video and audio clips for a numbered demo scenario, each entry
 * pointing at a fixed path under sdcard. getScenarioClips creates fresh Media objects, sometimes
 * attaches a Roi, wraps them in PhotoClip, VideoClip or AudioClip, and appends the clips to one
 * list. In every scenario, the last numeric argument of each PhotoClip or VideoClip equals the
 * previous visual clip's last numeric argument plus the number just before it. The visual clips
 * therefore tile one unbroken range starting at 0.
 */
package com.galrono.glmovie.exoplayer.demo;

import android.net.Uri;

import com.galrono.glmovie.exoplayer.clip.AudioClip;
import com.galrono.glmovie.exoplayer.clip.Clip;
import com.galrono.glmovie.exoplayer.clip.PhotoClip;
import com.galrono.glmovie.exoplayer.clip.VideoClip;
import com.galrono.mediapicker.model.Media;
import com.galrono.mediapicker.model.Roi;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ClipScenarios {

    /**
     * Returns a new list on every call. Indices other than 2, 3 and 4 match no case, so the list
     * comes back empty rather than null. List order is the order of the add calls, and it follows
     * the running sequence of last numeric arguments.
     */
    public static List<Clip> getScenarioClips(int scenarioIndex) {
        List<Clip> clips = new ArrayList<>();
        // media type: 0 = photo, 1 = video
        Media media, media2, media3, video;
        Clip clip, clip2, clip3;
        Roi roi;
        switch (scenarioIndex) {
            case 2:
                media = new Media(1, "", "sdcard/test_music/a_man_on_the_sea.mp4", "", 0);
                // All six clips share one Media. The first argument steps by 10000000 per clip
                // while the last steps by 5000000: 55000000 with 0, then 65000000 with 5000000,
                // and so on up to 105000000 with 25000000.
                clip = new VideoClip(55000000, 5000000, 0, media);
                clip2 = new VideoClip(65000000, 5000000, 5000000, media);
                clip3 = new VideoClip(75000000, 5000000, 10000000, media);
                clips.add(clip); clips.add(clip2); clips.add(clip3);
                clip = new VideoClip(85000000, 5000000, 15000000, media);
                clip2 = new VideoClip(95000000, 5000000, 20000000, media);
                clip3 = new VideoClip(105000000, 5000000, 25000000, media);
                clips.add(clip); clips.add(clip2); clips.add(clip3);
                break;
            case 3:
                media = new Media(0, "", "sdcard/slideshowtest/unsplash_52a077d68d6e9_1.JPG", "sdcard/slideshowtest/unsplash_52a077d68d6e9_1.JPG", 0);
                roi = new Roi(0.2f, 0.2f, 0.5f, 0.8f, 0f, 1f);
                // setRoi changes the Media object before it is wrapped. media3 below gets no
                // setRoi call.
                media.setRoi(roi);
                clip = new PhotoClip(1000000, 0, media);
                media2 = new Media(0, "", "sdcard/slideshowtest/unsplash_527e842bc0615_1.JPG", "sdcard/slideshowtest/unsplash_527e842bc0615_1.JPG", 0);
                roi = new Roi(0.2f, 0.2f, 0.8f, 0.5f, 0f, 1f);
                media2.setRoi(roi);
                clip2 = new PhotoClip(1000000, 1000000, media2);
                media3 = new Media(0, "", "sdcard/slideshowtest/unsplash_52c36f5d2cdb2_1.JPG", "sdcard/slideshowtest/unsplash_52c36f5d2cdb2_1.JPG", 0);
                clip3 = new PhotoClip(1000000, 2000000, media3);
                clips.add(clip); clips.add(clip2); clips.add(clip3);
                video = new Media(1, "", "sdcard/test_music/a_man_on_the_sea.mp4", "", 0);
                roi = new Roi(0.2f, 0.2f, 0.5f, 0.8f, 0f, 1f);
                // The Roi is set once on video, and this same object is passed to all six
                // VideoClips built from it in this case, so they all carry it.
                video.setRoi(roi);
                // The three photos end at 2000000 + 1000000 = 3000000, which is where this run
                // starts. Each next clip adds 5000000: 8000000, then 13000000, and the photos that
                // follow start at 18000000.
                clip = new VideoClip(55000000, 5000000, 3000000, video);
                clip2 = new VideoClip(65000000, 5000000, 8000000, video);
                clip3 = new VideoClip(75000000, 5000000, 13000000, video);
                clips.add(clip); clips.add(clip2); clips.add(clip3);
                media = new Media(0, "", "sdcard/slideshowtest/unsplash_52dbe5349541f_1.JPG", "sdcard/slideshowtest/unsplash_52dbe5349541f_1.JPG", 0);
                clip = new PhotoClip(1000000, 18000000, media);
                media2 = new Media(0, "", "sdcard/slideshowtest/unsplash_52d5bc1a4ec5e_1.JPG", "sdcard/slideshowtest/unsplash_52d5bc1a4ec5e_1.JPG", 0);
                clip2 = new PhotoClip(1000000, 19000000, media2);
                media3 = new Media(0, "", "sdcard/slideshowtest/unsplash_52dd4720e8387_1.JPG", "sdcard/slideshowtest/unsplash_52dd4720e8387_1.JPG", 0);
                clip3 = new PhotoClip(1000000, 20000000, media3);
                clips.add(clip); clips.add(clip2); clips.add(clip3);
                // The run resumes after the three photos at 20000000 + 1000000 = 21000000. The
                // first arguments continue the 10000000 steps from the earlier run: 85000000,
                // 95000000 and 105000000.
                clip = new VideoClip(85000000, 5000000, 21000000, video);
                clip2 = new VideoClip(95000000, 5000000, 26000000, video);
                clip3 = new VideoClip(105000000, 5000000, 31000000, video);
                clips.add(clip); clips.add(clip2); clips.add(clip3);
                media2 = new Media(1, "", "sdcard/DCIM/100MEDIA/VIDEO0115.mp4", "", 0);
                roi = new Roi(0.2f, 0.2f, 0.8f, 0.8f, 0f, 1f);
                media2.setRoi(roi);
                // The second video file gives two clips, each with 1000000 as the second argument.
                // They sit at 31000000 + 5000000 = 36000000 and at 37000000.
                clip = new VideoClip(1000000, 1000000, 36000000, media2);
                clip2 = new VideoClip(3000000, 1000000, 37000000, media2);
                clips.add(clip); clips.add(clip2);
                // These are the same three image paths as the opening photos, but as new Media
                // objects with no setRoi call. The Roi attached to the earlier objects does not
                // apply here.
                media = new Media(0, "", "sdcard/slideshowtest/unsplash_52a077d68d6e9_1.JPG", "sdcard/slideshowtest/unsplash_52a077d68d6e9_1.JPG", 0);clip = new PhotoClip(1000000, 38000000, media);
                media2 = new Media(0, "", "sdcard/slideshowtest/unsplash_527e842bc0615_1.JPG", "sdcard/slideshowtest/unsplash_527e842bc0615_1.JPG", 0);clip2 = new PhotoClip(1000000, 39000000, media2);
                media3 = new Media(0, "", "sdcard/slideshowtest/unsplash_52c36f5d2cdb2_1.JPG", "sdcard/slideshowtest/unsplash_52c36f5d2cdb2_1.JPG", 0);clip3 = new PhotoClip(1000000, 40000000, media3);
                clips.add(clip); clips.add(clip2); clips.add(clip3);

                AudioClip audioClip = new AudioClip(0, 1f, 24000000, 0, Uri.fromFile(new File("sdcard/test_music/time_to_travel.m4a")));
                clips.add(audioClip);

                break;
            case 4:
                video = new Media(1, "", "sdcard/test_music/a_man_on_the_sea.mp4", "", 0);
                media2 = new Media(1, "", "sdcard/DCIM/100MEDIA/VIDEO0115.mp4", "", 0);
                media = new Media(0, "", "sdcard/slideshowtest/unsplash_52a077d68d6e9_1.JPG", "sdcard/slideshowtest/unsplash_52a077d68d6e9_1.JPG", 0);
                clip = new PhotoClip(1000000, 0, media);
                media2 = new Media(0, "", "sdcard/slideshowtest/unsplash_527e842bc0615_1.JPG", "sdcard/slideshowtest/unsplash_527e842bc0615_1.JPG", 0);
                clip2 = new PhotoClip(1000000, 1000000, media2);
                media3 = new Media(0, "", "sdcard/slideshowtest/unsplash_52c36f5d2cdb2_1.JPG", "sdcard/slideshowtest/unsplash_52c36f5d2cdb2_1.JPG", 0);
                clip3 = new PhotoClip(1000000, 2000000, media3);
                clips.add(clip); clips.add(clip2); clips.add(clip3);
                media = new Media(0, "", "sdcard/slideshowtest/unsplash_52dbe5349541f_1.JPG", "sdcard/slideshowtest/unsplash_52dbe5349541f_1.JPG", 0);
                clip = new PhotoClip(1000000, 3000000, media);
                media2 = new Media(0, "", "sdcard/slideshowtest/unsplash_52d5bc1a4ec5e_1.JPG", "sdcard/slideshowtest/unsplash_52d5bc1a4ec5e_1.JPG", 0);
                clip2 = new PhotoClip(1000000, 4000000, media2);
                media3 = new Media(0, "", "sdcard/slideshowtest/unsplash_52dd4720e8387_1.JPG", "sdcard/slideshowtest/unsplash_52dd4720e8387_1.JPG", 0);
                clip3 = new PhotoClip(1000000, 5000000, media3);
                clips.add(clip); clips.add(clip2); clips.add(clip3);
                // The single VideoClip has 10000000 as its second argument, so the visual run ends
                // at 6000000 + 10000000 = 16000000. That is the same value given as the
                // AudioClip's third argument.
                clip = new VideoClip(135000000, 10000000, 6000000, video);
                clips.add(clip);
                // There is no declaration here. audioClip was declared in case 3, and the switch
                // body is one scope, so case 4 assigns to that same variable before adding it.
                audioClip = new AudioClip(0, 1f, 16000000, 0, Uri.fromFile(new File("sdcard/test_music/time_to_travel.m4a")));
                clips.add(audioClip);
                break;
        }
        return clips;
    }

}
