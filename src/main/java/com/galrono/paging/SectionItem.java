/*
 * Marker contract that lets grouped lists tell header rows from item rows.
 */
package com.galrono.paging;

// an item of a grouped list that may be a group header
public interface SectionItem {
    boolean isHeader();
}
