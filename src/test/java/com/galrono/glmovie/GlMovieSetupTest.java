/*
 * Checks the catalogues the app loads at start-up through their real loaders under Robolectric. It
 * expects one style whose first pattern zooms to 1.1, two music tracks with one also copied to the
 * music folder, a "Phenomena" typeface, and filters listed in a fixed order.
 */
package com.galrono.glmovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galrono.glmovie.filter.FilterFactory;
import com.galrono.glmovie.filter.FilterInfo;
import com.galrono.glmovie.modle.Fonts;
import com.galrono.glmovie.modle.MStyle;
import com.galrono.glmovie.modle.MusicAssetManager;
import com.galrono.glmovie.modle.StyleManager;
import com.galrono.pixgram.config.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Job 1: the app's start (PGApp -> GlMovieSetup.init) loads the styles, music, fonts and filters. */
@RunWith(RobolectricTestRunner.class)
public class GlMovieSetupTest {

    @Test
    public void appStartLoadsTheCatalogues() {
        Context app = RuntimeEnvironment.getApplication();

        List<MStyle> styles = StyleManager.loadStyles(app);
        assertEquals(1, styles.size());
        MStyle style = styles.get(0);
        assertNotNull("style failed to load", style);
        assertEquals("slow_zoom", style.getPatterns().get(0).name);
        // The tolerance is 0, so the parsed end value must be exactly 1.1f.
        assertEquals(1.1f, style.getPatterns().get(0).scenes.get(0).camera.zMotion.endValue, 0f);

        MusicAssetManager music = MusicAssetManager.getInstance(app);
        assertNotNull(music);
        assertEquals(2, music.getMusicList().size());
        assertEquals("Calm Morning", music.findMusic("music/calm_morning.m4a").name);
        // The track must exist on disk with content, not only in the catalogue. This file later
        // feeds the encoder and the player.
        assertTrue(new File(AppConfig.MUSIC_DIR, "happy_steps.m4a").length() > 0);

        assertNotNull(Fonts.getInstance(app));
        assertNotNull(Fonts.getTypeface("Phenomena"));

        List<String> names = new ArrayList<>();
        for (FilterInfo f : FilterFactory.getFilters()) {
            names.add(f.getName());
        }
        // Comparing the joined names checks the order of the filters as well as which ones there
        // are, with "none" first.
        assertEquals("[none, Mono, Sepia, Vignette]", names.toString());
    }
}
