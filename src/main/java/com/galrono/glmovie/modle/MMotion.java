/*
 * LoganSquare model of one animated value going from start_value to end_value through an
 * MInterpolator.
 */
package com.galrono.glmovie.modle;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

@JsonObject
public class MMotion {
    @JsonField(name = "start_value") public float startValue;
    @JsonField(name = "end_value") public float endValue;
    @JsonField(name = "interpolator") public MInterpolator interpolator;
}
