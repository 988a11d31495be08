/*
 * Toggle button that sets its typeface from FontUtils.getTypeface, using a font id read from the
 * CustomFont styleable (default 0) when inflated, or sets FontUtils' default typeface when built
 * in code.
 */
package com.galrono.pixgram.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.galrono.pixgram.R;
import com.galrono.pixgram.font.FontUtils;

public class CustomToggleButton extends ToggleButton {

    public CustomToggleButton( Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        TypedArray styledAttrs = ctx.obtainStyledAttributes(attrs, R.styleable.CustomFont);
        int fontId = styledAttrs.getInt( 0, 0);

        setTypeface( FontUtils.getTypeface( ctx, fontId) );
    }

    public CustomToggleButton( Context ctx, AttributeSet attrs, int defaultStyle) {
        super(ctx, attrs, defaultStyle);

        // Passing defaultStyle lets a theme style provide the font id when the layout does not set
        // one.
        TypedArray styledAttrs = ctx.obtainStyledAttributes(attrs, R.styleable.CustomFont, defaultStyle, 0);
        int fontId = styledAttrs.getInt( 0, 0);

        setTypeface( FontUtils.getTypeface( ctx, fontId) );
    }

    public CustomToggleButton( Context ctx ) {
        super(ctx);

        setTypeface( FontUtils.getDefaultTypeface( ctx ) );
    }

}
