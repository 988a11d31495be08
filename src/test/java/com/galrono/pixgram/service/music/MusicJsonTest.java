package com.galrono.pixgram.service.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.bluelinelabs.logansquare.LoganSquare;
import com.galrono.pixgram.service.music.model.FreeMusicArchiveResult;
import com.galrono.pixgram.service.music.model.YouTubeAudioResult;
import com.galrono.pixgram.service.photo.model.PhotoModel;
import com.galrono.pixgram.service.photo.model.PhotoSelectionModel;
import com.galrono.pixgram.service.photo.model.RoiModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The JSON the music servers answer, and the saved photo selection, through the app's mappers. */
@RunWith(RobolectricTestRunner.class)
public class MusicJsonTest {

    @Test
    public void parsesBothMusicServerAnswers() throws Exception {
        FreeMusicArchiveResult fma = LoganSquare.parse("{\"dataset\":[{\"track_id\":\"7\",\"track_title\":\"Piano\","
                + "\"track_url\":\"http://h/t/7\",\"artist_name\":\"Ann\",\"album_title\":\"Dawn\",\"track_image_file\":\"\"}]}",
                FreeMusicArchiveResult.class);
        assertEquals(1, fma.dataset.size());
        assertEquals("Piano", fma.dataset.get(0).trackTitle);
        assertEquals("http://h/t/7", fma.dataset.get(0).trackUrl);

        YouTubeAudioResult yt = LoganSquare.parse("{\"tracks\":[{\"title\":\"Quiet\",\"artist\":\"Lee\","
                + "\"reference_vid\":\"v1\",\"album\":\"\"}],\"other\":{\"x\":[1,2]}}", YouTubeAudioResult.class);
        assertEquals("v1", yt.tracks.get(0).referenceVid);
        assertTrue(yt.tracks.get(0).getDownloadUrl().endsWith("audiolibrary_download?vid=v1"));
    }

    @Test
    public void photoSelectionRoundTripKeepsNestedPhotosAndRoi() throws Exception {
        PhotoSelectionModel sel = new PhotoSelectionModel();
        sel.version = 2;
        sel.num = 1;
        PhotoModel photo = new PhotoModel();
        photo.uri = "content://media/1";
        photo.createdTime = 1234567890123L;
        photo.selected = true;
        photo.scaleType = ImageView.ScaleType.CENTER_CROP;
        photo.suppMatrix = Arrays.asList(1f, 0.5f);
        photo.roi = new RoiModel();
        photo.roi.x = 0.25f;
        photo.roi.y2 = 0.75f;
        photo.roi.imageWidth = 640;
        photo.roi.isRoiAdjustedByUser = true;
        sel.photos = Arrays.asList(photo);

        PhotoSelectionModel back = LoganSquare.parse(LoganSquare.serialize(sel), PhotoSelectionModel.class);
        assertEquals(2, back.version);
        assertEquals(1, back.num);
        PhotoModel p = back.photos.get(0);
        assertEquals("content://media/1", p.uri);
        assertEquals(1234567890123L, p.createdTime);
        assertTrue(p.selected);
        assertEquals(ImageView.ScaleType.CENTER_CROP, p.scaleType);
        assertFalse(p.reloaded);
        assertEquals(Arrays.asList(1f, 0.5f), p.suppMatrix);
        assertEquals(0.25f, p.roi.x, 0f);
        assertEquals(0.75f, p.roi.y2, 0f);
        assertEquals(640, p.roi.imageWidth);
        assertTrue(p.roi.isRoiAdjustedByUser);
    }
}
