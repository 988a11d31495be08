/*
 * Hook through which a Chunk's owner gives a boolean verdict on letting it be reused.
 */
package com.galrono.paging.source;

import com.galrono.paging.Chunk;

public interface ChunkOwner {
    // called before the pool hands the chunk out again
    boolean validate(Chunk chunk);
}
