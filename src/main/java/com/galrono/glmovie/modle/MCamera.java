/*
 * LoganSquare model holding a camera_z value and four MMotion objects read from r_motion,
 * x_motion, y_motion and z_motion; any motion absent from the JSON stays null.
 */
package com.galrono.glmovie.modle;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

@JsonObject
public class MCamera {
    @JsonField(name = "camera_z") public float cameraZ;
    @JsonField(name = "r_motion") public MMotion rMotion;
    @JsonField(name = "x_motion") public MMotion xMotion;
    @JsonField(name = "y_motion") public MMotion yMotion;
    @JsonField(name = "z_motion") public MMotion zMotion;
}
