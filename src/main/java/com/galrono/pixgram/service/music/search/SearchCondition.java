/*
 * Holds a search term and an optional extra value that paged sources read through the
 * QueryCondition getters. Fields are set only in the constructors, and offset is always 0 with no
 * getter.
 */
package com.galrono.pixgram.service.music.search;

import com.galrono.paging.source.QueryCondition;

public class SearchCondition implements QueryCondition {

    private String searchTerm;

    private Object extra;

    private int offset;


    public SearchCondition(String searchTerm) {
        this.searchTerm = searchTerm;
        this.extra = null;
        this.offset = 0;
    }

    public SearchCondition(String searchTerm, Object extra) {
        this.searchTerm = searchTerm;
        this.extra = extra;
        this.offset = 0;
    }

    @Override
    public String getTerm() {
        return searchTerm;
    }

    @Override
    public Object getExtra() {
        return extra;
    }
}
