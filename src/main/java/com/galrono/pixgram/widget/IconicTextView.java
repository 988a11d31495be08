/*
 * Text view for icon glyphs. When inflated it reads a font id from the CustomFont styleable,
 * defaulting to 2 rather than the 0 the other widgets use, and applies it through FontUtils; when
 * built in code it sets FontUtils' icon typeface.
 */
package com.galrono.pixgram.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galrono.pixgram.R;
import com.galrono.pixgram.font.FontUtils;

public class IconicTextView extends TextView {

    public IconicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.CustomFont);
        int fontId = styledAttrs.getInt(0, 2/*IconicTextView default*/);
        applyFont(context, fontId);
    }

    public IconicTextView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);

        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.CustomFont, defaultStyle, 0);
        int fontId = styledAttrs.getInt(0, 2/*IconicTextView default*/);
        applyFont(context, fontId);
    }

    /**
     * With no attributes there is no font id to read, so the icon typeface is set directly.
     */
    public IconicTextView (Context ctx) {
        super( ctx );
        setTypeface( FontUtils.getIconTypeface ( ctx ) );
    }

    protected void applyFont(Context context, int fontId) {
        FontUtils.applyTypeface(context, this, fontId);
    }

}
