/*
 * Holds one slideshow project: its chosen media, output size, music, filter, per-slide speed,
 * title and watermark, and converts it to and from JSON. Optional parts stay null until a setter
 * first creates them, and the has* methods test for that. Getters return -1, null or a default
 * when a part is absent. toJson and fromJson use a Gson from ProjectGson, whose builder gets this
 * class's adapters and, through registerTypeAdapters, those of every nested part. Any failure in
 * either direction surfaces as ProjectException.
 */
package com.galrono.pixgram.watermark;

import android.graphics.Typeface;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.galrono.audio.soundfile.SoundFile;
import com.galrono.glmovie.filter.FilterInfo;
import com.galrono.mediapicker.model.Media;
import com.galrono.pixgram.service.music.Track;
import com.galrono.pixgram.storyboard.PreviewDurationFragment.DurationStyle;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class Project {
    private List<Media> mediaList;

    private OutputSize outputSize;
    private MusicInfo musicInfo;
    private FilterInfo filterInfo;
    private SpeedInfo speedInfo;
    private TitleInfo titleInfo;
    private WatermarkInfo watermarkInfo;

    public Project() {
        reset();
    }


    /**
     * Clears every optional part and restores the default output size; mediaList is not touched
     * and keeps whatever was set.
     */
    public void reset() {
        outputSize = OutputSize.defaultSize();
        musicInfo = null;
        filterInfo = null;
        speedInfo = null;
        titleInfo = null;
        watermarkInfo = null;
    }

    public OutputSize getOutputSize() {
        return outputSize;
    }

    public void setOutputSize(OutputSize outputSize) {
        this.outputSize = outputSize;
    }

    public boolean hasMediaList() {
        return (this.mediaList != null && !this.mediaList.isEmpty());
    }

    public List<Media> getMediaList() {
        return mediaList;
    }

    public void setMediaList(List<Media> mediaList) {
        // Copies the list, so later changes to the caller's list do not reach the project. A null
        // argument throws NullPointerException from the ArrayList constructor.
        this.mediaList = new ArrayList<>(mediaList);
    }

    public boolean hasMusic() {
        // A track alone is not enough: durationMs must also be above zero, so setMusicTrack
        // without setMusicTiming leaves this false.
        return this.musicInfo != null && musicInfo.track != null && musicInfo.durationMs > 0;
    }

    public String getMusicPath() {
        return this.musicInfo != null && musicInfo.track != null ? musicInfo.track.getPath() : null;
    }

    public String getMusicTitle() {
        return this.musicInfo != null && musicInfo.track != null ? musicInfo.track.getTitle() : null;
    }

    public SoundFile getSoundFile() {
        return this.musicInfo != null ? musicInfo.soundFile : null;
    }

    public long getMusicStartPos() {
        // -1 means no music part exists. A part created by any music setter reports 0 until timing
        // is set.
        return this.musicInfo != null ? musicInfo.startPos : -1;
    }

    public long getMusicDurationMs() {
        return this.musicInfo != null ? musicInfo.durationMs : -1;
    }

    /**
     * Creates the music part on first use. The other music setters do the same, so they can be
     * called in any order.
     */
    public void setMusicTrack(Track track) {
        if (this.musicInfo == null) {
            this.musicInfo = new MusicInfo();
        }
        this.musicInfo.track = track;
    }

    public void setSoundFile(SoundFile soundFile) {
        if (this.musicInfo == null) {
            this.musicInfo = new MusicInfo();
        }
        this.musicInfo.soundFile = soundFile;
    }

    public void setMusicTiming(long startPos, long durationMs) {
        if (this.musicInfo == null) {
            this.musicInfo = new MusicInfo();
        }
        // Negative values leave the stored value untouched, so setMusicTiming(-1, 15000) changes
        // only the duration.
        if (startPos >= 0)
            this.musicInfo.startPos = startPos;
        if (durationMs >= 0)
            this.musicInfo.durationMs = durationMs;
    }

    public boolean hasSpeed() {
        return this.speedInfo != null;
    }

    /**
     * Both values are overwritten on every call. A null style is saved without a style key and
     * read back as DEFAULT.
     */
    public void setSpeed(int durationPerSlideMs, DurationStyle style) {
        if (this.speedInfo == null) {
            this.speedInfo = new SpeedInfo();
        }
        this.speedInfo.durationPerSlideMs = durationPerSlideMs;
        this.speedInfo.style = style;
    }

    public int getDurationPerSlideMs() {
        // -1 means no speed part has been set or loaded.
        return this.speedInfo != null ? speedInfo.durationPerSlideMs : -1;
    }

    public DurationStyle getSlideStyle() {
        return this.speedInfo != null ? speedInfo.style : DurationStyle.DEFAULT;
    }

    public boolean hasFilter() {
        return this.filterInfo != null;
    }

    public void setFilter(FilterInfo filterInfo) {
        this.filterInfo = filterInfo;
    }

    public FilterInfo getFilter() {
        return filterInfo;
    }

    public boolean hasTitle() {
        return this.titleInfo != null;
    }

    public void setTitle(String title, int color, Typeface typeface) {
        if (this.titleInfo == null) {
            this.titleInfo = new TitleInfo();
        }
        if (title != null) {
            this.titleInfo.title = title;
        }
        // A color of exactly 1 means "leave unchanged", like a null title or typeface, so only
        // non-null, non-1 arguments replace the stored values.
        if (color != 1) {
            this.titleInfo.color = color;
        }
        if (typeface != null) {
            this.titleInfo.font = typeface;
        }
    }

    public TitleInfo getTitleInfo() {
        return titleInfo;
    }

    public boolean hasWatermark() {
        return this.watermarkInfo != null;
    }

    /**
     * Same merge rules as setTitle: a null text or typeface, or a color of 1, keeps the current
     * value.
     */
    public void setWatermark(String title, int color, Typeface typeface) {
        if (this.watermarkInfo == null) {
            this.watermarkInfo = new WatermarkInfo();
        }
        if (title != null) {
            this.watermarkInfo.title = title;
        }
        if (color != 1) {
            this.watermarkInfo.color = color;
        }
        if (typeface != null) {
            this.watermarkInfo.font = typeface;
        }
    }

    public WatermarkInfo getWatermarkInfo() {
        return watermarkInfo;
    }

    public String toJson() throws ProjectException {
        try {
            Gson gson = ProjectGson.createGson();
            // Goes through Project's registered Serializer, not Gson reflection, because
            // createGson registers it for Project.class.
            String json = gson.toJson(this);
            return json;
        } catch (Exception e) {
            throw new ProjectException(e);
        }
    }

    public static Project fromJson(String json) throws ProjectException {
        try {
            Gson gson = ProjectGson.createGson();
            // Gson returns null rather than throwing for null or empty input; ProjectManager's
            // loader rejects empty text before it gets here.
            Project project = gson.fromJson(json, Project.class);
            return project;
        } catch (Exception e) {
            throw new ProjectException(e);
        }
    }

    //register custom serializer/deserializer
    public static void registerTypeAdapters(GsonBuilder gsonBuilder) {
        gsonBuilder.registerTypeAdapter(Project.class, new Serializer());
        gsonBuilder.registerTypeAdapter(Project.class, new Deserializer());

        // Nested types are serialized through the context, so their adapters must sit on the same
        // builder. FilterInfo is not registered because it is stored as a string.
        MusicInfo.registerTypeAdapters(gsonBuilder);
        SpeedInfo.registerTypeAdapters(gsonBuilder);
        TitleInfo.registerTypeAdapters(gsonBuilder);
        WatermarkInfo.registerTypeAdapters(gsonBuilder);
        Media.registerTypeAdapters(gsonBuilder);
    }

    private static class Deserializer implements JsonDeserializer {

        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws
                JsonParseException {
            return parse(json, typeOfT, context);
        }

        public Project parse(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws
                JsonParseException {
            try {
                JsonObject jsonObject = (JsonObject) json;

                // outputSize is stored as an ordinal, so 2 reads back as PORTRAIT. An index
                // outside 0..2 throws and is rethrown below as JsonParseException.
                OutputSize outputSize = jsonObject.has("outputSize") ? OutputSize.values()[jsonObject.get("outputSize").getAsInt()] : OutputSize.defaultSize();
                MusicInfo musicInfo = jsonObject.has("musicInfo") ? context.deserialize(jsonObject.get("musicInfo").getAsJsonObject(), MusicInfo.class) : null;
                // The filter is a nested JSON string, not an object. FilterInfo.toJson produces
                // it, and it is passed back to the FilterInfo String constructor.
                FilterInfo filterInfo = jsonObject.has("filterInfo") ? new FilterInfo(jsonObject.get("filterInfo").getAsString()) : null;
                SpeedInfo speedInfo = jsonObject.has("speedInfo") ? context.deserialize(jsonObject.get("speedInfo").getAsJsonObject(), SpeedInfo.class) : null;
                TitleInfo titleInfo = jsonObject.has("titleInfo") ? context.deserialize(jsonObject.get("titleInfo").getAsJsonObject(), TitleInfo.class) : null;
                WatermarkInfo watermarkInfo = jsonObject.has("watermarkInfo") ? context.deserialize(jsonObject.get("watermarkInfo").getAsJsonObject(), WatermarkInfo.class) : null;
                // An absent mediaList key yields an empty list, not null, so hasMediaList() is
                // false either way.
                List<Media> mediaList = new ArrayList<>();
                if (jsonObject.has("mediaList")) {
                    Type listType = new TypeToken<List<Media>>() {
                    }.getType();
                    mediaList = context.deserialize(jsonObject.get("mediaList").getAsJsonArray(), listType);
                }

                // The defaults set by the constructor's reset are overwritten field by field with
                // the parsed values.
                Project project = new Project();
                project.outputSize = outputSize;
                project.musicInfo = musicInfo;
                project.filterInfo = filterInfo;
                project.speedInfo = speedInfo;
                project.titleInfo = titleInfo;
                project.watermarkInfo = watermarkInfo;
                project.mediaList = mediaList;

                return project;
            } catch (Exception e) {
                throw new JsonParseException(e);
            }
        }

    }

    //custom serializer
    private static class Serializer implements JsonSerializer<Project> {

        @Override
        public JsonElement serialize(Project src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject jsonObject = new JsonObject();
            // Each null part is left out of the JSON, and the Deserializer maps a missing key back
            // to null or the default.
            if (src.outputSize != null)
                jsonObject.addProperty("outputSize", src.outputSize.ordinal());

            if (src.musicInfo != null)
                jsonObject.add("musicInfo", context.serialize(src.musicInfo).getAsJsonObject());

            if (src.filterInfo != null) {
                jsonObject.addProperty("filterInfo", src.filterInfo.toJson());
            }

            if (src.speedInfo != null)
                jsonObject.add("speedInfo", context.serialize(src.speedInfo).getAsJsonObject());

            if (src.titleInfo != null)
                jsonObject.add("titleInfo", context.serialize(src.titleInfo).getAsJsonObject());

            if (src.watermarkInfo != null)
                jsonObject.add("watermarkInfo", context.serialize(src.watermarkInfo).getAsJsonObject());

            if (src.mediaList != null) {
                // The TypeToken carries the element type List<Media>, so the context uses Media's
                // registered adapter for each element.
                Type listType = new TypeToken<List<Media>>() {
                }.getType();
                jsonObject.add("mediaList", context.serialize(src.mediaList, listType));
            }

            return jsonObject;
        }
    }

    /**
     * Wraps any Gson or adapter failure from toJson or fromJson. ProjectManager also throws it
     * directly for empty input.
     */
    public static class ProjectException extends Exception {
        public ProjectException(Exception e) {
            super(e);
        }

        public ProjectException(String msg) {
            super(msg);
        }
    }
}
