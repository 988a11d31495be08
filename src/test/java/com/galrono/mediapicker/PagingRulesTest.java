/*
 * Checks paged loading with PagedLoader over a synchronous source of 120 strings. enqueue followed
 * by dispatchNext sends a record's first-page request through fetchGroups; its answer reports the
 * total count to the count listener and the loaded range to the data listener. A later getItem for
 * a position outside the loaded pages returns null and fetches the page holding it. ListSnapshot's
 * header queries are checked on their own, and MediaPageSource is read over FakeMediaStore to
 * check day headers and segment ends.
 */
package com.galrono.mediapicker;

import static com.galrono.pixgram.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galrono.mediapicker.model.Album;
import com.galrono.mediapicker.model.MediaListItem;
import com.galrono.mediapicker.paging.MediaPageSource;
import com.galrono.paging.ListSnapshot;
import com.galrono.paging.PagedLoader;
import com.galrono.paging.source.CountListener;
import com.galrono.paging.source.DataListener;
import com.galrono.paging.source.GroupedResult;
import com.galrono.paging.source.PagedResult;
import com.galrono.paging.source.PagedSource;
import com.galrono.paging.util.SectionHeaders;
import com.galrono.pixgram.service.task.ResultCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Paged loading: chunks by page, the fetch of a page not yet loaded, day headers and segments. */
@RunWith(RobolectricTestRunner.class)
public class PagingRulesTest {

    /** 120 plain items, "item0".."item119", served a page at a time. */
    private static class ListSource implements PagedSource<String, String> {
        /**
         * Start of every fetchPage call in order, so tests can show each page was asked for once
         * and from its page start.
         */
        final List<Integer> pageStarts = new ArrayList<>();

        public void setQuery(String term, Object extra, int scope) {}

        public void clear() {}

        public void recycle(List<String> items) {}

        /**
         * The first page always starts at 0 with a total of 120 and no headers or segments, and
         * the callback runs before this method returns.
         */
        public void fetchGroups(String record, final int pageSize, ResultCallback<GroupedResult<String>> callback) {
            final List<String> items = items(0, pageSize);
            callback.onResult(new GroupedResult<String>() {
                public int getTotalSize() { return 120; }
                public List<Integer> getSegments() { return null; }
                public SectionHeaders getHeaders() { return null; }
                public int getStart() { return 0; }
                // End is inclusive: a page of 50 ends at 49.
                public int getEnd() { return pageSize - 1; }
                public List<String> getItems() { return items; }
            }, "");
        }

        public void fetchPage(String record, final int start, final int pageSize, ResultCallback<PagedResult<String>> callback) {
            pageStarts.add(start);
            final List<String> items = items(start, pageSize);
            callback.onResult(new PagedResult<String>() {
                public int getStart() { return start; }
                // End comes from the items actually returned, so a fetch from 100 ends at 119, not
                // 149.
                public int getEnd() { return start + items.size() - 1; }
                public List<String> getItems() { return items; }
            }, "");
        }

        private static List<String> items(int start, int count) {
            List<String> out = new ArrayList<>();
            // Stops at 120: items(100, 50) gives item100..item119.
            for (int i = start; i < Math.min(120, start + count); i++) out.add("item" + i);
            return out;
        }
    }

    @Test
    public void firstPageComesWithTheCountAndLaterPagesOnDemand() throws Exception {
        ListSource source = new ListSource();
        final PagedLoader<String, String> loader = new PagedLoader<>(source);
        // -1 until the count arrives.
        final int[] count = {-1};
        final List<int[]> ranges = new ArrayList<>();
        loader.setDataListener(new DataListener<String>() {
            public void onRangeLoaded(String record, int from, int to, String error) {
                ranges.add(new int[]{from, to});
            }
        });
        // The count listener is set before dispatchNext sends the first request, so the count of
        // 120 is not missed.
        loader.enqueue("r").setHeaderListener(new CountListener<String>() {
            public void onCountLoaded(String record, int c) {
                count[0] = c;
            }
        }).dispatchNext();
        waitUntil(() -> count[0] == 120 && !ranges.isEmpty());
        // The first range is 0..49 inclusive, one page of 50.
        assertEquals(0, ranges.get(0)[0]);
        assertEquals(49, ranges.get(0)[1]);

        final ListSnapshot<String> snapshot = loader.findChunkList("r");
        // item10 is in the loaded first page and comes back at once.
        assertEquals("item10", loader.getItem(snapshot, "r", 10, true));
        // position 75 is in the second page (50..99): not there yet, so it is fetched from 50
        assertNull(loader.getItem(snapshot, "r", 75, true));
        waitUntil(() -> ranges.size() == 2);
        // Only the second page was fetched, and from 50 rather than 75.
        assertEquals(Arrays.asList(50), source.pageStarts);
        assertEquals(50, ranges.get(1)[0]);
        assertEquals(99, ranges.get(1)[1]);
        assertEquals("item75", loader.getItem(snapshot, "r", 75, true));
        // the last, short page
        assertNull(loader.getItem(snapshot, "r", 110, true));
        waitUntil(() -> ranges.size() == 3);
        assertEquals("item119", loader.getItem(snapshot, "r", 119, false));
    }

    @Test
    public void eachFirstPageIsStoredUnderItsOwnRecord() throws Exception {
        // the first pages of "a" and "b" are both asked for before "a" answers
        final Map<String, ResultCallback<GroupedResult<String>>> asked = new HashMap<>();
        ListSource source = new ListSource() {
            @Override
            public void fetchGroups(String record, int pageSize, ResultCallback<GroupedResult<String>> callback) {
                asked.put(record, callback);
            }
        };
        final PagedLoader<String, String> loader = new PagedLoader<>(source);
        final List<String> counted = new ArrayList<>();
        loader.setHeaderListener(new CountListener<String>() {
            public void onCountLoaded(String record, int c) {
                counted.add(record);
            }
        });
        // Each dispatchNext sends one queued record's first request; neither is answered yet.
        loader.enqueue("a").enqueue("b");
        loader.dispatchNext();
        loader.dispatchNext();
        // Answers only a's request, running the plain ListSource fetch with a's held callback.
        new ListSource().fetchGroups("a", 50, asked.get("a"));
        waitUntil(() -> !counted.isEmpty());
        // Only a was counted, its page is stored under a, and b stays unknown until its own
        // answer, so an answer is never filed under another pending record.
        assertEquals(Arrays.asList("a"), counted);
        assertEquals("item10", loader.getItem(loader.findChunkList("a"), "a", 10, false));
        assertNull(loader.findChunkList("b"));
    }

    @Test
    public void headerNavigation() {
        // Seven rows with headers at 0 and 4 and one segment ending at 6.
        ListSnapshot<String> s = new ListSnapshot<>();
        SectionHeaders headers = new SectionHeaders();
        headers.add(0);
        headers.add(4);
        s.setSize(7);
        s.setHeaders(headers);
        s.setSegments(Arrays.asList(6));
        assertTrue(s.isHeader(4));
        // findHeaderPosition returns the header at or before a row: 3 gives 0, and a header row
        // gives itself.
        assertEquals(0, s.findHeaderPosition(3));
        assertEquals(4, s.findHeaderPosition(4));
        // The header before row 5 is 4 and the one after row 1 is 4; after row 5 there is none, so
        // -1.
        assertEquals(4, s.getPreviousHeaderPosition(5));
        assertEquals(4, s.getNextHeaderPosition(1));
        assertEquals(-1, s.getNextHeaderPosition(5));
        // The one segment covers rows 0..6, so row 5's segment starts at 0.
        assertEquals(0, s.startIndexOf(5));
    }

    @Test
    public void anAlbumIsGroupedByDayWithSegmentsOfFiftyMedia() throws Exception {
        FakeMediaStore.install();
        Calendar c = Calendar.getInstance();
        // 30 photos on May 2, then 25 on May 1, newest first
        for (int i = 0; i < 55; i++) {
            c.set(2024, Calendar.MAY, i < 30 ? 2 : 1, 12, 0, 0);
            c.add(Calendar.MINUTE, -i);
            FakeMediaStore.insert("/sdcard/p" + i + ".jpg", "1001", "Camera", c.getTimeInMillis(), 0);
        }
        final GroupedResult<MediaListItem>[] result = new GroupedResult[1];
        new MediaPageSource().fetchGroups(new Album("Camera", "1001", null, 55, null, null), 50,
                new ResultCallback<GroupedResult<MediaListItem>>() {
                    public void onStart() {}
                    public void onProgress(Long... progress) {}
                    public void onResult(GroupedResult<MediaListItem> data, String message) {
                        result[0] = data;
                    }
                });
        waitUntil(() -> result[0] != null);
        GroupedResult<MediaListItem> r = result[0];
        // 55 photos and 2 day headers
        assertEquals(57, r.getTotalSize());
        assertTrue(r.getHeaders().get(0));
        // Header at 0, the first day's 30 photos at 1..30, the second day's header at 31.
        assertTrue(r.getHeaders().get(31));
        assertEquals(2, r.getHeaders().cardinality());
        // the 50th photo sits at 51 (two headers before it); the rest end at 56
        assertEquals(Arrays.asList(51, 56), r.getSegments());
        // the first page: 50 photos and their headers
        assertEquals(52, r.getItems().size());
        assertTrue(r.getItems().get(31).isHeader());
        // Row 32 is the first photo of the older day, p30.
        assertEquals("/sdcard/p30.jpg", r.getItems().get(32).getImageUrl());
    }
}
