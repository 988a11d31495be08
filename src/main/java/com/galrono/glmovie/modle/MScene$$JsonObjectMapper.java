/*
 * Reads and writes MScene as JSON. Scalar keys are handled inline. The camera, the scene
 * transition and the elements of the addons, images, texts and two transition arrays are each
 * handed to the mapper for their type, working on the same parser or generator. parse walks the
 * object and calls parseField once per key. serialize writes each list and nested object only when
 * it is non-null and drops null list entries.
 */
package com.galrono.glmovie.modle;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class MScene$$JsonObjectMapper extends JsonMapper<MScene> {
    /**
     * The five nested mappers are looked up once when the class loads. TRANSITION_MAPPER serves
     * three different fields: image transitions, text transitions and the scene transition.
     */
    private static final JsonMapper<MAddOn> ADDON_MAPPER = LoganSquare.mapperFor(MAddOn.class);
    private static final JsonMapper<MCamera> CAMERA_MAPPER = LoganSquare.mapperFor(MCamera.class);
    private static final JsonMapper<MTransition> TRANSITION_MAPPER = LoganSquare.mapperFor(MTransition.class);
    private static final JsonMapper<MImage> IMAGE_MAPPER = LoganSquare.mapperFor(MImage.class);
    private static final JsonMapper<MTextAttr> TEXT_ATTR_MAPPER = LoganSquare.mapperFor(MTextAttr.class);

    @Override
    public MScene parse(JsonParser jsonParser) throws IOException {
        MScene instance = new MScene();
        // Moves a fresh parser onto its first token. When the mapper is called for an array
        // element or a field value, the parser is already on a token and this step is skipped.
        if (jsonParser.getCurrentToken() == null) {
            jsonParser.nextToken();
        }
        // A value that is not an object gives null. For example, a null element inside a pattern's
        // scenes array becomes a null scene.
        if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
            jsonParser.skipChildren();
            return null;
        }
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jsonParser.getCurrentName();
            jsonParser.nextToken();
            parseField(instance, fieldName, jsonParser);
            // After a nested object or array value this does nothing, because the branch already
            // consumed that value up to its closing token. For an unknown key whose value is an
            // object or array, it skips the whole value.
            jsonParser.skipChildren();
        }
        return instance;
    }

    @Override
    public void parseField(MScene instance, String fieldName, JsonParser jsonParser) throws IOException {
        // Each array branch works the same way. A value that is not an array sets the field to
        // null. Otherwise every element is parsed in place by the element mapper, and elements
        // that are not objects are stored as null entries.
        if ("addons".equals(fieldName)) {
            if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
                ArrayList<MAddOn> list = new ArrayList<MAddOn>();
                while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                    MAddOn item = ADDON_MAPPER.parse(jsonParser);
                    list.add(item);
                }
                instance.addons = list;
            } else {
                instance.addons = null;
            }
        } else if ("camera".equals(fieldName)) {
            // camera and scene_transition are single nested objects. A null or non-object value
            // stores null.
            instance.camera = CAMERA_MAPPER.parse(jsonParser);
        } else if ("camera_id".equals(fieldName)) {
            instance.cameraId = jsonParser.getValueAsString((String) null);
        } else if ("images".equals(fieldName)) {
            if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
                ArrayList<MImage> list = new ArrayList<MImage>();
                while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                    MImage item = IMAGE_MAPPER.parse(jsonParser);
                    list.add(item);
                }
                instance.images = list;
            } else {
                instance.images = null;
            }
        } else if ("image_transitions".equals(fieldName)) {
            // image_transitions and text_transitions are filled by the same transition mapper but
            // kept as separate lists.
            if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
                ArrayList<MTransition> list = new ArrayList<MTransition>();
                while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                    MTransition item = TRANSITION_MAPPER.parse(jsonParser);
                    list.add(item);
                }
                instance.imageTransitions = list;
            } else {
                instance.imageTransitions = null;
            }
        } else if ("name".equals(fieldName)) {
            instance.name = jsonParser.getValueAsString((String) null);
        } else if ("scene_transition".equals(fieldName)) {
            instance.sceneTransition = TRANSITION_MAPPER.parse(jsonParser);
        } else if ("tEnd".equals(fieldName)) {
            instance.endTime = (float) jsonParser.getValueAsDouble();
        } else if ("tStart".equals(fieldName)) {
            instance.startTime = (float) jsonParser.getValueAsDouble();
        } else if ("texts".equals(fieldName)) {
            if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
                ArrayList<MTextAttr> list = new ArrayList<MTextAttr>();
                while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                    MTextAttr item = TEXT_ATTR_MAPPER.parse(jsonParser);
                    list.add(item);
                }
                instance.texts = list;
            } else {
                instance.texts = null;
            }
        } else if ("text_transitions".equals(fieldName)) {
            if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
                ArrayList<MTransition> list = new ArrayList<MTransition>();
                while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                    MTransition item = TRANSITION_MAPPER.parse(jsonParser);
                    list.add(item);
                }
                instance.textTransitions = list;
            } else {
                instance.textTransitions = null;
            }
        }
    }

    /**
     * Writes keys in the same order as parseField's branches. Reading the output back gives the
     * same fields, except that null list entries are gone.
     */
    @Override
    public void serialize(MScene object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        List<MAddOn> laddons = object.addons;
        if (laddons != null) {
            jsonGenerator.writeFieldName("addons");
            jsonGenerator.writeStartArray();
            // Null entries are skipped, so the written array can be shorter than the list.
            for (MAddOn laddonsElement : laddons) {
                if (laddonsElement != null) {
                    ADDON_MAPPER.serialize(laddonsElement, jsonGenerator, true);
                }
            }
            jsonGenerator.writeEndArray();
        }
        // camera_id is written independently of camera, so a scene can carry both, either or
        // neither.
        if (object.camera != null) {
            jsonGenerator.writeFieldName("camera");
            // With true, the nested mapper writes the camera object's own braces after the field
            // name.
            CAMERA_MAPPER.serialize(object.camera, jsonGenerator, true);
        }
        if (object.cameraId != null) {
            jsonGenerator.writeStringField("camera_id", object.cameraId);
        }
        List<MImage> limages = object.images;
        if (limages != null) {
            jsonGenerator.writeFieldName("images");
            jsonGenerator.writeStartArray();
            for (MImage limagesElement : limages) {
                if (limagesElement != null) {
                    IMAGE_MAPPER.serialize(limagesElement, jsonGenerator, true);
                }
            }
            jsonGenerator.writeEndArray();
        }
        List<MTransition> limageTransitions = object.imageTransitions;
        if (limageTransitions != null) {
            jsonGenerator.writeFieldName("image_transitions");
            jsonGenerator.writeStartArray();
            for (MTransition limageTransitionsElement : limageTransitions) {
                if (limageTransitionsElement != null) {
                    TRANSITION_MAPPER.serialize(limageTransitionsElement, jsonGenerator, true);
                }
            }
            jsonGenerator.writeEndArray();
        }
        if (object.name != null) {
            jsonGenerator.writeStringField("name", object.name);
        }
        if (object.sceneTransition != null) {
            jsonGenerator.writeFieldName("scene_transition");
            TRANSITION_MAPPER.serialize(object.sceneTransition, jsonGenerator, true);
        }
        // The times are written even when they are zero, so serialized scenes always carry tStart
        // and tEnd.
        jsonGenerator.writeNumberField("tEnd", object.endTime);
        jsonGenerator.writeNumberField("tStart", object.startTime);
        List<MTextAttr> ltexts = object.texts;
        if (ltexts != null) {
            jsonGenerator.writeFieldName("texts");
            jsonGenerator.writeStartArray();
            for (MTextAttr ltextsElement : ltexts) {
                if (ltextsElement != null) {
                    TEXT_ATTR_MAPPER.serialize(ltextsElement, jsonGenerator, true);
                }
            }
            jsonGenerator.writeEndArray();
        }
        List<MTransition> ltextTransitions = object.textTransitions;
        if (ltextTransitions != null) {
            jsonGenerator.writeFieldName("text_transitions");
            jsonGenerator.writeStartArray();
            for (MTransition ltextTransitionsElement : ltextTransitions) {
                if (ltextTransitionsElement != null) {
                    TRANSITION_MAPPER.serialize(ltextTransitionsElement, jsonGenerator, true);
                }
            }
            jsonGenerator.writeEndArray();
        }
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
