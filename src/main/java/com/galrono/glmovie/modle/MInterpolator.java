/*
 * LoganSquare model naming an interpolator and carrying its float parameters by key.
 */
package com.galrono.glmovie.modle;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.Map;

@JsonObject
public class MInterpolator {
    @JsonField(name = "name") public String name;
    @JsonField(name = "params") public Map<String, Float> params;
}
