/*
 * Builds query maps for a tracks.json endpoint under the configured base URL, fetches results as
 * RxJava Observables through Retrofit with LoganSquare JSON parsing, and converts returned tracks
 * into the app's TrackList. A caller builds options with buildQuery, passes them to rxFetch and
 * maps the result's tracks with toTrackList. The genre id is turned into a handle string, and an
 * empty handle means no genre filter.
 */
package com.galrono.pixgram.service.api;

import com.github.aurae.retrofit2.LoganSquareConverterFactory;
import com.galrono.pixgram.config.AppConfig;
import com.galrono.pixgram.service.music.Genre;
import com.galrono.pixgram.service.music.Track;
import com.galrono.pixgram.service.music.TrackList;
import com.galrono.pixgram.service.music.model.FreeMusicArchiveMusicTrack;
import com.galrono.pixgram.service.music.model.FreeMusicArchiveResult;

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

public class FreeMusicArchiveAPI2 {

    /**
     * One adapter factory shared by every Retrofit instance that createApi builds.
     */
    private static CallAdapter.Factory callAdapterFactory = RxJavaCallAdapterFactory.create();

    public static Observable<FreeMusicArchiveResult> rxFetch(@QueryMap Map<String, String> options) {
        return createApi().fetch(options);
    }

    /**
     * Builds a new Retrofit client on every call, so each rxFetch pays that setup cost.
     */
    public static FreeMusicArchiveRxJavaAPI2 createApi() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppConfig.getFmaBaseUrl())
                .addConverterFactory(LoganSquareConverterFactory.create())
                // Use RxJava callback adapter
                .addCallAdapterFactory(callAdapterFactory)
                .build();
        return retrofit.create(FreeMusicArchiveRxJavaAPI2.class);
    }

    /**
     * The download URL is the track page URL with /download appended, while the page URL itself
     * goes in as the last Track argument.
     */
    public static TrackList toTrackList(List<FreeMusicArchiveMusicTrack> mtracks) {
        TrackList ts = new TrackList();
        for (FreeMusicArchiveMusicTrack t : mtracks) {
            ts.addTrack(new Track(t.trackTitle, t.trackUrl + "/download", t.artistName, t.albumTitle, t.attribution, t.trackUrl));
        }
        return ts;
    }

    /**
     * genre must be non-null because genreHandle reads its id; pageOffset is sent as given.
     */
    public static Map<String, String> buildQuery(String text, String mood, Genre genre, int pageOffset) {
        Map<String, String> query = new HashMap<>();
        String apikey = "YOUR_FMA_API_KEY";
        query.put("api_key", apikey);
        // Null or empty text adds no search term.
        if (text != null && text.length() > 0) {
            query.put("q", text);
        }

        String gh = genreHandle(genre);
        if (gh.length() > 0) {
            query.put("genre_handle", gh);
        }
        // Each page asks for 20 tracks of at most four minutes, sorted by track_interest.
        query.put("limit", "20");
        query.put("max_duration", "00:04:00");

        query.put("sort", "track_interest");
        query.put("video", "1");
        // The commercial filter is sent only when no genre is chosen. E.g. genre id 0 yields no
        // genre_handle and commercial=1; id 13 yields genre_handle=Rock and no commercial key.
        if (gh.length() == 0) {
            query.put("commercial", "1");
        }
        query.put("page", String.valueOf(pageOffset));
        return query;
    }

    public static String genreHandle(Genre genre) {
        // Id 11 has no case and falls to the default, so like id 0 it sends no genre filter.
        switch (genre.getId()) {
            case 0:
                return "";
            case 1:
                return "Blues";
            case 2:
                return "Classical";
            case 3:
                return "Country";
            case 4:
                return "Electronic";
            case 5:
                return "Experimental";
            case 6:
                return "Folk";
            case 7:
                return "Hip-Hop";
            case 8:
                return "Instrumental";
            case 9:
                return "International";
            case 10:
                return "Jazz";
            case 12:
                return "Pop";
            case 13:
                return "Rock";
            case 14:
                return "Soul-RB";
            case 15:
                return "Spoken";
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
    public interface FreeMusicArchiveRxJavaAPI2 {
        @GET("tracks.json")
        Observable<FreeMusicArchiveResult> fetch(@QueryMap Map<String, String> query);
    }

    /**
     * Same endpoint returning a Call instead; createApi does not build this one.
     */
    public interface FreeMusicArchiveAPI2Interface {
        @GET("tracks.json")
        Call<FreeMusicArchiveResult> listTracks(@QueryMap Map<String, String> query);
    }
}
