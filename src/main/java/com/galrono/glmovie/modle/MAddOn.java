/*
 * LoganSquare model of an add-on: a name under addon_name and free-form params whose values may be
 * any JSON type.
 */
package com.galrono.glmovie.modle;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.Map;

@JsonObject
public class MAddOn {
    @JsonField(name = "addon_name") public String addonName;
    @JsonField(name = "params") public Map<String, Object> params;
}
