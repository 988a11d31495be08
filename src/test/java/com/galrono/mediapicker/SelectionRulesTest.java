/*
 * Tests of SelectionManager's static selection over a hand-built ListSnapshot of two days, each a
 * header row followed by its photos, with the header positions given to SectionHeaders. Each test
 * starts and ends with clearSelection because the selection is static and would carry over between
 * tests.
 */
package com.galrono.mediapicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galrono.mediapicker.model.Media;
import com.galrono.mediapicker.model.MediaListItem;
import com.galrono.mediapicker.model.SelectionManager;
import com.galrono.paging.Chunk;
import com.galrono.paging.ListSnapshot;
import com.galrono.paging.util.SectionHeaders;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Picking: a day header selects its whole day, a header follows its items, the limit of 90. */
@RunWith(RobolectricTestRunner.class)
public class SelectionRulesTest {

    /**
     * The snapshot holds the same MediaListItem objects as rows, so selection changes made through
     * the list are seen on rows.
     */
    private ListSnapshot<MediaListItem> list;
    private List<MediaListItem> rows;

    private static MediaListItem photo(String name, String day) {
        Media m = new Media(0, "1001", "/sdcard/" + name, "/sdcard/" + name, 0);
        return new MediaListItem(m, false, m.getImageUrl(), day);
    }

    @Before
    public void setUp() {
        SelectionManager.clearSelection();
        // day A: a1 a2 a3, day B: b1 b2
        rows = new ArrayList<>();
        // A header row carries no Media, only the flag true and its day label.
        rows.add(new MediaListItem(null, true, "/sdcard/a1", "A"));
        rows.add(photo("a1", "A"));
        rows.add(photo("a2", "A"));
        rows.add(photo("a3", "A"));
        rows.add(new MediaListItem(null, true, "/sdcard/b1", "B"));
        rows.add(photo("b1", "B"));
        rows.add(photo("b2", "B"));
        SectionHeaders headers = new SectionHeaders();
        headers.add(0);
        // Header positions 0 and 4 match the two header rows added above.
        headers.add(4);
        list = new ListSnapshot<>();
        list.setSize(rows.size());
        list.setHeaders(headers);
        List<Integer> segments = new ArrayList<>();
        segments.add(rows.size() - 1);
        list.setSegments(segments);
        // One chunk from position 0 holds all seven rows, so every position of the snapshot is
        // loaded.
        Chunk<MediaListItem> chunk = new Chunk<>();
        chunk.setStart(0);
        chunk.setVirtualStart(0);
        chunk.swapItems(rows);
        list.addChunk(chunk);
    }

    @After
    public void tearDown() {
        SelectionManager.clearSelection();
    }

    @Test
    public void aHeaderTogglesItsWholeDayOnly() {
        int done = SelectionManager.toggleGroupSelection(list, rows.get(0), 0);
        // Three: a1, a2 and a3, the items of day A; the header itself is not counted.
        assertEquals(3, done);
        assertEquals(3, SelectionManager.getCount());
        assertTrue(list.isHeaderSelected(0));
        assertTrue(rows.get(0).isSelected());
        // b1 is in day B, so selecting day A leaves it alone.
        assertFalse(rows.get(5).getMedia().isSelected());

        // again: the day is deselected
        SelectionManager.toggleGroupSelection(list, rows.get(0), 0);
        assertEquals(0, SelectionManager.getCount());
        assertFalse(list.isHeaderSelected(0));
    }

    @Test
    public void theHeaderFollowsItsItems() {
        SelectionManager.toggleAndUpdateHeaders(list, rows.get(5), 5);
        assertFalse(list.isHeaderSelected(4));
        // the last item of day B completes the day
        SelectionManager.toggleAndUpdateHeaders(list, rows.get(6), 6);
        assertTrue(list.isHeaderSelected(4));
        // taking one away clears the day's mark
        SelectionManager.toggleAndUpdateHeaders(list, rows.get(5), 5);
        assertFalse(list.isHeaderSelected(4));
        // Only b2 remains picked.
        assertEquals(1, SelectionManager.getCount());
    }

    @Test
    public void aFullSelectionTakesNoMoreFromADay() {
        List<Media> full = new ArrayList<>();
        // Fills the selection to one below getMaxCount, with distinct paths, so exactly one more
        // item fits.
        for (int i = 0; i < SelectionManager.getMaxCount() - 1; i++) {
            full.add(new Media(0, "9", "/sdcard/x" + i, "/sdcard/x" + i, i));
        }
        SelectionManager.setMediaList(full);
        assertFalse(SelectionManager.isMaxReached());

        // room for one more: the day's first item is taken, then the limit stops the rest
        SelectionManager.toggleGroupSelection(list, rows.get(0), 0);
        assertTrue(SelectionManager.isMaxReached());
        assertTrue(rows.get(1).getMedia().isSelected());
        assertFalse(rows.get(2).getMedia().isSelected());
        // a2 and a3 stayed unpicked, so day A is not complete and its header is not marked.
        assertFalse(list.isHeaderSelected(0));
    }
}
