/*
 * Converts MTransition to and from JSON. parse walks one object and hands each key to parseField.
 * The free-form "params" object is read entry by entry with LoganSquare's mapper for Object, and
 * any other unknown key is skipped. serialize always writes force_duration, and writes params and
 * transition_name only when they are non-null.
 */
package com.galrono.glmovie.modle;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class MTransition$$JsonObjectMapper extends JsonMapper<MTransition> {

	/**
	 * Fetched once when the class loads and used for every param value, whatever its JSON type.
	 */
	private static final JsonMapper<Object> COM_BLUELINELABS_LOGANSQUARE_INTERNAL_OBJECTMAPPERS_OBJECTMAPPER = LoganSquare.mapperFor(Object.class);

	/**
	 * Returns null for a value that is not an object, such as a JSON null.
	 */
	@Override
	public MTransition parse(JsonParser jsonParser) throws IOException {
		MTransition instance = new MTransition();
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

	@Override
	public void parseField(MTransition instance, String fieldName, JsonParser jsonParser) throws IOException {
		if ("force_duration".equals(fieldName)) {
			instance.forceDuration = jsonParser.getValueAsLong();
		}
		else if ("params".equals(fieldName)) {
			// Keys come from the field-name token. Explicit nulls are kept as null entries, and a
			// repeated key keeps its last value. A "params" value that is not an object sets the
			// map to null.
			if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
				Map<String, Object> map = new HashMap<String, Object>();
				while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
					String mapKey = jsonParser.getText();
					jsonParser.nextToken();
					if (jsonParser.getCurrentToken() == JsonToken.VALUE_NULL) {
						map.put(mapKey, null);
					} else {
						map.put(mapKey, COM_BLUELINELABS_LOGANSQUARE_INTERNAL_OBJECTMAPPERS_OBJECTMAPPER.parse(jsonParser));
					}
				}
				instance.params = map;
			} else {
				instance.params = null;
			}
		}
		else if ("transition_name".equals(fieldName)) {
			instance.transitionName = jsonParser.getValueAsString((String) null);
		}
	}

	@Override
	public void serialize(MTransition object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
		if (writeStartAndEnd) {
			jsonGenerator.writeStartObject();
		}

		jsonGenerator.writeNumberField("force_duration", object.forceDuration);

		Map<String, Object> lmap = object.params;
		if (lmap != null) {
			jsonGenerator.writeFieldName("params");
			jsonGenerator.writeStartObject();
			for (Map.Entry<String, Object> entry : lmap.entrySet()) {
				String key = entry.getKey();
				jsonGenerator.writeFieldName(key.toString());
				if (entry.getValue() != null) {
					// Each param value is passed with writeStartAndEnd false, unlike the nested
					// mappers in MStyle$$JsonObjectMapper, which pass true.
					COM_BLUELINELABS_LOGANSQUARE_INTERNAL_OBJECTMAPPERS_OBJECTMAPPER.serialize(entry.getValue(), jsonGenerator, false);
				} else {
					jsonGenerator.writeNull();
				}
			}
			jsonGenerator.writeEndObject();
		}

		if (object.transitionName != null) {
			jsonGenerator.writeStringField("transition_name", object.transitionName);
		}

		if (writeStartAndEnd) {
			jsonGenerator.writeEndObject();
		}
	}
}
