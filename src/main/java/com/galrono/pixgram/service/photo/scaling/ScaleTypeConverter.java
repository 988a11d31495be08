/*
 * Stores an ImageView.ScaleType as an int by using the constant's position in values(). toInt maps
 * a constant to its index, and toScaleType maps an index back.
 */
package com.galrono.pixgram.service.photo.scaling;

import android.widget.ImageView;

import com.bluelinelabs.logansquare.typeconverters.IntBasedTypeConverter;

import java.util.Arrays;

/**
 * Type converter for {@link ImageView.ScaleType} fields
 */
public class ScaleTypeConverter extends IntBasedTypeConverter<ImageView.ScaleType> {
    @Override
    public ImageView.ScaleType getFromInt(int i) {
        return toScaleType(i);
    }

    @Override
    public int convertToInt(ImageView.ScaleType object) {
        return toInt(object);
    }

    public ImageView.ScaleType toScaleType(int i) {
        // An index outside 0 to values().length - 1 throws ArrayIndexOutOfBoundsException.
        return ImageView.ScaleType.values()[i];
    }

    public int toInt(ImageView.ScaleType value) {
        // indexOf gives the same position as ordinal(). Because null is not among the constants, a
        // null field becomes -1, and reading -1 back throws.
        return Arrays.asList(ImageView.ScaleType.values()).indexOf(value);
    }
}
