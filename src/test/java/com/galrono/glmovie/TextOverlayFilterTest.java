/*
 * Checks under Robolectric that a TextOverlayFilter with a [1000, 2000) window creates its texture
 * only for times inside that window. It also checks that the quad it places for bottom-right
 * alignment on a 1080×1080 frame reaches the background's bottom and right edges, and that stop()
 * gives up the texture. The test reads the private textureId field by reflection, and -1 means no
 * texture.
 */
package com.galrono.glmovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;

import com.galrono.glmovie.gl.GeometryUtils;
import com.galrono.glmovie.modle.MTextAttr;
import com.galrono.glmovie.player.TextOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;

/** Watermark timing and placement: drawn only in [start, end), at the bottom right. */
@RunWith(RobolectricTestRunner.class)
public class TextOverlayFilterTest {

    private static int textureId(TextOverlayFilter filter) throws Exception {
        Field f = TextOverlayFilter.class.getDeclaredField("textureId");
        f.setAccessible(true);
        return f.getInt(filter);
    }

    @Test
    public void drawsOnlyInsideItsTimeWindow() throws Exception {
        MTextAttr attr = new MTextAttr();
        attr.textColor = "ffffffff";
        attr.shadowColor = "ff000000";
        attr.backgroundColor = "00000000";
        attr.textSize = 80;
        attr.textPaddingSize = 10;
        attr.typeface = Typeface.DEFAULT;
        attr.callback = TextOverlay.Alignment.BOTTOM_RIGHT;

        // The filter is drawn from 1000 up to but not including 2000. The last argument is passed
        // as 0.
        TextOverlayFilter filter = new TextOverlayFilter(1000, 2000, "Vlog Maker", attr, 0);
        filter.setSize(1080, 1080);
        filter.start(TimedFilter.RenderMode.PREVODE_MODE);
        assertTrue(filter.isRunning());

        FloatBuffer background = GeometryUtils.createAspectVertexBuffer(1f);
        // 999 lies just before the window and 2000 is its excluded end, so neither call creates a
        // texture.
        filter.draw(999, 0, true, background, null);
        assertEquals("not drawn before its start", -1, textureId(filter));
        filter.draw(2000, 0, true, background, null);
        assertEquals("not drawn at its end", -1, textureId(filter));

        filter.draw(1000, 0, true, background, null);
        assertNotEquals("drawn from its start", -1, textureId(filter));

        FloatBuffer quad = filter.getVertexBuffer(background);
        // x,y,z per corner; the right edge sits near the background's right edge, the bottom near its bottom
        float right = quad.get(3);
        // Index 1 is the first corner's y, and index 3 is the next corner's x. Both must lie
        // within 0.1 of the edge of the -1..1 range.
        float bottom = quad.get(1);
        assertTrue("right edge " + right, right > 0.9f && right <= 1f);
        assertTrue("bottom edge " + bottom, bottom < -0.9f && bottom >= -1f);

        filter.stop();
        // After stop() the texture field is back to -1.
        assertEquals(-1, textureId(filter));
    }
}
