/*
 * Button that reads a typeface index from the CustomFont styleable when it is built and passes it
 * to FontUtils.applyTypeface, so each layout entry can pick its font.
 */
package com.galrono.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.galrono.common.util.FontUtils;
import com.galrono.pixgram.R;

public class CustomButton extends Button
{
	public CustomButton(Context context, AttributeSet attrs)
	{
		this(context, attrs, android.R.attr.buttonStyle);
	}

	public CustomButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// Resolved against defStyle, so a button style in the theme can supply the index; the
		// first CustomFont attribute falls back to 0 when neither the layout nor the style sets
		// it.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFont, defStyle, 0);
		int typefaceIndex = a.getInt(0, 0);
		applyFont(context, typefaceIndex);
	}
	
	private void applyFont(Context context, int typeface_index)
	{
		FontUtils.applyTypeface(context, this, typeface_index);
	}
}
