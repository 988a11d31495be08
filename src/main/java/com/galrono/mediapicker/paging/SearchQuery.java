/*
 * Holds the search term a QueryCondition reports; getExtra yields null because nothing here
 * assigns extra.
 */
package com.galrono.mediapicker.paging;

import com.galrono.paging.source.QueryCondition;

/**
 * Search query
 */

public class SearchQuery implements QueryCondition {

    private String term = "";
    private Object extra = null;
    private int order = 0;

    /**
     * The term is stored as given, so a null argument replaces the empty default.
     */
    public SearchQuery(String term) {
        this.term = term;
    }

    @Override
    public String getTerm() {
        return term;
    }

    @Override
    public Object getExtra() {
        return extra;
    }
}
