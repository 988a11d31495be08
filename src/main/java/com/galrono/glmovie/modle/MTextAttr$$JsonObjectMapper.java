/*
 * Converts MTextAttr text-overlay settings to and from JSON. parse walks one object and passes
 * each key to parseField, which sets the matching field and ignores unknown keys; skipChildren
 * then discards any nested value left unread. serialize writes string fields only when they are
 * non-null, writes every numeric field always, and writes the bounding box array when present. The
 * typeface and callback fields are neither read nor written.
 */
package com.galrono.glmovie.modle;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.bluelinelabs.logansquare.JsonMapper;

import java.io.IOException;
import java.util.ArrayList;

public final class MTextAttr$$JsonObjectMapper extends JsonMapper<MTextAttr> {

	/**
	 * Returns null when the value is not a JSON object. When no token has been read yet, the
	 * parser is first advanced once.
	 */
	@Override
	public MTextAttr parse(JsonParser jsonParser) throws IOException {
		MTextAttr instance = new MTextAttr();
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
	 * The instance comes from new MTextAttr(), so keys absent from the JSON keep their field
	 * initializers. For example, tSnapshot stays -1 and type stays "normal". An explicit JSON null
	 * for a string key, however, replaces that default with null.
	 */
	@Override
	public void parseField(MTextAttr instance, String fieldName, JsonParser jsonParser) throws IOException {
		if ("background_color".equals(fieldName)) {
			instance.backgroundColor = jsonParser.getValueAsString((String) null);
		}
		else if ("border_color".equals(fieldName)) {
			instance.borderColor = jsonParser.getValueAsString((String) null);
		}
		else if ("border_size".equals(fieldName)) {
			// Every float field is read as a double and then narrowed, so 0.1 becomes the nearest
			// float.
			instance.borderSize = (float) jsonParser.getValueAsDouble();
		}
		else if ("bounding_box".equals(fieldName)) {
			// The count is unknown until END_ARRAY, so values are first gathered into a boxed list
			// and then copied into a float array of exact size. For example, [0, 0.5, 1, 0.25]
			// gives float[4]. A value that is not an array sets the box to null.
			if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
				ArrayList<Float> collection0 = new ArrayList<Float>();
				while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
					collection0.add((float) jsonParser.getValueAsDouble());
				}
				float[] array0 = new float[collection0.size()];
				int index0 = 0;
				for (float item0 : collection0) {
					array0[index0] = item0;
					index0++;
				}
				instance.boundingBox = array0;
			} else {
				instance.boundingBox = null;
			}
		}
		else if ("default_text".equals(fieldName)) {
			instance.defaultText = jsonParser.getValueAsString((String) null);
		}
		else if ("shadow_color".equals(fieldName)) {
			instance.shadowColor = jsonParser.getValueAsString((String) null);
		}
		else if ("shadow_dx".equals(fieldName)) {
			instance.shadowDx = (float) jsonParser.getValueAsDouble();
		}
		else if ("shadow_dy".equals(fieldName)) {
			instance.shadowDy = (float) jsonParser.getValueAsDouble();
		}
		else if ("shadow_radius".equals(fieldName)) {
			instance.shadowRadius = (float) jsonParser.getValueAsDouble();
		}
		else if ("tEnd".equals(fieldName)) {
			// These three keys are camel-case ("tStart", "tEnd", "tSnapshot"), unlike the
			// snake-case keys around them.
			instance.endTime = (float) jsonParser.getValueAsDouble();
		}
		else if ("tSnapshot".equals(fieldName)) {
			instance.snapshotTime = (float) jsonParser.getValueAsDouble();
		}
		else if ("tStart".equals(fieldName)) {
			instance.startTime = (float) jsonParser.getValueAsDouble();
		}
		else if ("text_color".equals(fieldName)) {
			instance.textColor = jsonParser.getValueAsString((String) null);
		}
		else if ("text_padding_size".equals(fieldName)) {
			// Read as an int, unlike every other numeric field, which is read as a float.
			instance.textPaddingSize = jsonParser.getValueAsInt();
		}
		else if ("text_size".equals(fieldName)) {
			instance.textSize = (float) jsonParser.getValueAsDouble();
		}
		else if ("type".equals(fieldName)) {
			instance.textType = jsonParser.getValueAsString((String) null);
		}
		else if ("typeface_name".equals(fieldName)) {
			instance.typefaceName = jsonParser.getValueAsString((String) null);
		}
		else if ("z_pos".equals(fieldName)) {
			instance.zPos = (float) jsonParser.getValueAsDouble();
		}
	}

	@Override
	public void serialize(MTextAttr object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
		if (writeStartAndEnd) {
			jsonGenerator.writeStartObject();
		}

		if (object.backgroundColor != null) {
			jsonGenerator.writeStringField("background_color", object.backgroundColor);
		}

		if (object.borderColor != null) {
			jsonGenerator.writeStringField("border_color", object.borderColor);
		}

		// Primitives have no null state, so every numeric field is written unconditionally, zeros
		// included.
		jsonGenerator.writeNumberField("border_size", object.borderSize);

		float[] lboundingBox = object.boundingBox;
		if (lboundingBox != null) {
			jsonGenerator.writeFieldName("bounding_box");
			jsonGenerator.writeStartArray();
			// Elements are written as plain numbers in array order, so parsing reproduces the same
			// length and order.
			for (float element : lboundingBox) {
				jsonGenerator.writeNumber(element);
			}
			jsonGenerator.writeEndArray();
		}

		if (object.defaultText != null) {
			jsonGenerator.writeStringField("default_text", object.defaultText);
		}

		if (object.shadowColor != null) {
			jsonGenerator.writeStringField("shadow_color", object.shadowColor);
		}

		jsonGenerator.writeNumberField("shadow_dx", object.shadowDx);

		jsonGenerator.writeNumberField("shadow_dy", object.shadowDy);

		jsonGenerator.writeNumberField("shadow_radius", object.shadowRadius);

		jsonGenerator.writeNumberField("tEnd", object.endTime);

		jsonGenerator.writeNumberField("tSnapshot", object.snapshotTime);

		jsonGenerator.writeNumberField("tStart", object.startTime);

		if (object.textColor != null) {
			jsonGenerator.writeStringField("text_color", object.textColor);
		}

		jsonGenerator.writeNumberField("text_padding_size", object.textPaddingSize);

		jsonGenerator.writeNumberField("text_size", object.textSize);

		if (object.textType != null) {
			jsonGenerator.writeStringField("type", object.textType);
		}

		if (object.typefaceName != null) {
			jsonGenerator.writeStringField("typeface_name", object.typefaceName);
		}

		jsonGenerator.writeNumberField("z_pos", object.zPos);

		if (writeStartAndEnd) {
			jsonGenerator.writeEndObject();
		}
	}
}
