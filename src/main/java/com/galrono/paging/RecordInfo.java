/*
 * Pairs a record key with its total item count; the count changes in place on the same instance.
 */
package com.galrono.paging;

public class RecordInfo<recordType> {
    private recordType recordId;
    private int totalSize;

    public RecordInfo(recordType id, int size) {
        recordId = id;
        totalSize = size;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(int s) {
        totalSize = s;
    }
}
