/*
 * Holds one pattern read from JSON, with its beat length, counts and scenes. It passes a style and
 * a start time down to each of its scenes.
 */
package com.galrono.glmovie.modle;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.List;

@JsonObject
public class MPattern {
    private  static final String TAG = MPattern.class.getSimpleName();
    @JsonField(name = "name")
    public String name;
    @JsonField(name = "beat_count") public float beatCount = 0;
    @JsonField(name = "image_count") public int imageCount;
    @JsonField(name = "text_count") public int textCount;
    @JsonField(name = "scenes") public List<MScene> scenes;

    @JsonField(name = "preferred_start_beat") public float preferredStartBeat;

    private MStyle style = null;
    /**
     * Stores the style and forwards it to every scene. scenes must be non-null when this runs.
     */
    protected void applyStyle(MStyle style){
        this.style = style;
        for(MScene scene : scenes){
            scene.setStyle(style);
        }
    }

    /**
     * Gives every scene the same start time, and each scene passes that time on to its
     * transitions.
     */
    protected void applyMillis(long millis){
        for(MScene scene : scenes){
            scene.applyMillis(millis);
        }
    }
}
