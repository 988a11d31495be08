/*
 * Parses a fixed Graph API album page with LoganSquare into AlbumResponse and checks that nested
 * objects map onto model fields: the album's name and count, its cover photo's first image source
 * and width, and the paging cursor.
 */
package com.galrono.mediapicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bluelinelabs.logansquare.LoganSquare;
import com.galrono.mediapicker.service.facebook.model.AlbumInfo;
import com.galrono.mediapicker.service.facebook.model.AlbumResponse;

import org.junit.Test;

/** A Graph API album page read through the mappers. */
public class FacebookModelTest {

    /**
     * Counts and sizes are JSON numbers and ids and times are strings; the album also carries an
     * "extra" object beside the fields the assertions read.
     */
    private static final String PAGE = "{\"data\":[{\"count\":12,\"cover_photo\":{\"id\":\"c1\",\"images\":["
            + "{\"source\":\"https://example.invalid/c1.jpg\",\"width\":720,\"height\":480}]},"
            + "\"created_time\":\"2024-05-01T10:00:00+0000\",\"id\":\"a1\",\"name\":\"Holidays\",\"extra\":{\"x\":1}}],"
            + "\"paging\":{\"cursors\":{\"after\":\"QUZ\",\"before\":\"QUE\"}}}";

    @Test
    public void readsAnAlbumPage() throws Exception {
        AlbumResponse page = LoganSquare.parse(PAGE, AlbumResponse.class);
        AlbumInfo album = page.data.get(0);
        assertEquals("Holidays", album.name);
        assertEquals(12, album.count);
        assertEquals("https://example.invalid/c1.jpg", album.coverPhoto.images.get(0).source);
        assertEquals(720, album.coverPhoto.images.get(0).width);
        assertEquals("QUZ", page.paging.cursors.after);
        // A page with no "paging" key leaves paging null rather than an empty object, so code
        // reading cursors must check it first.
        assertNull(LoganSquare.parse("{\"data\":[]}", AlbumResponse.class).paging);
    }
}
