/*
 * Static catalogue of seventeen music genres held as three parallel arrays, where the same index
 * gives a genre's string resource, its key and its shared Genre object. Lookups return the shared
 * objects, while copyAll hands out detached copies.
 */
package com.galrono.pixgram.service.music;

import com.galrono.pixgram.PGApp;
import com.vlog.makers.R;

import java.util.ArrayList;
import java.util.List;

public class Genres {
    public static final int[] nameResIds =  {
            R.string.g_all,
            R.string.g_blues,
            R.string.g_classical,
            R.string.g_country,
            R.string.g_electronic,
            R.string.g_experimental,
            R.string.g_folk,
            R.string.g_hiphop,
            R.string.g_instrumental,
            R.string.g_international,
            R.string.g_jazz,
            R.string.g_oldtime,
            R.string.g_pop,
            R.string.g_rock,
            R.string.g_soul_rnb,
            R.string.g_spoken,
            R.string.g_holiday
    };

    public static final String[] nameKeys =  {
            "Features",
            "Blues",
            "Classical",
            "Country",
            "Electronic",
            "Experimental",
            "Folk",
            "Hip-Hop",
            "Instrumental",
            "International",
            "Jazz",
            "Old-Time",
            "Pop",
            "Rock",
            "Soul-RnB",
            "Spoken",
            "Holiday"
    };

    /**
     * Must stay declared after nameResIds and nameKeys: static fields initialize in textual order,
     * and each Genre constructor reads both arrays by its id.
     */
    public static final Genre[] genres = {
            new Genre(0),
            new Genre(1),
            new Genre(2),
            new Genre(3),
            new Genre(4),
            new Genre(5),
            new Genre(6),
            new Genre(7),
            new Genre(8),
            new Genre(9),
            new Genre(10),
            new Genre(11),
            new Genre(12),
            new Genre(13),
            new Genre(14),
            new Genre(15),
            new Genre(16)
    };

    public static List<Genre> copyAll() {
        List<Genre> items = new ArrayList<>();
        for (Genre g : genres) {
            items.add(new Genre(g));
        }
        return items;
    }

    public static Genre findByName(String simpleString) {
        for (Genre genre : genres) {
            // Compares against the localized name from the app's current resources, ignoring case,
            // not against nameKeys. No match falls back to the first genre rather than returning
            // null.
            if (genre.getName(PGApp.getInstance()).equalsIgnoreCase(simpleString)) {
                return genre;
            }
        }
        return genres[0];
    }

    public static Genre getDefault() {
        // Index 0 is the entry with key Features and resource g_all.
        return genres[0];
    }
}
