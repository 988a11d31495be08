/*
 * LinearLayout that scales its measured width by ratio after normal measurement and keeps the
 * measured height. It reads its attributes from the VariableImageView styleable.
 */
package com.galrono.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.galrono.pixgram.R;

public class VariableLinearLayout extends LinearLayout {
    private int mode;
    private float ratio = 1;

    public VariableLinearLayout(final Context context) {
        super(context);
    }

    public VariableLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.VariableImageView);
        mode = typedArray.getInt(1, 0);
        // Same attribute indices and defaults as VariableImageView.
        ratio = typedArray.getFloat(2, 1);

        typedArray.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        updateSize();
    }

    private void updateSize() {
        int width = computeWidth();

        // Children were measured by super at the unscaled width; only this view's reported size
        // changes.
        setMeasuredDimension(width, getMeasuredHeight() );
    }

    private int computeWidth() {
        // Truncates: with ratio 1.5 and a measured width of 301, the width is 451.
        return (int) (ratio * getMeasuredWidth());
    }
}
