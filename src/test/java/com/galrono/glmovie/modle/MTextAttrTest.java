package com.galrono.glmovie.modle;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MTextAttrTest {

    @Test
    public void coloursAreAarrggbbHex() {
        MTextAttr attr = new MTextAttr();
        attr.textColor = "80FF0000";
        attr.shadowColor = "ff00ff00";
        attr.backgroundColor = "00000000";
        assertEquals(Color.argb(128, 255, 0, 0), attr.getTextColor());
        assertEquals(Color.argb(255, 0, 255, 0), attr.getShadowColor());
        assertEquals(0, attr.getBackgroundColor());
    }

    @Test(expected = RuntimeException.class)
    public void shortColourIsRejected() {
        MTextAttr attr = new MTextAttr();
        attr.borderColor = "ff0000";
        attr.getBorderColor();
    }
}
