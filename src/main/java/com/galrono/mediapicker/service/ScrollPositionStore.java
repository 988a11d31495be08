/*
 * Lazily created singleton that maps an album id to the last saved position and offset. Saving
 * again for the same id replaces the earlier entry, and the entries live only in memory.
 */
package com.galrono.mediapicker.service;

import java.util.HashMap;

/**
 * Keeps the grid's scroll position per album for the life of the process.
 */
public class ScrollPositionStore {

    private static ScrollPositionStore instance;
    private final HashMap<String, ScrollPosition> positions = new HashMap<>();

    public static synchronized ScrollPositionStore getInstance() {
        if (instance == null) {
            instance = new ScrollPositionStore();
        }
        return instance;
    }

    public void save(String albumId, int position, int offset) {
        positions.put(albumId, new ScrollPosition(position, offset));
    }

    // null when nothing was saved for the album
    public ScrollPosition get(String albumId) {
        return positions.get(albumId);
    }

    /**
     * Immutable pair of the two values handed to save.
     */
    public static class ScrollPosition {
        private final int position;
        private final int offset;

        ScrollPosition(int position, int offset) {
            this.position = position;
            this.offset = offset;
        }

        public int getPosition() {
            return position;
        }

        public int getOffset() {
            return offset;
        }
    }
}
