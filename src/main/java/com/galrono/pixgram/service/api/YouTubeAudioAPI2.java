/*
 * Follows the same pattern for an audioswap_ajax endpoint: buildQuery turns search text, genre and
 * page into query parameters, rxFetch issues the GET through a Retrofit client with LoganSquare
 * parsing and an RxJava adapter, and toTrackList maps results into TrackList entries. Without a
 * genre the request sends a featured keyword instead of a genre filter. Every query carries a
 * sequence number from a static counter shared by all callers.
 */
package com.galrono.pixgram.service.api;

import com.github.aurae.retrofit2.LoganSquareConverterFactory;
import com.galrono.pixgram.config.AppConfig;
import com.galrono.pixgram.service.music.Genre;
import com.galrono.pixgram.service.music.Track;
import com.galrono.pixgram.service.music.TrackList;
import com.galrono.pixgram.service.music.model.YouTubeAudioResult;
import com.galrono.pixgram.service.music.model.YouTubeAudioTrack;

import rx.Observable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public class YouTubeAudioAPI2 {

    private static String[] genreNames = {
            "Alternative & Punk",
            "Ambient",
            "Cinematic",
            "Classical",
            "Country & Folk",
            "Dance & Electronic",
            "Hip Hop & Rap",
            "Holiday",
            "Jazz & Blues",
            "Pop",
            "R&B & Soul",
            "Reggae"
    };
    private static CallAdapter.Factory callAdapterFactory = RxJavaCallAdapterFactory.create();
    /**
     * Sent as kw whenever the genre maps to an empty handle.
     */
    private static String featuredKeyword = "_audiolibrary_featured";
    /**
     * Incremented once per buildQuery call across all callers; the value before the increment is
     * sent, so the first query has qid 0.
     */
    private static int queryId = 0;

    public static Observable<YouTubeAudioResult> rxFetch(@QueryMap Map<String, String> options) {
        return createApi().fetch(options);
    }

    /**
     * Builds a new Retrofit client per call, reusing the shared adapter factory.
     */
    public static YouTubeAudioRxJavaAPI createApi() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppConfig.getYouTubeAudioBaseUrl())
                .addConverterFactory(LoganSquareConverterFactory.create())
                // Use RxJava callback adapter
                .addCallAdapterFactory(callAdapterFactory)
                .build();
        return retrofit.create(YouTubeAudioRxJavaAPI.class);
    }

    public static TrackList toTrackList(List<YouTubeAudioTrack> mtracks) {
        TrackList ts = new TrackList();
        for (YouTubeAudioTrack t : mtracks) {
            // Download URL, album, attribution and license URL come from YouTubeAudioTrack methods
            // rather than raw fields.
            ts.addTrack(new Track(t.title, t.getDownloadUrl(), t.artist, t.getAlbum(), t.getAttributionText(), t.getLicenseUrl()));
        }
        return ts;
    }

    /**
     * genre must be non-null. E.g. genre id 4 or 5 both give g=Dance & Electronic, while id 0
     * gives kw=_audiolibrary_featured and no g.
     */
    public static Map<String, String> buildQuery(String text, String mood, Genre genre, int pageOffset) {
        Map<String, String> query = new HashMap<>();
        String gh = genreHandle(genre);

        query.put("action_get_tracks", "1");
        if (gh.length() > 0) {
            query.put("g", gh);
        } else {
            query.put("kw", featuredKeyword);
        }
        // Text search is sent alongside either g or kw.
        if (text != null && text.length() > 0) {
            query.put("q", text);
        }
        // These keys are the same on every request; only q, g, kw, p and qid vary.
        query.put("minl", "10");
        query.put("maxl", "240");
        query.put("ads", "false");
        query.put("dl", "true");
        query.put("s", "music");
        query.put("minlt", "0");
        query.put("maxlt", "2");
        query.put("mr", "30");
        query.put("p", String.valueOf(pageOffset));
        query.put("qid", String.valueOf(queryId++));
        query.put("sh", "true");
        return query;
    }

    public static String genreHandle(Genre genre) {
        // Several ids share a handle (1 and 10, 3 and 6, 4 and 5); id 11 and any unknown id fall
        // to the default empty handle.
        switch (genre.getId()) {
            case 0:
                return "";
            case 1:
                return "Jazz & Blues";
            case 2:
                return "Classical";
            case 3:
                return "Country & Folk";
            case 4:
                return "Dance & Electronic";
            case 5:
                return "Dance & Electronic";
            case 6:
                return "Country & Folk";
            case 7:
                return "Hip Hop & Rap";
            case 8:
                return "Instrumental";
            case 9:
                return "International";
            case 10:
                return "Jazz & Blues";
            case 12:
                return "Pop";
            case 13:
                return "Rock";
            case 14:
                return "R&B & Soul";
            case 15:
                return "Reggae";
            case 16:
                return "Holiday";
            default:
                return "";
        }
    }

    /**
     * Retrofit implements this interface; the returned Observable performs the GET when
     * subscribed.
     */
    public interface YouTubeAudioRxJavaAPI {
        @GET("audioswap_ajax")
        Observable<YouTubeAudioResult> fetch(@QueryMap Map<String, String> query);
    }

    /**
     * Same endpoint returning a Call instead; createApi does not build this one.
     */
    public interface YouTubeAudioAPI {
        @GET("audioswap_ajax")
        Call<YouTubeAudioResult> listTracks(@QueryMap Map<String, String> query);
    }
}
