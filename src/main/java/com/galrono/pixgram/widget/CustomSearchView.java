/*
 * Search view whose inner query field, found through the platform id android:id/search_src_text,
 * gets an app font. The layout constructor reads a font id (default 0) from the CustomFont
 * styleable; the code constructor uses FontUtils' default typeface. When the inner field can't be
 * found, both leave the font unchanged.
 */
package com.galrono.pixgram.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.SearchView;
import android.widget.TextView;

import com.galrono.pixgram.R;
import com.galrono.pixgram.font.FontUtils;

/**
 * Search view whose text field uses one of the app's custom fonts
 */
public class CustomSearchView extends SearchView {

    public CustomSearchView ( Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.CustomFont);
        int fontId = styledAttrs.getInt(0, 0);
        applyFont(context, fontId);
    }

    public CustomSearchView (Context context) {
        super(context);

        TextView textView = getTextView();
        if (textView != null) {
            textView.setTypeface( FontUtils.getDefaultTypeface( context ) );
        }
    }

    /**
     * The platform id is looked up by name at runtime; the result is null when no matching child
     * is found, and callers check for that.
     */
    protected TextView getTextView() {

        int searchTextId = getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView textView = (TextView) findViewById(searchTextId);

        return textView;
    }

    /**
     * Applies the font to the query field, not to the search view itself.
     */
    protected void applyFont(Context context, int fontId) {
        TextView textView = getTextView();
        if (textView != null) {
            FontUtils.applyTypeface(context, textView, fontId);
        }
    }
}
