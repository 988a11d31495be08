/*
 * Immutable event carrying the chosen filter's info from the preview to its subscribers.
 */
package com.galrono.pixgram.event;

import com.galrono.glmovie.filter.FilterInfo;

/**
 * Posted when a filter is picked in the preview.
 */
public class FilterSelectedEvent {

    private final FilterInfo filter;

    public FilterSelectedEvent(FilterInfo filter) {
        this.filter = filter;
    }

    public FilterInfo getFilter() {
        return filter;
    }
}
