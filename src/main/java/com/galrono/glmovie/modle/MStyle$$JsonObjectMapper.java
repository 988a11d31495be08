/*
 * Converts MStyle objects to and from JSON using a streaming Jackson parser and generator. parse
 * walks the top-level object one field at a time and hands each name to parseField, which fills
 * the matching MStyle field and ignores names it does not know. Nested camera and pattern values
 * are passed to the MCamera and MPattern mappers held in the static fields. serialize writes the
 * same keys back. It leaves out null references and null list elements, but it always writes the
 * three long fields.
 */
package com.galrono.glmovie.modle;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MStyle$$JsonObjectMapper extends JsonMapper<MStyle> {

	/**
	 * Looked up once when the class loads, then shared by every parse and serialize call that
	 * handles a nested camera value.
	 */
	private static final JsonMapper<MCamera> COM_GALRONO_GLMOVIE_MODLE_MCAMERA__JSONOBJECTMAPPER = LoganSquare.mapperFor(MCamera.class);
	private static final JsonMapper<MPattern> COM_GALRONO_GLMOVIE_MODLE_MPATTERN__JSONOBJECTMAPPER = LoganSquare.mapperFor(MPattern.class);

	/**
	 * Returns null rather than an empty MStyle when the current value is not an object, such as a
	 * JSON null or a number. A fresh parser has no current token yet, so it is advanced once
	 * first. Inside the loop, the first nextToken lands on the field name and the second on its
	 * value. skipChildren then jumps past any object or array that parseField left unread, such as
	 * the value of an unknown key. After a value that was fully consumed, it does nothing.
	 */
	@Override
	public MStyle parse(JsonParser jsonParser) throws IOException {
		MStyle instance = new MStyle();
		if (jsonParser.getCurrentToken() == null) {
			jsonParser.nextToken();
		}
		if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
			jsonParser.skipChildren();
			return null;
		}
		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jsonParser.getCurrentName();
			jsonParser.nextToken();
			parseField(instance, fieldName, jsonParser);
			jsonParser.skipChildren();
		}
		return instance;
	}

	/**
	 * Expects the parser to be positioned on the field's value token. Keys missing from the JSON
	 * leave the field at its Java default, so absent durations read as 0.
	 */
	@Override
	public void parseField(MStyle instance, String fieldName, JsonParser jsonParser) throws IOException {
		if ("background_color_hex_string".equals(fieldName)) {
			// A JSON null yields null here, while a number or boolean comes back as its text.
			instance.backgroundColorHex = jsonParser.getValueAsString((String) null);
		}
		else if ("camera_ids".equals(fieldName)) {
			// Any value that is not an object, including null, clears the map instead of failing.
			// A key repeated in the JSON keeps its last value, because HashMap.put replaces the
			// earlier one.
			if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
				Map<String, MCamera> map = new HashMap<String, MCamera>();
				while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
					// The parser stands on the field-name token at this point, so getText returns
					// the key.
					String mapKey = jsonParser.getText();
					jsonParser.nextToken();
					// An explicit null is kept as a key mapped to null, so containsKey still
					// reports that key.
					if (jsonParser.getCurrentToken() == JsonToken.VALUE_NULL) {
						map.put(mapKey, null);
					} else {
						map.put(mapKey, COM_GALRONO_GLMOVIE_MODLE_MCAMERA__JSONOBJECTMAPPER.parse(jsonParser));
					}
				}
				instance.cameraIds = map;
			} else {
				instance.cameraIds = null;
			}
		}
		else if ("ending_pattern".equals(fieldName)) {
			instance.endingPattern = COM_GALRONO_GLMOVIE_MODLE_MPATTERN__JSONOBJECTMAPPER.parse(jsonParser);
		}
		else if ("full_patterns".equals(fieldName)) {
			// Elements are added in document order, and a value that is not an array sets the list
			// to null.
			if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
				ArrayList<MPattern> collection1 = new ArrayList<MPattern>();
				while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
					MPattern item1 = COM_GALRONO_GLMOVIE_MODLE_MPATTERN__JSONOBJECTMAPPER.parse(jsonParser);
					collection1.add(item1);
				}
				instance.fullPatterns = collection1;
			} else {
				instance.fullPatterns = null;
			}
		}
		else if ("min_beat_duration".equals(fieldName)) {
			// Jackson also converts a numeric string here; a value it cannot convert gives 0.
			instance.minBeatDuration = jsonParser.getValueAsLong();
		}
		else if ("music_asset".equals(fieldName)) {
			instance.musicAsset = jsonParser.getValueAsString((String) null);
		}
		else if ("name".equals(fieldName)) {
			instance.styleName = jsonParser.getValueAsString((String) null);
		}
		else if ("opening_pattern".equals(fieldName)) {
			instance.openingPattern = COM_GALRONO_GLMOVIE_MODLE_MPATTERN__JSONOBJECTMAPPER.parse(jsonParser);
		}
		else if ("patterns".equals(fieldName)) {
			if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
				ArrayList<MPattern> collection3 = new ArrayList<MPattern>();
				while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
					MPattern item3 = COM_GALRONO_GLMOVIE_MODLE_MPATTERN__JSONOBJECTMAPPER.parse(jsonParser);
					collection3.add(item3);
				}
				instance.patterns = collection3;
			} else {
				instance.patterns = null;
			}
		}
		else if ("thumb_asset_path".equals(fieldName)) {
			instance.thumbAssetPath = jsonParser.getValueAsString((String) null);
		}
		else if ("thumb_color_hex_string".equals(fieldName)) {
			instance.thumbColorHex = jsonParser.getValueAsString((String) null);
		}
		else if ("transition_adjust_offset".equals(fieldName)) {
			instance.transitionAdjustOffset = jsonParser.getValueAsLong();
		}
		else if ("transition_duration".equals(fieldName)) {
			instance.transitionDuration = jsonParser.getValueAsLong();
		}
	}

	@Override
	public void serialize(MStyle object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
		if (writeStartAndEnd) {
			jsonGenerator.writeStartObject();
		}

		if (object.backgroundColorHex != null) {
			jsonGenerator.writeStringField("background_color_hex_string", object.backgroundColorHex);
		}

		// The map is written as a nested object, one field per entry in HashMap iteration order.
		// Null cameras are written as JSON null, which parseField reads back as null entries.
		Map<String, MCamera> lmap = object.cameraIds;
		if (lmap != null) {
			jsonGenerator.writeFieldName("camera_ids");
			jsonGenerator.writeStartObject();
			for (Map.Entry<String, MCamera> entry : lmap.entrySet()) {
				String key = entry.getKey();
				jsonGenerator.writeFieldName(key.toString());
				if (entry.getValue() != null) {
					COM_GALRONO_GLMOVIE_MODLE_MCAMERA__JSONOBJECTMAPPER.serialize(entry.getValue(), jsonGenerator, true);
				} else {
					jsonGenerator.writeNull();
				}
			}
			jsonGenerator.writeEndObject();
		}

		if (object.endingPattern != null) {
			jsonGenerator.writeFieldName("ending_pattern");
			COM_GALRONO_GLMOVIE_MODLE_MPATTERN__JSONOBJECTMAPPER.serialize(object.endingPattern, jsonGenerator, true);
		}

		List<MPattern> lfullPatterns = object.fullPatterns;
		if (lfullPatterns != null) {
			jsonGenerator.writeFieldName("full_patterns");
			jsonGenerator.writeStartArray();
			// Null elements are skipped, so a list holding [a, null, b] is written as a
			// two-element array and reads back shorter.
			for (MPattern element : lfullPatterns) {
				if (element != null) {
					COM_GALRONO_GLMOVIE_MODLE_MPATTERN__JSONOBJECTMAPPER.serialize(element, jsonGenerator, true);
				}
			}
			jsonGenerator.writeEndArray();
		}

		// The long fields have no null state, so they are written even when their value is 0.
		jsonGenerator.writeNumberField("min_beat_duration", object.minBeatDuration);

		if (object.musicAsset != null) {
			jsonGenerator.writeStringField("music_asset", object.musicAsset);
		}

		if (object.styleName != null) {
			jsonGenerator.writeStringField("name", object.styleName);
		}

		if (object.openingPattern != null) {
			jsonGenerator.writeFieldName("opening_pattern");
			COM_GALRONO_GLMOVIE_MODLE_MPATTERN__JSONOBJECTMAPPER.serialize(object.openingPattern, jsonGenerator, true);
		}

		// Read through getPatterns(), while every other field here is read directly.
		List<MPattern> lpatterns = object.getPatterns();
		if (lpatterns != null) {
			jsonGenerator.writeFieldName("patterns");
			jsonGenerator.writeStartArray();
			for (MPattern element : lpatterns) {
				if (element != null) {
					COM_GALRONO_GLMOVIE_MODLE_MPATTERN__JSONOBJECTMAPPER.serialize(element, jsonGenerator, true);
				}
			}
			jsonGenerator.writeEndArray();
		}

		if (object.thumbAssetPath != null) {
			jsonGenerator.writeStringField("thumb_asset_path", object.thumbAssetPath);
		}

		if (object.thumbColorHex != null) {
			jsonGenerator.writeStringField("thumb_color_hex_string", object.thumbColorHex);
		}

		jsonGenerator.writeNumberField("transition_adjust_offset", object.transitionAdjustOffset);

		jsonGenerator.writeNumberField("transition_duration", object.transitionDuration);

		// When writeStartAndEnd is false, the caller owns the enclosing braces and only the fields
		// are written.
		if (writeStartAndEnd) {
			jsonGenerator.writeEndObject();
		}
	}
}
