/*
 * Callback that receives the count loaded for one record.
 */
package com.galrono.paging.source;

public interface CountListener<recordType> {
    void onCountLoaded(recordType record, int count);
}
