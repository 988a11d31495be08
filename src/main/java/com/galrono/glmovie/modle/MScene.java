/*
 * Holds one scene read from JSON: its camera, images, texts, add-ons and the transitions between
 * them, plus start and end times. applyMillis pushes one start time into every transition the
 * scene owns.
 */
package com.galrono.glmovie.modle;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.List;

@JsonObject
public class MScene{
    @JsonField(name = "name") public String name;
    @JsonField(name = "camera_id") public String cameraId;
    @JsonField(name = "camera") public MCamera camera;
    @JsonField(name = "images") public List<MImage> images;
    @JsonField(name = "image_transitions") public List<MTransition> imageTransitions;
    @JsonField(name = "addons") public List<MAddOn> addons;
    @JsonField(name = "texts") public List<MTextAttr> texts;
    @JsonField(name = "text_transitions") public List<MTransition> textTransitions;
    @JsonField(name = "scene_transition") public MTransition sceneTransition;

    @JsonField(name = "tStart") public float startTime = 0;
    @JsonField(name = "tEnd") public float endTime = 0;

    private MStyle style = null;
    /**
     * Called by MPattern.applyStyle for each of its scenes.
     */
    protected void setStyle(MStyle style){
        this.style = style;
    }

    /**
     * Gives the scene transition and each image and text transition the same start time. Absent
     * lists or a missing scene transition are skipped, so a scene with none of them is left
     * unchanged.
     */
    protected void applyMillis(long millis){
        if (sceneTransition!=null){
            sceneTransition.setStartMillis(millis);
        }

        if (imageTransitions!=null){
            for(MTransition transition : imageTransitions){
                transition.setStartMillis(millis);
            }
        }


        if (textTransitions!=null){
            for(MTransition transition : textTransitions){
                transition.setStartMillis(millis);
            }
        }
    }


}
