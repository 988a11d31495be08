/*
 * Loads an album's photos from FacebookService page by page for a paging framework, away from the
 * main thread. Both fetch methods wrap the album in a one-item Observable and map it through a
 * loader on an IO scheduler. They then hand the outcome to the callback on the Android main
 * thread. A failure still reaches the callback, as an empty result with the exception's message.
 * fetchPage returns a slice starting at any offset, while fetchGroups always returns the first
 * slice as one PageResult.
 */
package com.galrono.mediapicker.paging;

import com.galrono.paging.source.GroupedResult;
import com.galrono.paging.source.PagedResult;
import com.galrono.paging.source.PagedSource;
import com.galrono.paging.source.QueryCondition;
import com.galrono.paging.util.SectionHeaders;
import com.galrono.mediapicker.model.Album;
import com.galrono.mediapicker.model.MediaListItem;
import com.galrono.mediapicker.service.facebook.FacebookService;
import com.galrono.pixgram.service.task.ResultCallback;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Paged source for medias
 */

public class PagedMediaSource implements PagedSource<Album, MediaListItem> {

    /**
     * Starts with an empty term; each fetch hands the query current at that moment to its loader,
     * so a later setQuery leaves fetches already started unchanged.
     */
    private QueryCondition query = new SearchQuery("");

    @Override
    public void setQuery(String term, Object extra, int operation) {
        // Only the term is kept; extra and operation are not stored.
        query = new SearchQuery(term);
    }

    @Override
    public void recycle(List<MediaListItem> list) {
    }

    @Override
    public void clear() {

    }

    @Override
    public void fetchPage(Album bucket, int offset, int range, final ResultCallback<PagedResult<MediaListItem>> cb) {
        Observer<PagedResult<MediaListItem>> subscriber = new Observer<PagedResult<MediaListItem>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                if (cb != null) {
                    // On failure the callback gets an empty SearchPageResult, with start and end
                    // at -1, and the exception's message, which Throwable allows to be null.
                    cb.onResult(new SearchPageResult(), e.getMessage());
                }
            }

            @Override
            public void onNext(PagedResult<MediaListItem> result) {
                if (cb != null) {
                    // Success is reported with an empty message string.
                    cb.onResult(result, "");
                }
            }
        };

        // subscribeOn moves the loader, and with it the synchronous fetchPhotos call, onto an IO
        // thread; observeOn delivers onNext and onError on the main thread. A null bucket fails
        // inside the loader and arrives as onError.
        Observable.just(bucket)
                .map(new SearchPageLoader(query, offset, range))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        // onStart runs only after the subscription is set up; results are posted to the main
        // thread, so a caller on that thread sees onStart before onResult.
        if (cb != null) {
            cb.onStart();
        }
    }

    /**
     * Always reads from offset 0; the end is min(album media count, range) minus one, whatever
     * fetchPhotos returned: 7 media with range 20 give 0..6, and 50 media give 0..19.
     */
    @Override
    public void fetchGroups(Album bucket, int range, final ResultCallback<GroupedResult<MediaListItem>> cb) {
        Observer<GroupedResult<MediaListItem>> subscriber = new Observer<GroupedResult<MediaListItem>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                if (cb != null) {
                    // The fallback PageResult has total 0, start and end at -1, and an empty item
                    // list.
                    cb.onResult(new PageResult(0), e.getMessage());
                }
            }

            @Override
            public void onNext(GroupedResult<MediaListItem> result) {
                if (cb != null) {
                    cb.onResult(result, "");
                }
            }
        };

        Observable.just(bucket)
                .map(new PageLoader(query, range))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        if (cb != null) {
            cb.onStart();
        }
    }

    /**
     * Pairs the fetched list with the album's media count (total) and the number of positions the
     * page spans (size).
     */
    private static class PageData {

        List<MediaListItem> items;
        int total;
        int size;

        public PageData(List<MediaListItem> items, int total) {
            this.items = items;
            this.total = total;
            this.size = total;
        }
    }

    /**
     * Runs on the calling thread, which is the IO thread in both pipelines; the list built for the
     * constructor is replaced by the fetched one.
     */
    private static PageData fetchPage(Album album, int offset, int range) {
        PageData data = new PageData(new ArrayList<MediaListItem>(), album.getMediaCount());

        List<MediaListItem> list = FacebookService.fetchPhotos(album.getBucketId(), offset, range);
        data.total = album.getMediaCount();
        // size is the smaller of total and range: total 12 with range 20 gives 12, and total 50
        // gives 20; offset plays no part.
        data.size = data.total < range ? data.total : range;
        data.items = list;

        return data;
    }

    /**
     * call casts its raw input to Album, which matches because the Observable emits only the
     * bucket.
     */
    private static class PageLoader implements Func1 {

        private int range;
        private QueryCondition condition;

        @Override
        public Object call(Object o) {
            return load((Album) o);
        }

        public PageLoader(QueryCondition condition, int range) {
            this.range = range;
            this.condition = condition;
        }

        public GroupedResult<MediaListItem> load(Album bucket) {
            PageResult result = new PageResult(0);

            PageData srdata = PagedMediaSource.fetchPage(bucket, 0, range);
            result.total = srdata.total;
            List<MediaListItem> data = srdata.items;
            result.items = data;
            result.offset = 0;
            result.lastIndex = srdata.size - 1;

            return result;
        }
    }

    /**
     * PageLoader writes these private fields directly, which Java allows between nested classes of
     * one outer class.
     */
    private static class PageResult implements GroupedResult<MediaListItem> {

        private int total;
        private int offset;
        private int lastIndex;
        private List<MediaListItem> items;
        private List<Integer> keys;
        private SectionHeaders cursor;

        public PageResult(int total) {
            this.total = total;
            this.lastIndex = -1;
            this.offset = -1;
            this.items = new ArrayList<>();
        }

        @Override
        public int getTotalSize() {
            return total;
        }

        @Override
        public int getStart() {
            return offset;
        }

        @Override
        public int getEnd() {
            return lastIndex;
        }

        @Override
        public List<MediaListItem> getItems() {
            return this.items;
        }

        @Override
        public List<Integer> getSegments() {
            return this.keys;
        }

        @Override
        public SectionHeaders getHeaders() {
            return this.cursor;
        }
    }

    private static class SearchPageResult implements PagedResult<MediaListItem> {

        private int end = -1;
        private int start = -1;
        private List<MediaListItem> items = new ArrayList<>();

        public SearchPageResult() {
        }

        @Override
        public int getStart() {
            return start;
        }

        @Override
        public int getEnd() {
            return end;
        }

        @Override
        public List<MediaListItem> getItems() {
            return items;
        }
    }

    private static class SearchPageLoader implements Func1 {

        private int start;
        private int range;
        private QueryCondition condition;

        @Override
        public Object call(Object o) {
            return load((Album) o);
        }

        public SearchPageLoader(QueryCondition condition, int start, int range) {
            this.start = start;
            this.range = range;
            this.condition = condition;
        }

        public PagedResult<MediaListItem> load(Album bucket) {
            SearchPageResult result = new SearchPageResult();

            List<MediaListItem> wrappers = FacebookService.fetchPhotos(bucket.getBucketId(), start, range);
            result.items = wrappers;
            // When no items come back, end falls one below start: start 40 gives 39, so an end
            // below start means an empty page.
            result.start = start;
            // end is the last fetched index: start 40 with range 20 gives 40..59 when 20 items
            // come back, and 40..44 when only 5 do.
            result.end = (start + wrappers.size() - 1);

            return result;
        }
    }
}
