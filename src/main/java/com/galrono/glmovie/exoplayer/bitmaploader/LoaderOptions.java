/*
 * Holds the byte budgets and the bitmap loader that BitmapSampleSource reads at construction. A
 * buffer size of zero or less limits the buffer to one bitmap. A cache size of zero or less
 * disables the LruCache.
 */
package com.galrono.glmovie.exoplayer.bitmaploader;

public class LoaderOptions {
    private long bufferSize;
    private long cacheSize;
    private BitmapLoader operation;

    public LoaderOptions(long bufferSizeByte, long cacheSizeByte, BitmapLoader bitmapOperation) {
        this.bufferSize = bufferSizeByte;
        this.cacheSize = cacheSizeByte;
        this.operation = bitmapOperation;
    }

    public long getBufferSize() {
        return bufferSize;
    }

    public long getCacheSize() {
        return cacheSize;
    }

    public BitmapLoader getOperation() {
        return operation;
    }
}
