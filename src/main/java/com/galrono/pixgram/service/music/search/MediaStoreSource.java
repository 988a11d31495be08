/*
 * Queries Android's MediaStore audio collections for mp3, m4a and aac music, optionally filtered
 * by a search term on title, artist or album, and turns rows into local Track objects. fetchPage
 * runs PageLoader, which calls loadTracks and the limited external-only queryTracks. fetchGroups
 * runs ResultSetLoader, which calls loadTrackList and queryAllTracks; that query merges external
 * and internal rows and counts every match while keeping only pageSize tracks. Both fetches map on
 * the io scheduler, deliver on the main thread and report failures as an empty result with the
 * exception message. setQuery must run first, because the loaders read the condition's term.
 */
package com.galrono.pixgram.service.music.search;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.galrono.paging.source.GroupedResult;
import com.galrono.paging.source.PagedResult;
import com.galrono.paging.source.PagedSource;
import com.galrono.paging.source.QueryCondition;
import com.galrono.paging.util.SectionHeaders;
import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.service.music.Track;
import com.galrono.pixgram.service.music.TrackList;
import com.galrono.pixgram.service.task.ResultCallback;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class MediaStoreSource implements PagedSource<String, Track> {


    /**
     * Null until setQuery runs. A fetch before that fails inside the io mapping and reaches the
     * observer's onError.
     */
    private QueryCondition condition;

    /**
     * Loaders read columns by index: 0 id, 1 data path, 2 title, 3 artist, 4 album, 5 IS_MUSIC.
     * The last entry is a quoted string literal, so every row carries the collection's content URI
     * as a constant column; the loaders read only the first six columns.
     */
    private static final String[] internalColumns = {
        MediaStore.Audio.Media._ID,
        MediaStore.MediaColumns.DATA,
        MediaStore.Audio.AudioColumns.TITLE,
        MediaStore.Audio.AudioColumns.ARTIST,
        MediaStore.Audio.AudioColumns.ALBUM,
        MediaStore.Audio.AudioColumns.IS_MUSIC,
        "\""+ MediaStore.Audio.Media.INTERNAL_CONTENT_URI+"\"" //Uri
    };


    private static final String[] externalColumns = {
        MediaStore.Audio.Media._ID,
        MediaStore.MediaColumns.DATA,
        MediaStore.Audio.AudioColumns.TITLE,
        MediaStore.Audio.AudioColumns.ARTIST,
        MediaStore.Audio.AudioColumns.ALBUM,
        MediaStore.Audio.AudioColumns.IS_MUSIC,
        "\""+ MediaStore.Audio.Media.EXTERNAL_CONTENT_URI+"\"" //Uri
    };

    /**
     * Appends a limit query of offset then count; for example, offset 40 and count 20 give
     * "limit=40,20".
     */
    private static Uri buildExternalUri(int count, int offset) {
        return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.buildUpon().encodedQuery("limit=" + offset + "," + count).build();
    }

    /**
     * Queries only the external collection, with the limit URI, sorted by TITLE_KEY. The filter
     * combines IS_MUSIC, the three file extensions and, when query is non-empty, a title, artist
     * or album match.
     */
    public static Cursor queryTracks(Context context, int count, int offset, String query) {

        ContentResolver cr = context.getContentResolver();

        ArrayList<String> args = new ArrayList<String>();
        // Exclude non-music files.
        String[] ext = {"mp3", "m4a", "aac"};
        StringBuilder selection = new StringBuilder();
        // Example final selection without a term: (is_music != 0) AND ((_DATA LIKE ?) OR (_DATA
        // LIKE ?) OR (_DATA LIKE ?)), with arguments %.mp3, %.m4a and %.aac.
        selection.append("(" + MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0)" + " AND" + " (");
        for (int i = 0; i < ext.length; i++) {
            String e = ext[i];
            args.add("%." + e);
            if (i > 0) {
                selection.append(" OR ");
            }
            selection.append("(_DATA LIKE ?)");
        }
        selection.append(")");


        // Search query.
        boolean hasSearchQuery = (query != null) && (query.length() > 0);
        if (hasSearchQuery) {
            selection.append(" AND ((" + MediaStore.Audio.AudioColumns.TITLE + " LIKE ?) " +
                " OR (" + MediaStore.Audio.AudioColumns.ARTIST + " LIKE ?) " +
                " OR (" + MediaStore.Audio.AudioColumns.ALBUM + " LIKE ?)) ");
        }
        // Create selection arguments.
        int original_array_size = args.size();
        int array_size = args.size();
        if (hasSearchQuery) {
            array_size += 3;
        }

        // toArray copies the three extension patterns into the front of a larger array, and the
        // three LIKE slots are filled below. With term "love" the arguments become %.mp3, %.m4a,
        // %.aac, %love%, %love%, %love%. Without a term the array holds only three entries,
        // matching the three placeholders.
        String[] argsArray = args.toArray(new String[array_size]);
        if (hasSearchQuery) {
            argsArray[original_array_size] = "%" + query + "%";
            argsArray[original_array_size + 1] = "%" + query + "%";
            argsArray[original_array_size + 2] = "%" + query + "%";
        }


        Cursor external = cr.query(buildExternalUri(count, offset), externalColumns, selection.toString(), argsArray, MediaStore.Audio.AudioColumns.TITLE_KEY);
        return external;

    }

    /**
     * Applies the same selection and arguments as queryTracks to both the external and internal
     * collections, without a limit. Each cursor is sorted by TITLE_KEY, and the MergeCursor yields
     * all external rows before any internal row.
     */
    public static Cursor queryAllTracks(Context context, String query) {

        ContentResolver cr = context.getContentResolver();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri iuri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
        ArrayList<String> args = new ArrayList<String>();
        // Exclude non-music files.
        String[] ext = {"mp3", "m4a", "aac"};
        StringBuilder selection = new StringBuilder();
        selection.append("(" + MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0)" + " AND" + " (");
        for (int i = 0; i < ext.length; i++) {
            String e = ext[i];
            args.add("%." + e);
            if (i > 0) {
                selection.append(" OR ");
            }
            selection.append("(_DATA LIKE ?)");
        }
        selection.append(")");


        // Search query.
        boolean hasSearchQuery = (query != null) && (query.length() > 0);
        if (hasSearchQuery) {
            selection.append(" AND ((" + MediaStore.Audio.AudioColumns.TITLE + " LIKE ?) " +
                " OR (" + MediaStore.Audio.AudioColumns.ARTIST + " LIKE ?) " +
                " OR (" + MediaStore.Audio.AudioColumns.ALBUM + " LIKE ?)) ");
        }
        // Create selection arguments.
        int original_array_size = args.size();
        int array_size = args.size();
        if (hasSearchQuery) {
            array_size += 3;
        }

        String[] argsArray = args.toArray(new String[array_size]);
        if (hasSearchQuery) {
            argsArray[original_array_size] = "%" + query + "%";
            argsArray[original_array_size + 1] = "%" + query + "%";
            argsArray[original_array_size + 2] = "%" + query + "%";
        }


        Cursor external = cr.query(uri, externalColumns, selection.toString(), argsArray, MediaStore.Audio.AudioColumns.TITLE_KEY);
        Cursor internal = cr.query(iuri, internalColumns, selection.toString(), argsArray, MediaStore.Audio.AudioColumns.TITLE_KEY);

        return new MergeCursor(new Cursor[] {external, internal});
    }


    /**
     * queryTracks takes count before offset, and this call passes them in that order. Each row's
     * file path becomes previewUrl, and the local-track constructor also copies it into
     * downloadPath, so isDownloaded checks that file. Artwork and buy URL are empty strings. A
     * null cursor gives an empty list.
     */
    public static TrackList loadTracks(int offset, int count, String query) {

        Cursor cursor = queryTracks(PGApp.getInstance(), count, offset, query);


        TrackList ts = new TrackList();
        if (cursor != null) {
            while (cursor.moveToNext()) {

                // Repeats the selection's IS_MUSIC filter for each row. Columns are read by index,
                // so they must stay in the projection's order.
                Integer  isMusic    = cursor.getInt(5);
                if(isMusic != 0) { //music only
                    String   id         = cursor.getString(0);
                    String   data       = cursor.getString(1);
                    String   title      = cursor.getString(2);
                    String   artist     = cursor.getString(3);
                    String   album      = cursor.getString(4);

                    Track track = new Track(title, data, artist, album, "", "", true);
                    ts.addTrack(track);

                }
            }
            cursor.close();
        }
        return ts;
    }




    // Collects at most count tracks, but counts every matching one.
    public static TrackQueryResult loadTrackList(String query, int count)  {

        Cursor localCursor = queryAllTracks(PGApp.getInstance(), query);

        int totalCount = 0;
        TrackList ts = new TrackList();

        TrackQueryResult result = null;
        // A null cursor yields an empty list with a total of 0.
        if (localCursor == null) {
            result = new TrackQueryResult(ts, totalCount);
        } else {
            while (localCursor.moveToNext()) {

                Integer  isMusic    = localCursor.getInt(5);
                if(isMusic != 0) { //music only
                    String   id         = localCursor.getString(0);
                    String   data       = localCursor.getString(1);
                    String   title      = localCursor.getString(2);
                    String   artist     = localCursor.getString(3);
                    String   album      = localCursor.getString(4);

                    // Example: 50 matching rows with count 20 give the first 20 tracks in cursor
                    // order and a total of 50.
                    if(totalCount < count) {
                        Track track = new Track(title, data, artist, album, "", "", true);
                        ts.addTrack(track);
                    }
                    totalCount++;
                }
            }
            localCursor.close();

            result = new TrackQueryResult(ts, totalCount);
        }
        return result;
    }


    /**
     * Pairs the kept tracks with the number of all matching rows, which can be larger than the
     * list.
     */
    static class TrackQueryResult {

        TrackList tracks;
        int count;

        public TrackQueryResult(TrackList tracks, int count) {
            this.tracks = tracks;
            this.count = count;
        }
    }


    // paging.

    @Override
    public void setQuery(String searchTerm, Object extra, int history) {
        // Only the term is kept; extra and history are ignored by this source.
        condition = new SearchCondition(searchTerm);
    }

    @Override
    public void recycle(List<Track> items) {

    }

    @Override
    public void clear() {

    }


    /**
     * A null callback still runs the query but discards the result. Success delivers the ResultSet
     * with an empty message. Any exception delivers an empty ResultSet (total 0, start and end -1)
     * with the exception's message.
     */
    @Override
    public void fetchGroups(String searchId, int pageSize, final ResultCallback<GroupedResult<Track>> callback) {

        final ResultCallback<GroupedResult<Track>> cb = callback;
        Observer<GroupedResult<Track>> ob = new Observer<GroupedResult<Track>>() {

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                if(cb != null) {
                    cb.onResult(new ResultSet(0), e.getMessage());
                }
            }

            @Override
            public void onNext(GroupedResult<Track> result) {
                if(cb != null) {
                    cb.onResult(result, "");
                }
            }
        };


        // The loader captures the current condition now, so a later setQuery does not change a
        // fetch already in flight.
        Observable.just(searchId).map(new ResultSetLoader(condition, pageSize)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(ob);

        if(cb != null) {
            cb.onStart();
        }
    }


    /**
     * Same flow as fetchGroups, but it goes through PageLoader and loadTracks, and failures
     * deliver an empty TrackPageResult.
     */
    @Override
    public void fetchPage(String searchId, int pageNum, int pageSize, final ResultCallback<PagedResult<Track>> callback) {

        final ResultCallback<PagedResult<Track>> cb = callback;
        Observer<PagedResult<Track>> ob = new Observer<PagedResult<Track>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                if(cb != null) {
                    cb.onResult(new TrackPageResult(), e.getMessage());
                }
            }

            @Override
            public void onNext(PagedResult<Track> result) {
                if(cb != null) {
                    cb.onResult(result, "");
                }
            }
        };



        // Same ordering as in fetchGroups: onStart is called after subscribing, but it still
        // precedes delivery on the main thread.
        Observable.just(searchId).map(new PageLoader(condition, pageNum, pageSize)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(ob);

        if(cb != null) {
            cb.onStart();
        }



    }



    /**
     * start receives pageNum and range receives pageSize; fetchPage passes them to loadTracks as
     * its offset and count.
     */
    private static class PageLoader implements Func1<String, PagedResult<Track>> {

        private QueryCondition condition;
        private int range;
        private int start;

        @Override
        public PagedResult<Track> call(String searchId) {
            return fetchPage(searchId);
        }



        public PageLoader(QueryCondition condition, int pageNum, int pageSize) {
            this.start = pageNum;
            this.range = pageSize;
            this.condition = condition;
        }

        /**
         * Indexes are relative to the returned list: start is 0 and end is size minus 1, so an
         * empty page has end -1.
         */
        public PagedResult<Track> fetchPage(String searchId) {

            TrackPageResult result = new TrackPageResult();

            TrackList tracks = MediaStoreSource.loadTracks(this.start, range, this.condition.getTerm());

            List<Track> data = tracks.getTracks();
            result.tracks = data;
            result.startIndex = 0;
            result.endIndex = data.size() - 1;

            return result;
        }
    }

    private static class ResultSetLoader implements Func1<String, GroupedResult<Track>> {

        private QueryCondition condition;
        private int range;


        @Override
        public GroupedResult<Track> call(String searchId) {
            return loadResultSet(searchId);
        }

        public ResultSetLoader(QueryCondition condition, int range) {
            this.range = range;
            this.condition = condition;
        }

        /**
         * range caps how many tracks loadTrackList keeps, while the total counts every match. With
         * 50 matches and range 20, total is 50, the list holds 20 tracks, and start and end are 0
         * and 19.
         */
        public GroupedResult<Track> loadResultSet(String searchId) {

            ResultSet result = new ResultSet(0);

            TrackQueryResult srdata = MediaStoreSource.loadTrackList(this.condition.getTerm(), range);

            TrackList tracks = srdata.tracks;
            result.totalCount = srdata.count;

            List<Track> data = tracks.getTracks();
            result.tracks = data;
            result.startIndex = 0;
            result.endIndex = data.size() - 1;

            return result;
        }
    }


    /**
     * The default -1 indexes and empty list are what onError delivers.
     */
    private static class TrackPageResult implements PagedResult<Track> {

        private int startIndex;
        private int endIndex;
        private List<Track> tracks;

        public TrackPageResult() {
            this.startIndex = -1;
            this.endIndex = -1;
            this.tracks = new ArrayList<Track>();

        }

        @Override
        public int getStart() {
            return startIndex;
        }

        @Override
        public int getEnd() {
            return endIndex;
        }

        @Override
        public List<Track> getItems() {
            return tracks;
        }
    }

    /**
     * facets and positions are never assigned here, so getHeaders and getSegments return null.
     */
    private static class ResultSet implements GroupedResult<Track> {


        private SectionHeaders facets;

        private int totalCount;
        private int startIndex;
        private int endIndex;
        private List<Track> tracks;
        private List<Integer> positions;


        public ResultSet(int totalCount) {
            this.totalCount = totalCount;
            this.startIndex = -1;
            this.endIndex = -1;
            this.tracks = new ArrayList<Track>();

        }

        @Override
        public int getTotalSize() {
            return totalCount;
        }

        @Override
        public int getStart() {
            return startIndex;
        }


        @Override
        public int getEnd() {
            return endIndex;
        }


        @Override
        public List<Track> getItems() {
            return tracks;
        }

        @Override
        public List<Integer> getSegments() {
            return positions;
        }

        @Override
        public SectionHeaders getHeaders() {
            return facets;
        }
    }



}
