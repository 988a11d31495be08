/*
 * Holds one audio library track. The four annotated string fields are filled and written by the
 * track JSON mapper under the keys named in each annotation, and the getters derive download and
 * licence links.
 */
package com.galrono.pixgram.service.music.model;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.galrono.pixgram.config.AppConfig;

@JsonObject
public class YouTubeAudioTrack {

    @JsonField(name = "title")
    public String title;

    @JsonField(name = "artist")
    public String artist;

    @JsonField(name = "reference_vid")
    public String referenceVid;

    @JsonField(name = "album")
    public String album;

    public String getAlbum() {
        return "";
    }

    public String getDownloadUrl() {
        // The reference id goes into the configured base URL; for id "abc" this gives the base
        // followed by "audiolibrary_download?vid=abc". A null id gives "vid=null".
        return String.format(AppConfig.getYouTubeAudioBaseUrl() + "audiolibrary_download?vid=%s", referenceVid);
    }

    public String getLicenseUrl() {
        return "https://www.youtube.com/audiolibrary";
    }

    public String getAttributionText() {
        return "";
    }
}
