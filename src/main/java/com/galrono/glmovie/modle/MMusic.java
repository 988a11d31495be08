/*
 * LoganSquare model for a music track entry: artist, asset path and three int timing fields read
 * from the keys ending in _millis.
 */
package com.galrono.glmovie.modle;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * One bundled track of music/music.json; "name" is the title shown for it.
 */
@JsonObject
public class MMusic {
    @JsonField(name = "name") public String name;
    @JsonField(name = "artist") public String artist;
    @JsonField(name = "asset_path") public String assetPath;
    @JsonField(name = "duration_millis") public int durationMillis;
    @JsonField(name = "beat_duration_millis") public int beatDurationMillis;
    @JsonField(name = "start_offset_millis") public int startOffsetMillis;
}
