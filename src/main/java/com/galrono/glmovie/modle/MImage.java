/*
 * LoganSquare model with a filter id, start and end float arrays, matching start and end floats,
 * and a uv_zoom_speed float; missing numbers default to 0.
 */
package com.galrono.glmovie.modle;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

@JsonObject
public class MImage {
    @JsonField(name = "filter_id") public String filterId;
    /**
     * These keys are camel case, unlike the snake_case keys used for the other fields.
     */
    @JsonField(name = "pStart") public float[] pStart;
    @JsonField(name = "pEnd") public float[] pEnd;
    @JsonField(name = "tStart") public float tStart;
    @JsonField(name = "tEnd") public float tEnd;
    @JsonField(name = "uv_zoom_speed") public float uvZoomSpeed;
}
