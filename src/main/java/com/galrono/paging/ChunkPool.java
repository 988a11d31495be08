/*
 * Hands out Chunk objects from one shared pool and caps how many are created. acquire prefers a
 * queued free chunk, then creates new ones up to maxChunks. Past that it resets and reuses the
 * chunk acquired longest ago, so a caller still holding that chunk finds it cleared.
 */
package com.galrono.paging;

import java.util.concurrent.ConcurrentLinkedQueue;

public class ChunkPool<instanceType> {
    /**
     * Read once when the class loads, so later changes to PagingConfig.maxChunkCount leave the cap
     * unchanged.
     */
    public static final int maxChunks = PagingConfig.maxChunkCount;
    private static ChunkPool instance;
    private ConcurrentLinkedQueue<Chunk<instanceType>> freeChunks, usedChunks;

    public static synchronized ChunkPool getInstance() {
        if (instance == null) {
            instance = new ChunkPool();
            instance.initQueues();
        }

        return instance;
    }

    public static Chunk obtain() {
        ChunkPool cp = ChunkPool.getInstance();
        return cp.acquire();
    }

    public void initQueues() {
        if (freeChunks == null) freeChunks = new ConcurrentLinkedQueue<Chunk<instanceType>>();
        if (usedChunks == null) usedChunks = new ConcurrentLinkedQueue<Chunk<instanceType>>();
    }

    public Chunk<instanceType> acquire() {
        Chunk<instanceType> nc;
        if (freeChunks.size() > 0) {
            nc = freeChunks.poll();
            usedChunks.add(nc);
        } else {
            if (usedChunks.size() < maxChunks) {
                nc = new Chunk<instanceType>();
                usedChunks.add(nc);
            } else {
                // recycle the oldest used chunk
                Chunk<instanceType> chunk = usedChunks.poll();
                chunk.isValid();
                chunk.reset();
                usedChunks.add(chunk);
                nc = chunk;
            }
        }

        return nc;
    }
}
