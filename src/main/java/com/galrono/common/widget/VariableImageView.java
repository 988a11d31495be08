/*
 * ImageView that, after normal measurement, scales its measured width by ratio and derives its
 * height from that width according to mode.
 */
package com.galrono.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.galrono.pixgram.R;

public class VariableImageView extends ImageView {
    private int mode;
    private float ratio;

    public VariableImageView(final Context context) {
        super(context);
        ratio = 1;
    }

    public VariableImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.VariableImageView);
        // Mode and ratio are the attributes at indices 1 and 2 of the VariableImageView styleable;
        // they default to 0 and 1. The one-argument constructor sets ratio 1 and leaves mode at 0.
        mode = typedArray.getInt(1, 0);
        ratio = typedArray.getFloat(2, 1);

        typedArray.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // super runs first so getMeasuredWidth holds the width from the spec; the height super
        // measured is replaced.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        updateSize();
    }

    private void updateSize() {
        int width = computeWidth();
        int height = applyAspect(width);

        setMeasuredDimension(width, height);
    }

    private int computeWidth() {
        // Truncates: with ratio 0.5 and a measured width of 601, the width is 300.
        return (int) (ratio * getMeasuredWidth());
    }

    // Height from width: mode 0 keeps it square, mode 1 is landscape, any other mode is portrait.
    private int applyAspect(int width) {
        // With width 400, mode 0 gives 400, mode 1 gives 225, and any other mode gives 711 (711.52
        // truncated).
        if (mode != 0) {
            if (mode == 1) {
                width = (int) (width * 0.5625f);
            } else {
                width = (int) (width * 1.7788f);
            }
        }

        return width;
    }
}
