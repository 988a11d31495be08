/*
 * Button that takes its typeface from the CustomFont styleable. The inflation constructors read
 * that styleable's first attribute as a font id, defaulting to 0, and pass it to
 * FontUtils.applyTypeface; the code-only constructor sets FontUtils' default typeface.
 */
package com.galrono.pixgram.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.galrono.pixgram.R;
import com.galrono.pixgram.font.FontUtils;

public class CustomButton extends Button {

    public CustomButton(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        TypedArray styledAttrs = ctx.obtainStyledAttributes(attrs, R.styleable.CustomFont);
        int fontId = styledAttrs.getInt(0, 0);
        applyFont(ctx, fontId);

    }

    public CustomButton(Context ctx, AttributeSet attrs, int defaultStyle) {
        super(ctx, attrs, defaultStyle);

        // Passing defaultStyle lets a theme style provide the font id when the layout does not set
        // one.
        TypedArray styledAttrs = ctx.obtainStyledAttributes(attrs, R.styleable.CustomFont, defaultStyle, 0);
        int fontId = styledAttrs.getInt(0, 0);
        applyFont(ctx, fontId);
    }

    public CustomButton(Context ctx) {
        super(ctx);

        setTypeface(FontUtils.getDefaultTypeface( ctx ));
    }

    private void applyFont(Context context, int fontId) {
        FontUtils.applyTypeface(context, this, fontId);
    }

}
