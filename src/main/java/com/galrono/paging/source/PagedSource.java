/*
 * Contract for a loader that serves a grouped list in pages. fetchGroups supplies the size and the
 * header positions a caller needs to turn list positions into the offsets that fetchPage takes,
 * and both calls report through a ResultCallback.
 */
package com.galrono.paging.source;

import com.galrono.pixgram.service.task.ResultCallback;

import java.util.List;

/**
 * A source of records read in pages. fetchGroups loads the first page together with the total
 * size, the segment ends and the group headers; fetchPage loads one page from a source offset
 * (a list position less the group headers before it).
 * Lists handed back through recycle are no longer referenced by the loader.
 */
public interface PagedSource<recordType, instanceType> {
    void setQuery(String term, Object extra, int scope);

    void clear();

    void fetchGroups(recordType record, int pageSize, ResultCallback<GroupedResult<instanceType>> callback);

    /**
     * For example, with headers at positions 0 and 4, list position 6 is source offset 4, since
     * two headers come before it.
     */
    void fetchPage(recordType record, int start, int pageSize, ResultCallback<PagedResult<instanceType>> callback);

    void recycle(List<instanceType> items);
}
