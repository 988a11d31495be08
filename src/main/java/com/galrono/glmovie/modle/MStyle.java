/*
 * Describes one movie style read from a JSON asset: its patterns, opening and ending patterns,
 * music, colors and timing. loadFromAsset parses the asset and then calls initialize, which passes
 * the style and its transition duration into each pattern and resolves the music. Next,
 * buildPatternMap indexes the patterns by name, and finally the asset path is recorded.
 */
package com.galrono.glmovie.modle;

import android.content.Context;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.bluelinelabs.logansquare.LoganSquare;
import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.bluelinelabs.logansquare.typeconverters.TypeConverter;
import com.galrono.common.util.AppUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonObject
public class MStyle
{
	@JsonField(name = "name") public String styleName;
	@JsonField(name = "background_color_hex_string") public String backgroundColorHex;
	@JsonField(name = "thumb_asset_path") public String thumbAssetPath;
	@JsonField(name = "thumb_color_hex_string") public String thumbColorHex;
	@JsonField(name = "patterns") public List<MPattern> patterns;
	@JsonField(name = "opening_pattern") public MPattern openingPattern;
	@JsonField(name = "ending_pattern") public MPattern endingPattern;
	@JsonField(name = "full_patterns") public List<MPattern> fullPatterns;
	@JsonField(name = "music_asset") public String musicAsset;
	@JsonField(name = "min_beat_duration") public long minBeatDuration;
	@JsonField(name = "transition_duration") public long transitionDuration;
	@JsonField(name = "transition_adjust_offset") public long transitionAdjustOffset;
	@JsonField(name = "camera_ids") public Map<String, MCamera> cameraIds;

	private MMusic music = null;
	private Map<String, MPattern> patternsByName = null;
	private String stylePath = null;

	private int selectedPatternIndex = -1;
	private int currentPatternIndex = -1;

	/**
	 * Returns null on any failure, such as a missing asset, bad JSON, or a document without
	 * "patterns". The last case fails because both initialize and buildPatternMap iterate that
	 * list. The finally block requests garbage collection after success and failure alike.
	 */
	protected static MStyle loadFromAsset(Context context, String styleJsonAssetPath)
	{
		try
		{
			String json = AppUtils.readAssetAsString(context, styleJsonAssetPath);
			// Registered before parsing so that values declared as Object are read through
			// ObjectTypeConverter.
			LoganSquare.registerTypeConverter(Object.class, new ObjectTypeConverter());
			MStyle result = LoganSquare.parse(json, MStyle.class);
			result.initialize(context);
			result.buildPatternMap();
			result.stylePath = styleJsonAssetPath;
			return result;
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			System.gc();
		}
	}

	/**
	 * Only patterns, openingPattern and endingPattern are prepared; fullPatterns and cameraIds
	 * stay exactly as parsed. music remains null when musicAsset is absent.
	 */
	private void initialize(Context context)
	{
		for (MPattern pattern : this.patterns)
		{
			pattern.applyStyle(this);
			pattern.applyMillis(this.transitionDuration);
		}
		if (this.openingPattern != null)
		{
			this.openingPattern.applyStyle(this);
			this.openingPattern.applyMillis(this.transitionDuration);
		}
		if (this.endingPattern != null)
		{
			this.endingPattern.applyStyle(this);
			this.endingPattern.applyMillis(this.transitionDuration);
		}

		if (this.musicAsset != null)
		{
			MusicAssetManager musicAssetManager = MusicAssetManager.getInstance(context);
			this.music = musicAssetManager.findMusic(this.musicAsset);
		}
	}

	/**
	 * Patterns that share a name collapse to the last one in list order.
	 */
	private void buildPatternMap()
	{
		this.patternsByName = new HashMap<String, MPattern>();
		for (MPattern p : this.patterns)
		{
			this.patternsByName.put(p.name, p);
		}
	}

	public List<MPattern> getPatterns()
	{
		return this.patterns;
	}

	/**
	 * Reads a loosely typed scalar by trying float first, then boolean, then text. For example,
	 * 1.5 gives Float 1.5f, 3 gives Float 3.0f, true gives Boolean.TRUE, and "fade" gives "fade".
	 */
	private static class ObjectTypeConverter implements TypeConverter<Object>
	{
		@Override
		public Object parse(JsonParser jsonParser) throws IOException
		{
			try
			{
				return jsonParser.getFloatValue();
			}
			catch (IOException e)
			{
				// not a float, try boolean next
			}

			try
			{
				return jsonParser.getBooleanValue();
			}
			catch (IOException e)
			{
				// not a boolean, fall back to string
			}

			return jsonParser.getValueAsString();
		}

		/**
		 * Writes only the bare value; fieldName is not written here. Types other than Float,
		 * Boolean and String write nothing.
		 */
		@Override
		public void serialize(Object object, String fieldName, boolean writeFieldNameForObject, JsonGenerator jsonGenerator)
				throws IOException
		{
			if (object instanceof Float)
			{
				jsonGenerator.writeNumber(((Float)object).floatValue());
			}
			else if (object instanceof Boolean)
			{
				jsonGenerator.writeBoolean(((Boolean)object).booleanValue());
			}
			else if (object instanceof String)
			{
				jsonGenerator.writeString((String)object);
			}
		}
	}
}
