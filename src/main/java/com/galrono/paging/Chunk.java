/*
 * Holds one page of items placed on a range of virtual list positions, with the real source range
 * kept separately in start and end. getItem turns a virtual position into a list index by
 * subtracting virtualStart. swapItems recalculates virtualEnd from the new list size, so the
 * virtual range follows the list actually held. ChunkPool reuses a chunk through reset, and the
 * chunk asks its weakly held owner whether it is still valid.
 */
package com.galrono.paging;

import com.crashlytics.android.Crashlytics;
import com.galrono.paging.source.ChunkOwner;
import com.galrono.paging.util.Logger;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class Chunk<instanceType> implements Comparable {
    public List<instanceType> items;
    /**
     * Held weakly so a pooled chunk does not keep its owner alive; when the reference is null or
     * cleared, isValid logs and returns true.
     */
    public WeakReference<ChunkOwner> owner;
    private int start;
    private int end;
    private int virtualStart;
    private int virtualEnd;

    @Override
    public int compareTo(Object other) {
        return compareChunks((Chunk) other);
    }

    public Chunk() {
        reset();
    }

    /**
     * The list must be non-null because its size is read; with virtualStart 50 and 20 items
     * virtualEnd becomes 69, replacing any value set before the swap.
     */
    public List<instanceType> swapItems(List<instanceType> list) {
        List<instanceType> prev = items;
        items = list;
        virtualEnd = virtualStart + items.size() - 1;
        return prev;
    }

    public void setOwner(ChunkOwner ow) {
        owner = new WeakReference<ChunkOwner>(ow);
    }

    /**
     * Drops the item list without passing it anywhere, so the next swapItems returns null as the
     * previous list.
     */
    public void reset() {
        end = 0;
        start = 0;
        virtualEnd = 0;
        virtualStart = 0;
        items = null;
    }

    /**
     * With virtualStart 50 and 20 items, position 55 reads index 5; position 75 maps to 25, is
     * logged and answered with the last item; position 40 maps to -10 and yields null.
     */
    public instanceType getItem(int virPos) {
        instanceType result = null;
        int inPos = toInPosition(virPos);
        if (inPos < 0) {
            Logger.log("Chunk",
                    "Unexpected v_get : " + virPos + ", in_pos : " + inPos + ", size : " + items.size());

            reportUnexpectedPosition(virPos, inPos);
        } else if (inPos >= items.size()) {
            Logger.log("Chunk",
                    "Invalid v_get : " + virPos + ", in_pos : " + inPos + ", size : " + items.size());

            reportInvalidPosition(virPos, inPos);
            result = (items.size() > 0) ? items.get(items.size() - 1) : null;
        } else {
            result = items.get(inPos);
        }

        return result;
    }

    // TODO: use this method wisely, reporter system needed
    // -> delete the chunk and remove owner's reference
    // -> if it's the chunk pool member, release
    public void removeFirst() {
        // Throws on an empty list; a first item that is a non-header section item is kept and only
        // logged, while any other first item is removed.
        if (items.get(0) instanceof SectionItem && !((SectionItem) items.get(0)).isHeader()) {
            Logger.log("Chunk",
                    "Wrong chunk trim, the first one element isn't header " +
                            "(s, e): (" + start + ", " + end + "), (v_s, v_e) : (" + virtualStart + ", " + virtualEnd + ")");
        } else {
            items.remove(0);
        }
    }

    private void reportUnexpectedPosition(int vpos, int ipos) {
        String msg = String.format(Locale.US,
                "Can't find valid v_pos : %d, in_pos : %d, s : %d, e : %d, chunk size : %d",
                vpos,
                ipos,
                start,
                end,
                items.size());

        Crashlytics.log(msg);
    }

    private void reportInvalidPosition(int vpos, int ipos) {
        String msg = String.format(Locale.US,
                "Unexpected Chunk for v_pos : %d, in_pos : %d, s : %d, e : %d, chunk size : %d",
                vpos,
                ipos,
                start,
                end,
                items.size());

        Crashlytics.log(msg);
    }

    // getters & setters
    public void setStart(int s) {
        start = s;
    }

    public void setEnd(int e) {
        end = e;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public void setVirtualStart(int v_s) {
        virtualStart = v_s;
    }

    public void setVirtualEnd(int v_e) {
        virtualEnd = v_e;
    }

    public int getVirtualStart() {
        return virtualStart;
    }

    public int getVirtualEnd() {
        return virtualEnd;
    }

    private int toInPosition(int vPos) {
        return vPos - virtualStart;
    }

    // TODO: an interval tree to chunk fetching?
    // TODO: -> keeping them sorted
    // TODO: -> early detect for the chunks
    // TODO: -> using max heaps to detect
    public int compareChunks(Chunk other) {
        // TODO: calculate diff with min_step?
        int result = 1;

        // Returns 0 when this range contains the other, -1 when it ends before the other starts,
        // and 1 otherwise, partial overlap included: (10,60) against (0,49) gives 1.
        if (start <= other.start && end >= other.end) result = 0;
        else if (end < other.start) result = -1;
        else if (start > other.end) result = 1;

        return result;
    }

    public boolean isValid() {
        if (owner != null && owner.get() != null) {
            ChunkOwner realOwner = owner.get();
            return realOwner.validate(this);
        }

        Logger.log("Chunk", "Invalid owner for chunk : (s, e) = (" + start + ", " + end + ")");
        return true;
    }

    @Override
    public String toString() {
        return "(s, e) = (" + start + ", " + end + "), (v_s, v_e) = (" + virtualStart + ", " + virtualEnd + ")";
    }
}
