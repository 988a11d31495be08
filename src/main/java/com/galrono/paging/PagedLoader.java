/*
 * Loads items of keyed records from a PagedSource into per-record ListSnapshot objects and reports
 * loaded ranges to listeners. A record first goes through enqueue and dispatchNext, whose group
 * fetch sets the total size, segments and headers and stores the first page. Later reads through
 * getItem call fetchChunk for missing positions, which runs one page fetch at a time and remembers
 * at most one far-away position to fetch next. Results become chunks on an io thread, and
 * listeners are called on the Android main thread. recordInfos and chunkLists are accessed under
 * lock from both threads.
 */
package com.galrono.paging;

import android.util.Pair;

import com.galrono.paging.source.CountListener;
import com.galrono.paging.source.DataListener;
import com.galrono.paging.source.GroupedResult;
import com.galrono.paging.source.PagedResult;
import com.galrono.paging.source.PagedSource;
import com.galrono.paging.util.SectionHeaders;
import com.galrono.pixgram.service.task.ResultCallback;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class PagedLoader<recordType, instanceType> {
    private static final int pageSize = PagingConfig.pageSize;
    /**
     * Monitor for recordInfos and chunkLists, which are written on io threads and read by callers
     * of findChunkList.
     */
    private final Boolean lock = true;
    private final int noPosition = -1;
    private PagedSource<recordType, instanceType> querier;
    private ArrayDeque<RangeRequest> pendingQueue;
    private ArrayDeque<RangeRequest> inFlightQueue;
    /**
     * Keyed by RecordInfo, which defines no equals or hashCode, so a lookup only succeeds with the
     * same instance reached through recordInfos.
     */
    private HashMap<RecordInfo, ListSnapshot<instanceType>> chunkLists;
    private HashMap<recordType, RecordInfo> recordInfos;
    private DataListener<recordType> dataListener;
    private CountListener<recordType> headerListener;
    /**
     * Set while a page fetch runs and cleared on a result, an error or a null result; it limits
     * fetchChunk to one request at a time.
     */
    private boolean loading = false;
    /**
     * Position that started the latest page fetch; notePendingPosition measures distance from it.
     */
    private int lastRequestPosition = 0;
    private int pendingPosition = noPosition;

    public PagedLoader(PagedSource<recordType, instanceType> pagedSource) {
        querier = pagedSource;
        pendingQueue = new ArrayDeque<RangeRequest>();
        inFlightQueue = new ArrayDeque<RangeRequest>();
        chunkLists = new HashMap<RecordInfo, ListSnapshot<instanceType>>();
        recordInfos = new HashMap<recordType, RecordInfo>();
    }

    public void clear() {
        querier.clear();
    }

    public PagedLoader<recordType, instanceType> enqueue(recordType rType) {
        RangeRequest request = new RangeRequest(rType, 0, 0);
        pendingQueue.addLast(request);

        return this;
    }

    public void dispatchNext() {
        // Throws NoSuchElementException when nothing is pending, so enqueue must come first;
        // requests are sent in enqueue order.
        final RangeRequest request = pendingQueue.removeFirst();
        inFlightQueue.addLast(request);
        querier.fetchGroups(request.getRecord(),
                pageSize,
                new ResultCallback<GroupedResult<instanceType>>() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onProgress(Long... params) {
                    }

                    @Override
                    public void onResult(GroupedResult<instanceType> retValue, String errorMessage) {
                        // A result that arrives after the in-flight queue has emptied is dropped.
                        if (inFlightQueue.size() == 0) {
                            // TODO: something wrong happened
                            return;
                        }

                        // Removes the request this callback was dispatched for, so each result
                        // is matched to its own request.
                        inFlightQueue.remove(request);
                        // For a null result the request is still removed above, but no listener is
                        // called.
                        if (retValue != null) {
                            Observable.just(retValue)
                                    .map(new Func1<GroupedResult<instanceType>, ResultWindow>() {
                                        @Override
                                        public ResultWindow call(GroupedResult<instanceType> result) {
                                            // store range
                                            updateRecord(request.getRecord(), result.getTotalSize(),
                                                    result.getSegments(), result.getHeaders());
                                            // Runs after updateRecord, which registers the
                                            // snapshot that storeChunk reads; the first page is
                                            // stored at position 0 with a size taken from the
                                            // result bounds, so start 0 and end 49 give 50.
                                            Pair<Integer, Integer> rangePos = storeChunk(
                                                    request.getRecord(),
                                                    0, 0, pageSize,
                                                    result.getEnd() - result.getStart() + 1,
                                                    result.getItems());

                                            // apply range position; each result gets its own window
                                            ResultWindow window = new ResultWindow();
                                            window.setRange(rangePos);
                                            window.setTotal(result.getTotalSize());

                                            return window;
                                        }
                                    })
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Observer<ResultWindow>() {
                                        @Override
                                        public void onCompleted() {

                                        }

                                        @Override
                                        public void onError(Throwable e) {

                                        }

                                        @Override
                                        public void onNext(ResultWindow notifier) {
                                            // single thread
                                            if (headerListener != null) {
                                                // Reports the count before the range, both taken
                                                // from the window built on the io thread.
                                                headerListener.onCountLoaded(request.record, notifier.getTotal());
                                            }

                                            if (dataListener != null) {
                                                dataListener.onRangeLoaded(
                                                        request.record,
                                                        notifier.getFirst(),
                                                        notifier.getLast(),
                                                        null);
                                            }
                                        }
                                    });
                        }
                    }
                });
    }

    /**
     * Returns null when the snapshot is missing, empty or lacks the position, and in that case
     * asks fetchChunk for the page if shouldFetch is set; callers learn of the load through the
     * data listener.
     */
    public instanceType getItem(ListSnapshot<instanceType> snapshot,
                                recordType rType,
                                int position,
                                boolean shouldFetch) {

        if (snapshot == null || snapshot.isEmpty() || !snapshot.contains(position)) {
            if (shouldFetch) {
                this.fetchChunk(snapshot, rType, position);
            }
            return null;
        }

        return snapshot.get(position);
    }

    private boolean isLoading() {
        return loading;
    }

    private void notePendingPosition(int position) {
        // TODO : should be throttled to reduce the request
        if (Math.abs(position - lastRequestPosition) > pageSize) {
            pendingPosition = position;
        }
    }

    private boolean hasPendingPosition() {
        return pendingPosition != noPosition;
    }

    /**
     * Carries the stored virtual range, plus the total count for group results, from the io-thread
     * map step to the main-thread observer.
     */
    private class ResultWindow {
        int total = 0;
        int first = 0;
        int last = 0;

        public int getTotal() {
            return total;
        }

        public int getFirst() {
            return first;
        }

        public int getLast() {
            return last;
        }

        public void setRange(Pair<Integer, Integer> range) {
            first = range.first;
            last = range.second;
        }

        public void setTotal(int t) {
            total = t;
        }
    }

    private void fetchChunk(final ListSnapshot<instanceType> snapshot,
                            final recordType rType,
                            final int position) {

        // While a fetch runs, the position is only noted, so overlapping reads never start a
        // second fetch.
        if (isLoading()) {
            notePendingPosition(position);
            return;
        }

        final int startPos;
        if (snapshot == null) {
            startPos = 0;
        } else {
            // With no snapshot the fetch starts at 0; otherwise the snapshot picks the start for
            // the position.
            startPos = snapshot.startIndexOf(position);
        }

        // Set before the fetch so that reads arriving while it runs become pending positions.
        loading = true;
        lastRequestPosition = position;

        querier.fetchPage(rType, startPos, pageSize,
                new ResultCallback<PagedResult<instanceType>>() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onProgress(Long... params) {

                    }

                    @Override
                    public void onResult(PagedResult<instanceType> retValue, String errorMessage) {
                        if (retValue != null) {
                            Observable.just(retValue)
                                    .map(new Func1<PagedResult<instanceType>, ResultWindow>() {
                                        @Override
                                        public ResultWindow call(PagedResult<instanceType> result) {
                                            // The same startPos serves as page start and chunk
                                            // start, so the real and virtual starts match unless
                                            // the snapshot already queued a range for it.
                                            Pair<Integer, Integer> rangePos = storeChunk(rType, startPos, startPos,
                                                    pageSize, result.getEnd() - result.getStart() + 1,
                                                    result.getItems());

                                            ResultWindow window = new ResultWindow();
                                            window.setRange(rangePos);

                                            return window;
                                        }
                                    })
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Observer<ResultWindow>() {
                                        @Override
                                        public void onCompleted() {

                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            loading = false;
                                        }

                                        @Override
                                        public void onNext(ResultWindow notifier) {
                                            // single thread
                                            loading = false;

                                            if (dataListener != null) {
                                                dataListener.onRangeLoaded(
                                                        rType,
                                                        notifier.getFirst(),
                                                        notifier.getLast(),
                                                        null);
                                            }

                                            if (hasPendingPosition()) {
                                                // Cleared before the call so that a position noted
                                                // during the next fetch is not wiped; the retry
                                                // reuses the snapshot captured by the first call.
                                                int pending = pendingPosition;
                                                pendingPosition = noPosition;
                                                fetchChunk(snapshot, rType, pending);
                                            }
                                        }
                                    });
                        } else {
                            // A null result clears the flag without notifying listeners or
                            // retrying a pending position.
                            loading = false;
                        }
                    }
                });
    }

    /**
     * Returns null until the record has been through updateRecord, since no RecordInfo exists for
     * it before then.
     */
    public ListSnapshot<instanceType> findChunkList(recordType rType) {
        synchronized (lock) {
            RecordInfo k = recordInfos.get(rType);
            if (k == null) return null;
            else return chunkLists.get(k);
        }
    }

    private void storeChunkList(recordType rType, ListSnapshot<instanceType> snapshot) {
        synchronized (lock) {
            RecordInfo k = recordInfos.get(rType);
            // Stores nothing for a record without a RecordInfo, which is why updateRecord calls
            // updateRecordSize first.
            if (k != null) {
                chunkLists.put(k, snapshot);
            }
        }
    }

    private ListSnapshot<instanceType> newChunkList() {
        return new ListSnapshot<instanceType>();
    }

    private void updateRecordSize(recordType rType, int size) {
        RecordInfo k = recordInfos.get(rType);

        if (k == null) {
            // The first size creates the RecordInfo; later sizes change it in place, so it stays
            // the same chunkLists key.
            recordInfos.put(rType, new RecordInfo(rType, size));
        } else if (k.getTotalSize() != size) {
            k.setTotalSize(size);
        }
    }

    private void applySegments(ListSnapshot<instanceType> snapshot,
                               int size,
                               List<Integer> segments,
                               SectionHeaders headers) {

        List<Integer> segs;
        if (headers == null) {
            segs = new ArrayList<Integer>();
            int start = 0;
            // Without headers, a segment ends every pageSize items, and a last one ends at size-1:
            // size 120 with pageSize 50 gives 49, 99, 119; size 100 gives 49, 99; size 0 gives 0.
            while ((start + pageSize) < size) {
                start += pageSize;
                segs.add(start - 1);
            }
            segs.add((size >= 1) ? (size - 1) : 0);
        } else {
            // With headers, the source's segments are used as given.
            segs = segments;
            // apply headers
            snapshot.setHeaders(headers);
        }

        snapshot.setSegments(segs);
    }

    private void updateRecord(recordType rType, int size, List<Integer> segments, SectionHeaders headers) {
        // Looked up before taking the lock; a first load builds a new snapshot, and later loads
        // clear and refill the existing one.
        ListSnapshot<instanceType> chunkList = findChunkList(rType);
        synchronized (lock) {
            if (chunkList == null) {
                chunkList = newChunkList();
            }

            int prevSize = chunkList.getSize();
            chunkList.clear();
            chunkList.setSize(size);
            applySegments(chunkList, size, segments, headers);

            // Runs only when the total size differs from what the snapshot held before it was
            // cleared.
            if (prevSize != size) {
                // TODO: shouldn't drop and make sure chunk won't invalidate
                chunkList.removeFirst();
                chunkList.removeLast();
            }

            updateRecordSize(rType, size);
            storeChunkList(rType, chunkList);
        }
    }

    private Pair<Integer, Integer> storeChunk(recordType rType, int pStart, int cStart, int pSize,
                                              int cSize, List<instanceType> items) {
        // Expects a snapshot already registered for rType by updateRecord.
        ListSnapshot<instanceType> snapshot = findChunkList(rType);
        synchronized (lock) {
            boolean has = snapshot.isQueued(pStart);
            Pair<Integer, Integer> result;

            // A queued pStart takes its virtual range from the snapshot and returns that range
            // unchanged.
            if (has) {
                Pair<Integer, Integer> range = snapshot.rangeOf(pStart);
                int vStart = range.first;
                int vEnd = range.second;

                Chunk<instanceType> chunk = ChunkPool.obtain();
                chunk.setStart(cStart);
                chunk.setEnd(cStart + cSize - 1);
                chunk.setVirtualStart(vStart);
                chunk.setVirtualEnd(vEnd);

                // The pooled chunk's previous list, null for a new or reset chunk, is passed to
                // querier.recycle.
                List<instanceType> prev = chunk.swapItems(items);
                querier.recycle(prev);
                snapshot.addChunk(chunk);

                result = Pair.create(vStart, vEnd);

            } else {
                // Otherwise the virtual range starts at cStart, and the returned end is read after
                // swapItems: cStart 100 with 30 items gives real and virtual ranges 100..129,
                // though 149 is set first from pSize 50.
                Chunk<instanceType> chunk = ChunkPool.obtain();
                chunk.setStart(cStart);
                chunk.setEnd(cStart + cSize - 1);
                chunk.setVirtualStart(cStart);
                chunk.setVirtualEnd(cStart + pSize - 1);

                List<instanceType> prev = chunk.swapItems(items);
                querier.recycle(prev);
                snapshot.addChunk(chunk);

                result = Pair.create(chunk.getVirtualStart(), chunk.getVirtualEnd());
            }

            return result;
        }
    }

    /**
     * Returns this, typed raw, for chaining.
     */
    public PagedLoader setDataListener(DataListener<recordType> dListener) {
        dataListener = dListener;
        return this;
    }

    public PagedLoader setHeaderListener(CountListener<recordType> cListener) {
        headerListener = cListener;
        return this;
    }

    private class RangeRequest {
        public recordType record;
        public int start;
        public int end;

        public RangeRequest(recordType rt, int s, int e) {
            record = rt;
            start = s;
            end = e;
        }

        public recordType getRecord() {
            return record;
        }
    }
}
