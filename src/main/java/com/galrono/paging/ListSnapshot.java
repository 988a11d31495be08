/*
 * Positions come in two spaces: virtual positions, which count group headers, and source offsets,
 * which don't; toSource converts one to the other by subtracting the headers below a position.
 * Segments are stored as ascending end positions, and each loaded Chunk covers one segment by its
 * virtual start and end. The loader sets size, segments and headers and then adds chunks, and each
 * lookup scans the chunk list for the chunk covering a position. Every public method except
 * getItem is synchronized, and getItem goes through the synchronized get.
 */
package com.galrono.paging;

import android.util.Pair;

import com.galrono.paging.util.SectionHeaders;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * The loaded view of one record's list: its size, the segments it is fetched in (each held as its
 * last position), the group header positions with their selection state, and the chunks loaded so
 * far. The loader fills it; adapters read items and header state from it.
 */
public class ListSnapshot<instanceType> {
    private int size = 0;
    private List<Integer> segments = new ArrayList<Integer>();
    private SectionHeaders headers = new SectionHeaders();
    private final BitSet selectedHeaders = new BitSet();
    private final ArrayList<Chunk<instanceType>> chunks = new ArrayList<Chunk<instanceType>>();

    // -- loader side

    public synchronized boolean isEmpty() {
        return chunks.isEmpty();
    }

    // true when the segment holding the position has been loaded, even empty, so it isn't asked for again
    public synchronized boolean contains(int position) {
        int start = segmentStart(position);
        for (Chunk<instanceType> chunk : chunks) {
            if (chunk.items != null && chunk.getVirtualStart() == start) return true;
        }
        return false;
    }

    public synchronized instanceType get(int position) {
        Chunk<instanceType> chunk = findChunk(position);
        return chunk == null ? null : chunk.getItem(position);
    }

    // source offset (headers not counted) of the segment holding the position
    public synchronized int startIndexOf(int position) {
        return toSource(segmentStart(position));
    }

    /**
     * With segments [9, 19, 29], position 15 returns 10 and position 5 returns 0. A position past
     * the last end returns 30, a start no stored segment has.
     */
    private int segmentStart(int position) {
        int start = 0;
        for (Integer end : segments) {
            if (position <= end) return start;
            start = end + 1;
        }
        return start;
    }

    private int toSource(int position) {
        // With headers at 0 and 5, virtual position 7 has two headers below it and maps to source
        // offset 5.
        return position - headers.get(0, position).cardinality();
    }

    public synchronized int getSize() {
        return size;
    }

    public synchronized void setSize(int size) {
        this.size = size;
    }

    // drops the loaded chunks; size, segments and headers stay until set again
    public synchronized void clear() {
        chunks.clear();
    }

    public synchronized void setHeaders(SectionHeaders headers) {
        this.headers = headers == null ? new SectionHeaders() : headers;
        // Selections refer to positions of the old headers, so they are dropped along with them.
        selectedHeaders.clear();
    }

    public synchronized void setSegments(List<Integer> segments) {
        this.segments = segments == null ? new ArrayList<Integer>() : segments;
    }

    public synchronized void removeFirst() {
        if (!chunks.isEmpty()) chunks.remove(0);
    }

    public synchronized void removeLast() {
        if (!chunks.isEmpty()) chunks.remove(chunks.size() - 1);
    }

    // true when a segment starts at the source offset
    public synchronized boolean isQueued(int offset) {
        return rangeOf(offset) != null;
    }

    // first and last position of the segment starting at the source offset, or null
    public synchronized Pair<Integer, Integer> rangeOf(int offset) {
        int start = 0;
        for (Integer end : segments) {
            // Each segment's start is converted to a source offset before comparing, so callers
            // pass loader offsets, not virtual positions.
            if (toSource(start) == offset) return Pair.create(start, end);
            start = end + 1;
        }
        return null;
    }

    // a chunk replaces the loaded chunk of its segment; a page that continues a group drops the
    // group header the source put ahead of it
    public synchronized void addChunk(Chunk<instanceType> chunk) {
        // When there are headers and the chunk's first virtual position isn't one of them, the
        // first item is removed and the virtual end is shortened by one. This keeps the remaining
        // items aligned with their positions.
        if (!headers.isEmpty() && !headers.get(chunk.getVirtualStart()) && !chunk.items.isEmpty()) {
            chunk.removeFirst();
            chunk.setVirtualEnd(chunk.getVirtualStart() + chunk.items.size() - 1);
        }
        // Walking backwards lets entries be removed during the loop. An earlier chunk with the
        // same virtual start, or the same chunk object added again, is replaced, so each segment
        // holds at most one chunk.
        for (int i = chunks.size() - 1; i >= 0; i--) {
            Chunk<instanceType> c = chunks.get(i);
            if (c == chunk || c.getVirtualStart() == chunk.getVirtualStart()) {
                chunks.remove(i);
            }
        }
        chunks.add(chunk);
    }

    private Chunk<instanceType> findChunk(int position) {
        for (Chunk<instanceType> chunk : chunks) {
            // a pooled chunk may have been reset and handed to another list
            if (chunk.items != null && position >= chunk.getVirtualStart() && position <= chunk.getVirtualEnd()) {
                return chunk;
            }
        }
        return null;
    }

    // -- adapter side

    public synchronized int getItemCount() {
        return size;
    }

    public instanceType getItem(int position) {
        return get(position);
    }

    public synchronized boolean isHeader(int position) {
        return position >= 0 && headers.get(position);
    }

    public synchronized boolean isHeaderSelected(int position) {
        return position >= 0 && selectedHeaders.get(position);
    }

    public synchronized void setHeaderSelected(int position, boolean selected) {
        if (position >= 0) selectedHeaders.set(position, selected);
    }

    // the header at or before the position, or -1
    public synchronized int findHeaderPosition(int position) {
        // With headers at 0 and 5, positions 5 and 7 both give 5.
        return position < 0 ? -1 : headers.previousSetBit(position);
    }

    // the header before the position, or -1
    public synchronized int getPreviousHeaderPosition(int position) {
        // With headers at 0 and 5, position 5 gives 0, because the search starts one below the
        // position.
        return position <= 0 ? -1 : headers.previousSetBit(position - 1);
    }

    // the header at or after the position, or -1
    public synchronized int getNextHeaderPosition(int position) {
        int next = headers.nextSetBit(Math.max(position, 0));
        // A header at or beyond size counts as none, so a position past the end of the list is
        // never returned.
        return next >= size ? -1 : next;
    }
}
