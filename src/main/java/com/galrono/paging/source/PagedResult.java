/*
 * Page of items returned by a paged source, addressed by source offsets rather than list
 * positions.
 */
package com.galrono.paging.source;

import java.util.List;

/**
 * One page of items; start and end are inclusive source offsets (group headers not counted).
 */
public interface PagedResult<instanceType> {
    int getStart();

    int getEnd();

    List<instanceType> getItems();
}
