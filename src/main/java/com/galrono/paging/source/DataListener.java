/*
 * Callback that receives each loaded position range of a record, together with an error message.
 */
package com.galrono.paging.source;

public interface DataListener<recordType> {
    // from and to are inclusive list positions
    void onRangeLoaded(recordType record, int from, int to, String error);
}
