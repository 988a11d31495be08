/*
 * Read side of a query: its search term and an untyped extra value.
 */
package com.galrono.paging.source;

public interface QueryCondition {
    String getTerm();

    Object getExtra();
}
