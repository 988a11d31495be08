/*
 * TextView whose typeface comes from FontUtils: inflated views read an index from the CustomFont
 * attributes, and views built in code get FontUtils.getIconTypeface directly.
 */
package com.galrono.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galrono.common.util.FontUtils;
import com.galrono.pixgram.R;

/** TextView that uses the icon typeface (font index 2) by default.
 */
public class IconicTextView extends TextView
{
	public IconicTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// No default style is passed here, unlike the three-argument constructor below.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFont);
		int typefaceIndex = a.getInt(0, 2);
		applyFont(context, typefaceIndex);
	}

    public IconicTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFont, defStyle, 0);
        int typefaceIndex = a.getInt(0, 2);
        applyFont(context, typefaceIndex);
    }

	public IconicTextView(Context context)
	{
		// No attributes exist in this path, so the icon typeface is set directly rather than
		// looked up by index.
		super(context);
		setTypeface(FontUtils.getIconTypeface(context));
	}
	
	/**
	 * Protected and called from the constructors, so an override runs before the subclass's fields
	 * are set.
	 */
	protected void applyFont(Context context, int typeface_index)
	{
		FontUtils.applyTypeface(context, this, typeface_index);
	}
}
