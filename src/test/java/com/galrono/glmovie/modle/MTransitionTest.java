/*
 * Parses transitions through LoganSquare and its mapper. It checks the name, the forced duration
 * and a params map whose values keep JSON nulls, and that serializing and parsing again keeps a
 * null-valued key. Params that are not an object become null, and a missing duration becomes 0.
 */
package com.galrono.glmovie.modle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bluelinelabs.logansquare.LoganSquare;

import org.junit.Test;

public class MTransitionTest {

    @Test
    public void parsesThroughItsMapper() throws Exception {
        MTransition t = LoganSquare.parse(
                "{\"transition_name\":\"fade\",\"params\":{\"level\":0.5,\"none\":null},\"force_duration\":700}",
                MTransition.class);
        assertEquals("fade", t.transitionName);
        assertEquals(700, t.forceDuration);
        assertEquals(0.5, ((Number) t.params.get("level")).doubleValue(), 0);
        // Either a null value or a missing key would pass this check. The round-trip test below
        // tells them apart.
        assertNull(t.params.get("none"));
    }

    @Test
    public void aNullParamIsWrittenBackAsNull() throws Exception {
        MTransition t = LoganSquare.parse("{\"params\":{\"none\":null}}", MTransition.class);
        MTransition back = LoganSquare.parse(LoganSquare.serialize(t), MTransition.class);
        assertTrue(back.params.containsKey("none"));
        assertNull(back.params.get("none"));
    }

    @Test
    public void nonObjectParamsBecomeNull() throws Exception {
        MTransition t = LoganSquare.parse("{\"params\":[1,2],\"transition_name\":null}", MTransition.class);
        // The params field takes only a JSON object, so an array becomes null instead of failing
        // the parse.
        assertNull(t.params);
        assertNull(t.transitionName);
        assertEquals(0, t.forceDuration);
    }
}
