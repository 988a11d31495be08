/*
 * Holds a named transition with free-form params and an optional forced duration parsed from JSON,
 * plus a start time set from within the package.
 */
package com.galrono.glmovie.modle;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.Map;

@JsonObject
public class MTransition
{
	@JsonField(name = "transition_name") public String transitionName;
	@JsonField(name = "params") public Map<String, Object> params;
	@JsonField(name = "force_duration") public long forceDuration = 0;

	/**
	 * Not a JSON field, so parsing leaves it at 0.
	 */
	private long startMillis;

	protected void setStartMillis(long startMillis)
	{
		this.startMillis = startMillis;
	}
}
