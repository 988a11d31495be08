/*
 * Holds the look and timing of one text overlay as read from JSON, and turns its string settings
 * into Android values. loadTypeface resolves the typeface name through bundled fonts and then user
 * fonts. The color getters parse hex strings into packed ARGB ints.
 */
package com.galrono.glmovie.modle;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.galrono.glmovie.player.TextOverlay;
import com.galrono.pixgram.font.FontUtils;

import java.util.Map;

@JsonObject
public class MTextAttr
{
	@JsonField(name = "default_text") public String defaultText;
	@JsonField(name = "text_size") public float textSize;
	@JsonField(name = "text_color") public String textColor;
	@JsonField(name = "typeface_name") public String typefaceName;
	/**
	 * Not a JSON field and not assigned by loadTypeface, so it stays null until a caller sets it.
	 */
	public Typeface typeface;
	@JsonField(name = "background_color") public String backgroundColor;
	@JsonField(name = "text_padding_size") public int textPaddingSize;
	@JsonField(name = "border_size") public float borderSize;
	@JsonField(name = "border_color") public String borderColor;
	@JsonField(name = "shadow_dx") public float shadowDx;
	@JsonField(name = "shadow_dy") public float shadowDy;
	@JsonField(name = "shadow_radius") public float shadowRadius;
	@JsonField(name = "shadow_color") public String shadowColor;
	@JsonField(name = "bounding_box") public float[] boundingBox;
	/**
	 * textType starts as "normal", the same text as this constant.
	 */
	private final String normalType = "normal";
	private final String watermarkType = "watermark";
	@JsonField(name = "tStart") public float startTime = 0f;
	@JsonField(name = "tEnd") public float endTime = 0f;
	@JsonField(name = "tSnapshot") public float snapshotTime = -1f;
	@JsonField(name = "type") public String textType = "normal";
	@JsonField(name = "z_pos") public float zPos = 0;

	public TextOverlay.Alignment callback;

	/**
	 * Falls back in order: the Fonts registry, then user fonts, then FontUtils' default typeface.
	 * The result is returned to the caller, not stored in the typeface field.
	 */
	public Typeface loadTypeface(Context context)
	{
		// Called before the static getTypeface lookup so that the Fonts instance exists first.
		Fonts.getInstance(context);

		Typeface result = Fonts.getTypeface(this.typefaceName);
		if (result == null)
		{
			Map<String, Typeface> userTypefaces = FontUtils.loadUserFonts(context);
			if (userTypefaces.containsKey(this.typefaceName))
			{
				result = userTypefaces.get(this.typefaceName);
			}
		}

		if (result == null)
		{
			result = FontUtils.getDefaultTypeface(context);
		}

		return result;
	}

	public int getTextColor()
	{
		return this.parseColor(this.textColor);
	}

	public int getShadowColor()
	{
		return this.parseColor(this.shadowColor);
	}

	public int getBorderColor()
	{
		return this.parseColor(this.borderColor);
	}

	public int getBackgroundColor()
	{
		return this.parseColor(this.backgroundColor);
	}

	/**
	 * Expects eight hex digits in AARRGGBB order with no leading '#'. For example, "FF336699"
	 * gives alpha 255, red 51, green 102 and blue 153. A null string throws NullPointerException,
	 * and fewer than eight characters throw StringIndexOutOfBoundsException. Characters after the
	 * eighth are ignored.
	 */
	private int parseColor(String hex)
	{
		int alpha = Integer.parseInt(hex.substring(0, 2), 16);
		int red = Integer.parseInt(hex.substring(2, 4), 16);
		int green = Integer.parseInt(hex.substring(4, 6), 16);
		int blue = Integer.parseInt(hex.substring(6, 8), 16);

		return Color.argb(alpha, red, green, blue);
	}
}
