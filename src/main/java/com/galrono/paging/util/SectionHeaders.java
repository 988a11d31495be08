/*
 * Bit set in which a set bit marks a header row at that list position.
 */
package com.galrono.paging.util;

import java.util.BitSet;

/**
 * Set of list positions that hold a group header.
 */
public class SectionHeaders extends BitSet {

    public SectionHeaders() {
        super();
    }

    public void add(int position) {
        set(position);
    }

    /**
     * Bit n of the result is bit n mod 64 of words[n / 64], so words {5} gives headers at
     * positions 0 and 2.
     */
    public static SectionHeaders valueOf(long[] words) {
        SectionHeaders headers = new SectionHeaders();
        headers.or(BitSet.valueOf(words));
        return headers;
    }
}
