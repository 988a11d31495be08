/*
 * Parses a camera description through LoganSquare. It checks the snake_case keys, a nested motion
 * with its named interpolator and numeric params, and that a motion absent from the JSON stays
 * null.
 */
package com.galrono.glmovie.modle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bluelinelabs.logansquare.LoganSquare;

import org.junit.Test;

public class MCameraTest {

    @Test
    public void parsesNestedMotionAndInterpolator() throws Exception {
        MCamera camera = LoganSquare.parse("{\"camera_z\":2.5,\"x_motion\":{\"start_value\":0,\"end_value\":0.5,"
                + "\"interpolator\":{\"name\":\"ease\",\"params\":{\"factor\":1.5}}}}", MCamera.class);
        assertEquals(2.5f, camera.cameraZ, 0f);
        assertEquals(0.5f, camera.xMotion.endValue, 0f);
        assertEquals("ease", camera.xMotion.interpolator.name);
        assertEquals(1.5f, camera.xMotion.interpolator.params.get("factor"), 0f);
        assertNull(camera.yMotion);
    }
}
