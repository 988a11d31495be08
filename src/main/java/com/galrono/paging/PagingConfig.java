/*
 * Shared paging limits: pooled chunk cap, page size, cache capacity.
 */
package com.galrono.paging;

public class PagingConfig {
    public static int maxChunkCount = 3;
    public static int pageSize = 50;
    public static int cacheCapacity = 256;
}
