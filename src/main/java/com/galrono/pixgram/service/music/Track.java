/*
 * Models one music track, either a remote preview or a local file, and decides which path to play
 * and which artwork or placeholder to show. Playback goes through getPlayablePath, which asks
 * isDownloaded, which calls getDownloadPath. That getter fills in and keeps a default path on
 * first use, so checking whether a track is playable can change what is later serialized. The
 * nested Gson adapters write and read the track as a flat JSON object under the KEY_ constants.
 * registerAdapters must be applied to a GsonBuilder before it builds a Gson for them to take
 * effect.
 */
package com.galrono.pixgram.service.music;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.galrono.pixgram.config.AppConfig;
import com.vlog.makers.R;

import java.io.File;
import java.lang.reflect.Type;

public class Track {

    private static final String TAG = Track.class.getSimpleName();

    /**
     * JSON keys shared by TrackSerializer and TrackDeserializer. Renaming one changes the stored
     * format, and JSON written under the old key is then read back with that field at its default.
     */
    private static String KEY_NAME = "name";

    private static String KEY_ALBUM_NAME = "albumName";

    private static String KEY_ARTIST = "artist";

    private static String KEY_PREVIEW_URL = "previewUrl";

    private static String KEY_ARTWORK_URL = "artworkUrl";

    private static String KEY_ALBUM_URL = "albumUrl";

    private static String KEY_TEMP_PREVIEW_PATH = "tempPreviewPath";

    private static String KEY_TRACK_BUY_URL = "trackBuyUrl";

    private static String KEY_DOWNLOAD_PATH = "mDownloadPath";

    private static String KEY_LOCAL_MUSIC = "mIsLocalMusic";

    private static String KEY_DEFAULT_ARTWORK_URL = "mDefaultArtworkUrl";

    private static String KEY_TIME_MS = "mTimeMs";

    private static String KEY_CUT_START_MS = "mCutStartMs";

    private static String KEY_CUT_END_MS = "mCutEndMs";

    private static String KEY_SOURCE = "mSource";

    private String name;
    private String album;

    private String artist;
    private String previewUrl;
    private String artworkUrl;
    private String albumUrl;
    private String tempPreviewPath;
    private String trackBuyUrl;
    private String downloadPath;
    /**
     * When true, previewUrl holds a local file path rather than a URL. The flag also picks the
     * drawable fallback in getImageUrl and getPlaceholderResId.
     */
    private boolean localMusic;
    private String defaultArtworkUrl;

    /**
     * The class has no setters for these timing and source values. The adapters carry them through
     * JSON, and they become 0 when a key is absent.
     */
    int timeMs;
    int cutStartMs;
    int cutEndMs;
    int source;

    public Track(String name, String previewUrl, String artist, String album, String artworkUrl, String trackBuyUrl) {
        this(name, previewUrl, artist, album, artworkUrl, trackBuyUrl, false);
    }

    /**
     * For a local track, previewUrl is copied into downloadPath, so getDownloadPath returns the
     * file itself instead of building a music-directory path. albumUrl, tempPreviewPath and
     * defaultArtworkUrl stay null, and the int fields stay 0.
     */
    public Track(String name, String previewUrl, String artist, String album, String artworkUrl, String trackBuyUrl, boolean localMusic) {
        this.name = name;
        this.previewUrl = previewUrl;
        this.album = album;
        this.artist = artist;
        this.artworkUrl = artworkUrl;
        this.localMusic = localMusic;
        this.trackBuyUrl = trackBuyUrl;
        if (this.localMusic) {
            this.downloadPath = this.previewUrl;
        }
    }

    public String getImageUrl() {
        return artworkUrl != null && artworkUrl.length() != 0 ? (
                localMusic ? artworkUrl : artworkUrl) :
                (localMusic ? "drawable://2131230898" : "drawable://2131230989");
    }


    /**
     * True only for remote tracks with no artwork. A local track without artwork counts as having
     * some, because getImageUrl supplies a drawable for it.
     */
    public boolean isArtworkMissing() {
        return (artworkUrl == null || artworkUrl.length() == 0) && (localMusic == false);
    }

    /**
     * ic_music is returned only when artwork is empty and the track is local; every other
     * combination gives youtube_icon_to_replaced.
     */
    public int getPlaceholderResId() {
        return artworkUrl != null && artworkUrl.length() != 0 ? R.drawable.youtube_icon_to_replaced : (localMusic ? R.drawable.ic_music : R.drawable.youtube_icon_to_replaced);
    }


    public String getName() {
        return name;
    }

    public boolean isLocal() {
        return localMusic;
    }

    public String getTitle() {
        return getName();
    }

    /** The file to play: the downloaded copy if there is one, else the preview. */
    public String getPath() {
        return getPlayablePath();
    }

    /**
     * Uses artist when album is null or empty; artist itself may be null.
     */
    public String getAlbumOrArtist() {
        return album != null && album.length() > 0 ? album : artist;
    }

    /**
     * Builds the default path once and stores it in the field, so later calls and the serializer
     * see it. Example: name "Song" gives getMusicDir() + "Song.mp3". A null name gives "null.mp3"
     * through string concatenation.
     */
    public String getDownloadPath() {
        if (downloadPath == null || downloadPath.length() == 0) {
            downloadPath = AppConfig.getMusicDir() + name + ".mp3";
        }
        return downloadPath;
    }

    public String getTrackBuyUrl() {
        return trackBuyUrl;
    }

    /**
     * Calling getDownloadPath here may set downloadPath as a side effect. The result is true only
     * when a regular file exists at that path.
     */
    public boolean isDownloaded() {
        File music = new File(getDownloadPath());
        return music.isFile() && music.exists() == true;
    }

    /**
     * Example: for a remote track whose mp3 is already in the music directory, the local file is
     * returned; otherwise previewUrl is returned, which may be null.
     */
    public String getPlayablePath() {
        return isDownloaded() == true ? getDownloadPath() : previewUrl;
    }


    /**
     * Registers a serializer and a deserializer for the same type. Gson uses them for Track only
     * in instances created from this builder afterwards.
     */
    public static void registerAdapters(GsonBuilder gsonBuilder) {
        gsonBuilder.registerTypeAdapter(Track.class, new TrackSerializer());
        gsonBuilder.registerTypeAdapter(Track.class, new TrackDeserializer());
    }

    /**
     * Null string fields are left out, so the deserializer restores them as null. localMusic and
     * the four int fields are always written, zeros included.
     */
    private static class TrackSerializer implements JsonSerializer<Track> {
        @Override
        public JsonElement serialize(Track src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject jsonObject = new JsonObject();

            if (src.name != null) {
                jsonObject.addProperty(KEY_NAME, src.name);
            }

            if(src.album != null) {
                jsonObject.addProperty(KEY_ALBUM_NAME, src.album);
            }

            if (src.artist != null) {
                jsonObject.addProperty(KEY_ARTIST, src.artist);
            }

            if (src.previewUrl != null) {
                jsonObject.addProperty(KEY_PREVIEW_URL, src.previewUrl);
            }


            if (src.artworkUrl != null) {
                jsonObject.addProperty(KEY_ARTWORK_URL, src.artworkUrl);
            }

            if (src.albumUrl != null) {
                jsonObject.addProperty(KEY_ALBUM_URL, src.albumUrl);
            }

            if(src.tempPreviewPath != null) {
                jsonObject.addProperty(KEY_TEMP_PREVIEW_PATH, src.tempPreviewPath);
            }

            if(src.trackBuyUrl != null) {
                jsonObject.addProperty(KEY_TRACK_BUY_URL, src.trackBuyUrl);
            }

            // This may be the default path that getDownloadPath derived and stored, not one set by
            // the caller.
            if(src.downloadPath != null) {
                jsonObject.addProperty(KEY_DOWNLOAD_PATH, src.downloadPath);
            }

            jsonObject.addProperty(KEY_LOCAL_MUSIC, src.localMusic);

            if (src.defaultArtworkUrl != null) {
                jsonObject.addProperty(KEY_DEFAULT_ARTWORK_URL, src.defaultArtworkUrl);
            }

            jsonObject.addProperty(KEY_TIME_MS, src.timeMs);
            jsonObject.addProperty(KEY_CUT_START_MS, src.cutStartMs);
            jsonObject.addProperty(KEY_CUT_END_MS, src.cutEndMs);
            jsonObject.addProperty(KEY_SOURCE, src.source);

            return jsonObject;
        }
    }

    /**
     * Raw JsonDeserializer; deserialize hands every call to parseTrack.
     */
    private static class TrackDeserializer implements JsonDeserializer {
        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return parseTrack(json, typeOfT, context);
        }

        /**
         * Absent keys keep their defaults of null, false or 0. Any failure, such as json not being
         * a JsonObject or a key holding JSON null or a value of the wrong type, is rethrown
         * wrapped in a JsonParseException.
         */
        public Track parseTrack(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            try {
                JsonObject jsonObject = (JsonObject) json;
                String name = null;
                String album = null;
                String artist = null;
                String previewUrl = null;
                String artworkUrl = null;
                String albumUrl = null;
                String tempPreviewPath = null;
                String trackBuyUrl = null;
                String downloadPath = null;
                boolean localMusic = false;
                int timeMs = 0;
                int cutStartMs = 0;
                int cutEndMs = 0;
                int source = 0;

                if (jsonObject.has(KEY_NAME) == true) {
                    name = jsonObject.get(KEY_NAME).getAsString();
                }

                if (jsonObject.has(KEY_ALBUM_NAME) == true) {
                    album = jsonObject.get(KEY_ALBUM_NAME).getAsString();
                }

                if (jsonObject.has(KEY_ARTIST) == true) {
                    artist = jsonObject.get(KEY_ARTIST).getAsString();
                }

                if (jsonObject.has(KEY_PREVIEW_URL) == true) {
                    previewUrl = jsonObject.get(KEY_PREVIEW_URL).getAsString();
                }

                if (jsonObject.has(KEY_ARTWORK_URL) == true) {
                    artworkUrl = jsonObject.get(KEY_ARTWORK_URL).getAsString();
                }

                if (jsonObject.has(KEY_ALBUM_URL) == true) {
                    albumUrl = jsonObject.get(KEY_ALBUM_URL).getAsString();
                }

                if(jsonObject.has(KEY_TEMP_PREVIEW_PATH) == true) {
                    tempPreviewPath = jsonObject.get(KEY_TEMP_PREVIEW_PATH).getAsString();
                }

                if(jsonObject.has(KEY_TRACK_BUY_URL) == true) {
                    trackBuyUrl = jsonObject.get(KEY_TRACK_BUY_URL).getAsString();
                }

                if(jsonObject.has(KEY_DOWNLOAD_PATH) == true) {
                    downloadPath = jsonObject.get(KEY_DOWNLOAD_PATH).getAsString();
                }

                if(jsonObject.has(KEY_LOCAL_MUSIC) == true) {
                    localMusic = jsonObject.get(KEY_LOCAL_MUSIC).getAsBoolean();
                }

                if(jsonObject.has(KEY_TIME_MS) == true) {
                    timeMs = jsonObject.get(KEY_TIME_MS).getAsInt();
                }

                if(jsonObject.has(KEY_CUT_START_MS) == true) {
                    cutStartMs = jsonObject.get(KEY_CUT_START_MS).getAsInt();
                }

                if(jsonObject.has(KEY_CUT_END_MS) == true) {
                    cutEndMs = jsonObject.get(KEY_CUT_END_MS).getAsInt();
                }

                if(jsonObject.has(KEY_SOURCE) == true) {
                    source = jsonObject.get(KEY_SOURCE).getAsInt();
                }
                // The constructor copies previewUrl into downloadPath for local tracks. The
                // assignment below then replaces it with the saved value, or with null when the
                // key was absent, in which case getDownloadPath rebuilds the default on next use.
                Track track = new Track(name, previewUrl, artist, album, artworkUrl, trackBuyUrl, localMusic);
                track.albumUrl = albumUrl;
                track.tempPreviewPath = tempPreviewPath;
                track.downloadPath = downloadPath;
                track.timeMs = timeMs;
                track.cutStartMs = cutStartMs;
                track.cutEndMs = cutEndMs;
                track.source = source;
                return track;

            } catch (Exception e) {
                throw new JsonParseException(e);
            }
        }
    }
}
