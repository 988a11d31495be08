/*
 * Paged source that sends every fetch to MusicManager.search with the stored term, the extra cast
 * to Genre, an empty string and 0. It wraps the returned TrackList as a grouped result or a page.
 * searchId, pageNum and pageSize are not used, so each fetch is a full search. setQuery must run
 * first, because searchCondition starts null.
 */
package com.galrono.pixgram.service.music.search;

import com.galrono.paging.source.GroupedResult;
import com.galrono.paging.source.PagedResult;
import com.galrono.paging.source.PagedSource;
import com.galrono.paging.source.QueryCondition;
import com.galrono.paging.util.SectionHeaders;
import com.galrono.pixgram.service.music.Genre;
import com.galrono.pixgram.service.music.MusicManager;
import com.galrono.pixgram.service.music.Track;
import com.galrono.pixgram.service.music.TrackList;
import com.galrono.pixgram.service.task.ResultCallback;

import java.util.ArrayList;
import java.util.List;

public class TrackSearchSource implements PagedSource<String, Track> {

    private QueryCondition searchCondition;

    @Override
    public void setQuery(String searchTerm, Object extra, int history) {
        // extra must be a Genre or null, because both fetch methods cast it; any other type throws
        // ClassCastException when a fetch runs.
        searchCondition = new SearchCondition(searchTerm, extra);
    }


    @Override
    public void recycle(List<Track> items) {

    }

    @Override
    public void clear() {

    }


    @Override
    public void fetchGroups(String searchId, int pageSize, final ResultCallback<GroupedResult<Track>> callback) {

       final ResultCallback<GroupedResult<Track>> cb = callback;
       // Only onStart and onResult are forwarded, and progress updates are dropped. With a null
       // callback the search still runs.
       MusicManager.search(searchCondition.getTerm(), "", (Genre)searchCondition.getExtra(), 0, new ResultCallback<TrackList>() {
           @Override
           public void onStart() {
                if(cb != null) {
                    cb.onStart();
                }
           }

           @Override
           public void onProgress(Long... progress) {

           }

           @Override
           public void onResult(TrackList retValue, String result) {
               if(cb != null) {

                   // The total is the list's own size, so total and item count always match.
                   // Example: 12 tracks give total 12, start 0 and end 11; an empty list gives end
                   // -1.
                   TrackResultSet resultSet = new TrackResultSet(0);
                   resultSet.totalCount = retValue.size();
                   List<Track> data = retValue.getTracks();
                   resultSet.tracks = data;
                   resultSet.startIndex = 0;
                   resultSet.endIndex = data.size() - 1;

                   cb.onResult(resultSet, result);
               }
           }
       });
    }


    @Override
    public void fetchPage(String searchId, int pageNum, int pageSize, final ResultCallback<PagedResult<Track>> callback) {

        final ResultCallback<PagedResult<Track>> cb = callback;
        MusicManager.search(searchCondition.getTerm(), "", (Genre)searchCondition.getExtra(), 0, new ResultCallback<TrackList>() {
            @Override
            public void onStart() {
                if(cb != null) {
                    cb.onStart();
                }
            }

            @Override
            public void onProgress(Long... progress) {

            }

            @Override
            public void onResult(TrackList retValue, String result) {
                if(cb != null) {
                    // The page spans the whole returned list, whatever page number was requested.
                    TrackPage page = new TrackPage();
                    List<Track> data = retValue.getTracks();
                    page.tracks = data;
                    page.startIndex = 0;
                    page.endIndex = data.size() - 1;

                    cb.onResult(page, result);
                }
            }
        });
    }


    /**
     * Default -1 indexes and an empty list stay in place only for a TrackPage that is never
     * filled.
     */
    private static class TrackPage implements PagedResult<Track> {

        private int startIndex;

        private int endIndex;

        private List<Track> tracks;

        public TrackPage() {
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
     * facets and positions are never assigned, so getHeaders and getSegments return null.
     */
    private static class TrackResultSet implements GroupedResult<Track> {


        private SectionHeaders facets;

        private int totalCount;
        private int startIndex;
        private int endIndex;
        private List<Track> tracks;
        private List<Integer> positions;


        public TrackResultSet(int totalCount) {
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
