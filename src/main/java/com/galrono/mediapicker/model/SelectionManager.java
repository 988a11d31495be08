/*
 * Holds the picker's selection as static shared state: an ordered list of selected Media, two
 * lookups kept in step with it (one by image URL, one grouping URLs by album id) and a running
 * total of selected video duration. setMediaList and toggleSelection fill or change all three
 * structures together, and clearSelection empties them. The header helpers walk a ListSnapshot
 * from a header to the next header to keep a group's header flag in line with its members'
 * selection, with limits taken from MediaPickerConstants.
 */
package com.galrono.mediapicker.model;

import com.galrono.mediapicker.MediaPickerConstants;
import com.galrono.paging.ListSnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class SelectionManager {
    private static ArrayList<Media> allMedia = new ArrayList<>();
    private static HashMap<String, Media> mediaByKey = new HashMap<>();
    private static HashMap<String, HashMap<String, Media>> mediaByBucket= new HashMap<>();
    /**
     * These start as the same objects as allMedia, mediaByKey and mediaByBucket, so clearing or
     * filling the current structures also changes those.
     */
    private static ArrayList<Media> currentList = allMedia;
    private static HashMap<String, Media> selectedByKey = mediaByKey;
    private static ArrayList<Media> removedList;
    private static ArrayList<Media> originalList;
    private static HashMap<String, HashMap<String, Media>> selectedByBucket = mediaByBucket;
    private static long totalDuration = 0;

    public static ArrayList<Media> getCurrentList() {
        return currentList;
    }

    /**
     * Compares references, so it is true only while currentList is the very list object held in
     * originalList.
     */
    private static boolean isShowingOriginal() {
        return currentList == originalList;
    }

    public static void resetAllMedia(){
        for (Media media : getCurrentList()) {
            media.resetDisplay();
        }
    }
    /**
     * Each media is deselected before the list is cleared, since after the clear the list can no
     * longer reach them.
     */
    public static void clearSelection() {
        for (Media media : getCurrentList()) {
            media.setSelected(false, true);
        }
        getCurrentList().clear();
        selectedByKey.clear();
        selectedByBucket.clear();
        totalDuration = 0;
    }

    public static boolean isCurrentListEmpty() {
        return getCurrentList().isEmpty();
    }

    public static boolean hasSingleItem() {
        return getCurrentList().size() == 1;
    }

    public static int getCount() {
        return getCurrentList().size();
    }

    public static int getMaxCount() {
        return MediaPickerConstants.quality;
    }

    public static boolean isMaxReached() {
        return getCount() == getMaxCount();
    }

    /**
     * Can go negative once the total passes the limit; for example, limit 60000 and total 45000
     * leave 15000.
     */
    public static long getRemainingDuration() {
        return MediaPickerConstants.maxVideoDurationMs - totalDuration;
    }

    /**
     * Reaching the limit exactly is allowed: with total 50000 and limit 60000, an estimate of
     * 10000 gives 60000, which is not greater, so this returns false.
     */
    public static boolean wouldExceedDuration(long estimateMs) {
        return totalDuration + estimateMs > MediaPickerConstants.maxVideoDurationMs;
    }

    /**
     * Rebuilds the total from scratch over the current list, counting only non-image media by
     * their selected duration.
     */
    public static void recalculateDuration() {
        totalDuration = 0;
        for (Media media : getCurrentList()) {
            if (!media.isImage()) {
                totalDuration += media.getSelectedDuration();
            }
        }
    }
    public static ArrayList<Media> shuffle() {
        Collections.shuffle(getCurrentList());
        return getCurrentList();
    }

    public static ArrayList<Media> sortByDateAsc() {
        Collections.sort(getCurrentList(),new MediaDateAscComparator());
        return getCurrentList();
    }

    public static ArrayList<Media> sortByDateDesc(){
        Collections.sort(getCurrentList(),new MediaDateDescComparator());
        return getCurrentList();
    }

    /**
     * Replaces the whole selection with mediaList in its order and always returns true. With two
     * entries sharing an image URL, the list keeps both, the URL map keeps the later one and the
     * album bucket keeps the earlier one.
     */
    public static boolean setMediaList(List<Media> mediaList) {
        getCurrentList().clear();
        selectedByKey.clear();
        selectedByBucket.clear();
        totalDuration = 0;
        for (Media media : mediaList) {
            selectedByKey.put(media.getImageUrl(), media);
            getCurrentList().add(media);
            final String key = media.getAlbumId();
            HashMap<String, Media> bucket = selectedByBucket.get(key);
            if (bucket == null) {
                bucket = new HashMap<String, Media>();
                bucket.put(media.getImageUrl(), media);
                selectedByBucket.put(key, bucket);
            } else {
                if (!bucket.containsKey(media.getImageUrl())) {
                    bucket.put(media.getImageUrl(), media);
                }
            }
        }
        recalculateDuration();
        return true;
    }

    public static boolean toggleSelection(Media media) {
        return toggleSelection(media, true);
    }

    /**
     * The new state is the inverse of the media's own flag. Selecting adds to the list and both
     * maps only when the URL is not already present, and leaves totalDuration unchanged;
     * deselecting works from the instance stored under the URL, which can differ from the
     * argument. Returns what Media.setSelected returns, with !single as its second argument.
     */
    public static boolean toggleSelection(Media media, boolean single) {
        boolean newState = !media.isSelected();
        if (newState) {
            if (selectedByKey.get(media.getImageUrl()) == null) {
                selectedByKey.put(media.getImageUrl(), media);
                getCurrentList().add(media);
                String key = media.getAlbumId();
                HashMap<String, Media> bucket = selectedByBucket.get(key);
                if (bucket == null) {
                    bucket = new HashMap<>();
                    bucket.put(media.getImageUrl(), media);
                    selectedByBucket.put(key, bucket);
                } else {
                    if (!bucket.containsKey(media.getImageUrl())) {
                        bucket.put(media.getImageUrl(), media);
                    }
                }
            }
        } else {
            if (selectedByKey.get(media.getImageUrl()) != null) {
                Media m = selectedByKey.get(media.getImageUrl());
                selectedByKey.remove(media.getImageUrl());
                getCurrentList().remove(m);
                String key = media.getAlbumId();
                HashMap<String, Media> bucket = selectedByBucket.get(key);
                if (bucket != null) {
                    if (bucket.containsKey(media.getImageUrl())) {
                        bucket.remove(media.getImageUrl());
                        // Empty buckets are dropped so hasBucket reports an album only while it
                        // has selected items.
                        if (bucket.size() == 0) {
                            selectedByBucket.remove(key);
                        }
                    }
                }
                // When the original list is showing, the removed media is kept in removedList;
                // otherwise its periods are cleared.
                if(isShowingOriginal()){
                    removedList.add(m);
                }else{
                    m.clearPeriods();
                }
                recalculateDuration();
            }

        }
        return media.setSelected(newState, !single);
    }

    /**
     * Toggles one item, then fixes the flag of the header before it: deselecting clears that
     * header, and selecting marks it only when every item up to the next header is selected.
     */
    public static boolean toggleAndUpdateHeaders(ListSnapshot adapter, MediaListItem wrapper, int v_pos) {
        Media p = wrapper.getMedia();
        boolean result = toggleSelection(p);

        int prevHeaderPos = adapter.getPreviousHeaderPosition(v_pos);
        if (prevHeaderPos == -1) {
            prevHeaderPos = 0; // ensure the first header is considered if v_pos is first
        }
        int nextHeaderPos = adapter.getNextHeaderPosition(v_pos);
        if (nextHeaderPos == -1) {
            nextHeaderPos = adapter.getItemCount();
        }

        if (!p.isSelected() && adapter.isHeaderSelected(prevHeaderPos)) { // deselected
            adapter.setHeaderSelected(prevHeaderPos, false);
            MediaListItem headerWrapper = (MediaListItem) adapter.getItem(prevHeaderPos);
            if (headerWrapper != null)
                headerWrapper.setSelected(false);
        } else if (p.isSelected() && !adapter.isHeaderSelected(prevHeaderPos)) { // selected
            // Example: header at 4 and next header at 10 give items 5 to 9, a group of 5. Groups
            // larger than getMaxCount or with no items never mark their header.
            int group_size = nextHeaderPos - prevHeaderPos - 1;
            if (group_size > getMaxCount() || group_size <= 0) {
                // only non-empty groups within the selection limit can mark their header
                return result;
            }
            boolean group_selected = true;
            int startIndex = prevHeaderPos + 1;
            for (int index = startIndex; index < startIndex + group_size; index++) {
                MediaListItem wrapper1 = (MediaListItem) adapter.getItem(index);
                // Stopping at a missing item or media keeps the result from the items checked so
                // far.
                if (wrapper1 == null || wrapper1.getMedia() == null)
                    break;
                group_selected &= wrapper1.getMedia().isSelected();
            }
            if (group_selected) {
                adapter.setHeaderSelected(prevHeaderPos, true);
                MediaListItem headerWrapper = (MediaListItem) adapter.getItem(prevHeaderPos);
                if (headerWrapper != null)
                    headerWrapper.setSelected(true);
            }
        }

        return result;
    }


    /**
     * Selects or deselects the items under a header, choosing the opposite of the header's current
     * flag, and returns how many positions it visited; a non-header wrapper or null adapter
     * returns 0.
     */
    public static int toggleGroupSelection(ListSnapshot adapter, MediaListItem wrapper, int header_v_pos) {
        if (wrapper.isHeader() && adapter != null) {
            int nextHeaderPos = adapter.getNextHeaderPosition(header_v_pos + 1);
            if (nextHeaderPos == -1) {
                nextHeaderPos = adapter.getItemCount();
            }
            boolean to_select = !adapter.isHeaderSelected(header_v_pos);
            int waitForSelect = (nextHeaderPos - header_v_pos - 1);
            // Example: header at 3, next header at 10, max 5: waitForSelect = 6 and
            // v_operation_size = 8, so positions 4 to 8 are visited and the header flag stays
            // unchanged because 5 is not 6. A group of 4 before a header at 8 visits 4 to 7 and
            // marks the header.
            int v_operation_size = header_v_pos + Math.min(waitForSelect, getMaxCount());
            int select_count = 0;
            // select as much as possible
            for (int v_pos = header_v_pos + 1; v_pos <= v_operation_size; v_pos++) {
                // Counted before the null checks, so a position that stops the loop still counts.
                select_count++;
                MediaListItem wrapper1 = (MediaListItem) adapter.getItem(v_pos);
                if (wrapper1 == null)
                    break;
                Media p = wrapper1.getMedia();
                if (p == null)
                    break;
                if (p.isSelected() != to_select) {
                    // Selecting stops once the selection is full; deselecting carries on
                    // regardless.
                    if (to_select && getCount() == getMaxCount()) {
                        break;
                    }
                    toggleSelection(p, false);
                }
            }
            // update the header state if the whole group was processed
            if (select_count == waitForSelect) {
                wrapper.setSelected(to_select);
                adapter.setHeaderSelected(header_v_pos, to_select);
            }
            return select_count;
        }
        return 0;
    }

    public static int indexOfMedia(Media media){
        return getCurrentList().indexOf(media);
    }

    /**
     * Binds a displayed media to the stored selection by image URL: a selected one is linked to
     * the stored instance's periods and gets pos as its position, an unselected one is cleared and
     * gets -1.
     */
    public static void updateSelectionState(Media media, int pos) {
        String uri = media.getImageUrl();
        Media selectedMedia = selectedByKey.get(uri);
        boolean isSelected = selectedMedia != null;
        if(isSelected) {
            media.linkPeriods(selectedMedia);
        } else {
            media.setSelected(false, false);
        }
        media.setVPos(isSelected ? pos : -1);
    }

    public static boolean hasBucket(String key) {
        return selectedByBucket != null && selectedByBucket.get(key) != null;
    }

    /**
     * Compares creation times with < and > instead of subtracting, so large long values cannot
     * overflow into a wrong sign; the descending version swaps the operands for newest first.
     */
    static class MediaDateAscComparator implements Comparator<Media>{
        @Override
        public int compare(Media lhs, Media rhs) {
            return compareMedia(lhs,rhs);
        }

        public int compareMedia(Media leftMedia, Media rightMedia) {
            return leftMedia.getCreatedTime() < rightMedia.getCreatedTime() ? -1 : leftMedia.getCreatedTime() > rightMedia.getCreatedTime() ? 1 : 0;
        }
    }
    static class MediaDateDescComparator implements Comparator<Media>{
        @Override
        public int compare(Media lhs, Media rhs) {
            return compareMedia(lhs,rhs);
        }
        public int compareMedia(Media leftMedia, Media rightMedia) {
            return rightMedia.getCreatedTime() < leftMedia.getCreatedTime() ? -1 : rightMedia.getCreatedTime() > leftMedia.getCreatedTime() ? 1 : 0;
        }
    }
}
