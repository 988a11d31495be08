/*
 * Global tuning values for the media picker, held in mutable static fields so other code can
 * change them at runtime.
 */
package com.galrono.mediapicker;

import com.galrono.paging.PagingConfig;

public class MediaPickerConstants {

    public static int quality = 90;

    /**
     * Three minutes in milliseconds: 1000 * 60 * 3 = 180000.
     */
    public static int maxVideoDurationMs = 1000 * 60 * 3;

    public static int columnsPortrait = 3;
    public static int columnsLandscape = 3;

    public static int minCount = 1;

    // grid columns; a header spans columnsLandscape of them
    public static int GRID_SPAN_COUNT = 3;



    public static int itemSize = PagingConfig.pageSize;
    public static int itemSpacing = PagingConfig.maxChunkCount;
    /**
     * Computed once when the class initializes, so it does not follow later changes to itemSize.
     */
    public static int halfItemSize = itemSize / 2;
    public static int thumbnailSize = PagingConfig.cacheCapacity;
    public static int fullItemSize = itemSize;

}
