/*
 * Extends a page result with the layout of the whole grouped list, so one call both fills the
 * first page and sizes the list.
 */
package com.galrono.paging.source;

import com.galrono.paging.util.SectionHeaders;

import java.util.List;

/**
 * The first page of a grouped list: the total size, the last position of each segment and the
 * header positions (null when the list has no groups).
 */
public interface GroupedResult<instanceType> extends PagedResult<instanceType> {
    int getTotalSize();

    List<Integer> getSegments();

    SectionHeaders getHeaders();
}
