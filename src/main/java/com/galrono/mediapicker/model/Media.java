/*
 * Represents one picked image or video: its file paths, album id, size, duration, a vPos value,
 * its selection state, a DisplayAttribute for drawing and a Periods object recording which time
 * slots are selected. Selection calls are forwarded to Periods, which turns the marked slots into
 * playback clips through getClips. The object can be passed as a Parcelable or saved as JSON. The
 * no-argument constructor leaves displayAttribute and periods null, so init must run before any
 * display or period method.
 */
package com.galrono.mediapicker.model;

import android.graphics.Matrix;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.widget.ImageView;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.galrono.glmovie.exoplayer.clip.Clip;
import com.galrono.mediapicker.util.DurationFormatter;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

public class Media implements Parcelable {
    // 1 = image, 0 = video
    private int type;
    
    private String albumId;
    private String instanceUrl;
    private String imageUrl;
    
    private long createdTime;
    
    /**
     * Monotonic time since boot, stamped by the constructor and init. It is parcelled but not
     * saved to JSON, so a Media read from JSON gets the time of deserialization.
     */
    private long elapsedNanos;
    
    private int width = -1;
    private int height = -1;
    private long durationMs = 0;
    
    private DisplayAttribute displayAttribute;
    
    /**
     * hasVPos treats -1 as no position, so the default 0 counts as having one.
     */
    private int vPos = 0;
    
    private boolean selected = false;
    
    private Periods periods;
    
    
    public Media() {
    }
    
    /**
     * durationMs is still 0 here, so the new Periods starts with zero length until setDuration
     * updates it.
     */
    public Media(int type, String album_id, String instance_url, String image_url, long created_time) {
        elapsedNanos = SystemClock.elapsedRealtimeNanos();
        
        this.type = type;
        this.albumId = album_id;
        this.instanceUrl = instance_url;
        this.imageUrl = image_url;
        this.createdTime = created_time;
        periods = new Periods(durationMs);
        
        initDisplay();
    }
    
    public void init(int type, String album_id, String instance_url, String image_url, long created_time) {
        elapsedNanos = SystemClock.elapsedRealtimeNanos();
        
        this.type = type;
        this.albumId = album_id;
        this.instanceUrl = instance_url;
        this.imageUrl = image_url;
        this.createdTime = created_time;
        periods = new Periods(durationMs);
        
        initDisplay();
    }
    
    private void initDisplay() {
        displayAttribute = new DisplayAttribute();
    }
    
    public long getElapsedNanos() {
        return elapsedNanos;
    }
    
    public String getAlbumId() {
        return this.albumId;
    }
    
    public  String getImageUrl() {
        return  this.imageUrl;
    }
    
    public String getInstanceUrl() {
        return this.instanceUrl;
    }
    
    /**
     * Treats instanceUrl as a local file path and wraps it in a file Uri.
     */
    public Uri getUri() {
        return Uri.fromFile(new File(instanceUrl));
    }
    
    
    public long getCreatedTime() {
        return this.createdTime;
    }
    
    public int getVPos() {
        return vPos;
    }
    
    public void setVPos(int v_pos) {
        this.vPos = v_pos;
    }
    
    public boolean hasVPos() {
        return vPos != -1;
    }
    
    /**
     * Only type 1 counts as video and only type 0 as image. Any other type is neither, and the
     * period handling in setSelected and linkPeriods is skipped for it.
     */
    public boolean isVideo() {
        return type == 1;
    }
    
    public boolean isImage() {
        return type == 0;
    }
    
    public boolean isSelected() {
        return selected;
    }
    
    /**
     * Only videos touch periods here. Deselecting clears every period, and selecting with
     * add_all_period marks the whole duration.
     */
    public boolean setSelected(boolean select, boolean add_all_period) {
        if (isVideo()) {
            if (!select) {
                periods.clearAll();
            }
            if (select && add_all_period) {
                periods.selectAll();
            }
        }
        selected = select;
        return select;
    }
    
    public void setSize(int w, int h) {
        width = w;
        height = h;
    }
    
    /**
     * Updates the Periods length too, but leaves its selected flags as they are.
     */
    public void setDuration(long duration) {
        durationMs = duration;
        periods.setDuration(durationMs);
    }
    
    public long getDuration() {
        return durationMs;
    }
    
    public String getDurationText() {
        return DurationFormatter.formatDuration(durationMs);
    }
    
    /**
     * Can lag after markPeriod or trimByLeft's prefix path, since those do not refresh the
     * selected total; getClips recomputes it.
     */
    public String getSelectedDurationText() {
        return DurationFormatter.formatDuration(periods.getSelectedDuration());
    }
    
    public Roi getRoi() {
        return displayAttribute.roi;
    }
    
    public ImageView.ScaleType getScaleType() {
        return displayAttribute.getScaleType();
    }
    
    public Matrix getMatrix() {
        return displayAttribute.matrix;
    }
    
    /**
     * Stores the given Matrix by reference, so later changes by the caller show up here. A null
     * scale_type keeps the current one.
     */
    public void setDisplay(Matrix matrix, ImageView.ScaleType scale_type) {
        displayAttribute.matrix = matrix;
        if (scale_type != null) {
            displayAttribute.setScaleType(scale_type);
        }
    }
    
    /**
     * Marks the passed Roi object itself as adjusted by the user, so the caller's instance changes
     * too. A null roi throws.
     */
    public void setRoi(Roi roi) {
        displayAttribute.roi = roi;
        displayAttribute.roi.adjustedByUser = true;
    }
    
    public void resetDisplay() {
        displayAttribute.reset();
    }
    
    /**
     * Marks or clears the span from tUs to tUs plus 1,000,000 microseconds. The selected total is
     * not updated until getClips runs.
     */
    public void markPeriod(long tUs, boolean selected) {
        if (selected) {
            periods.selectRange(tUs);
        } else {
            periods.deselectRange(tUs);
        }
    }
    
    /**
     * Fits this video into a remaining time budget. Selecting with a positive budget selects
     * everything and returns true when the full duration fits. Otherwise only a leading prefix of
     * the budget's length is marked and false is returned. Example: an 8000 ms video with 5000 ms
     * left marks the first 5000 ms and returns false. A budget of zero or less changes nothing and
     * returns false. Deselecting clears the flags and returns true.
     */
    public boolean trimByLeft(boolean selected, long left_duration_ms) {
        boolean modifiable = false;
        if (selected) {
            if (left_duration_ms > 0) {
                if (periods.canSelectWithin(left_duration_ms)) {
                    periods.selectAll();
                    modifiable = true;
                } else {
                    periods.selectPrefix(DurationFormatter.msToUs(left_duration_ms));
                }
            }
        } else {
            periods.deselectAll();
            modifiable = true;
        }
        return modifiable;
    }
    
    /**
     * True when at most 1000 ms remain unselected, so a zero-length item counts as fully selected.
     */
    public boolean isFullySelected() {
        return periods.isNearlyComplete();
    }
    
    public boolean isPeriodSelected(long tUs) {
        return periods.isSelectedAt(tUs);
    }
    /**
     * Relies on the start list built by the last getClips call, and returns 0 before any such
     * call.
     */
    public int periodIndexAt(long tUs) {
        return periods.findClipIndex(tUs);
    }
    
    /**
     * Rebuilds the clip list from the current flags. As a side effect it refreshes the selected
     * duration and the starts used by periodIndexAt.
     */
    public List<Clip> getClips() {
        return periods.buildClips(this);
    }
    
    /**
     * Shares src's Periods instance rather than copying it, so later marks on either item affect
     * both.
     */
    public void copyPeriodsFrom(Media src) {
        periods = src.periods;
    }
    
    public void clearPeriods() {
        periods.clearAll();
    }
    
    public long getSelectedDuration() {
        return periods.getSelectedDuration();
    }
    /**
     * Always marks this item selected and returns true. Periods are linked only for videos.
     */
    public boolean linkPeriods(Media src) {
        if (isVideo()) {
            copyPeriodsFrom(src);
        }
        selected = true;
        return true;
    }
    
    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding a field means
     * changing both methods.
     */
    public Media(Parcel p_in) {
        type = p_in.readInt();
        elapsedNanos = p_in.readLong();
        albumId = p_in.readString();
        instanceUrl = p_in.readString();
        imageUrl = p_in.readString();
        createdTime = p_in.readLong();
        
        width = p_in.readInt();
        height = p_in.readInt();
        durationMs = p_in.readLong();
        vPos = p_in.readInt();
        displayAttribute = (DisplayAttribute) p_in.readValue(DisplayAttribute.class.getClassLoader());
        selected = p_in.readByte() != 0;
        // readValue rebuilds this through the Periods CREATOR. Its clip start list is not
        // parcelled, so it starts empty.
        periods = (Periods) p_in.readValue(Periods.class.getClassLoader());
    }
    
    @Override
    public void writeToParcel(Parcel p_out, int i) {
        p_out.writeInt(type);
        p_out.writeLong(elapsedNanos);
        p_out.writeString(albumId);
        p_out.writeString(instanceUrl);
        p_out.writeString(imageUrl);
        p_out.writeLong(createdTime);
        
        p_out.writeInt(width);
        p_out.writeInt(height);
        p_out.writeLong(durationMs);
        p_out.writeInt(vPos);
        p_out.writeValue(displayAttribute);
        p_out.writeByte((byte) (selected ? 1 : 0));
        p_out.writeValue(periods);
    }

    @Override
    public int describeContents() { return 0; }
    
    public static final Creator<Media> CREATOR = new Creator<Media>() {
        @Override
        public Media createFromParcel(Parcel p_in) {
            return new Media(p_in);
        }
        
        @Override
        public Media[] newArray(int p_size) {
            return new Media[p_size];
        }
    };
    
    /**
     * One call installs the Media, DisplayAttribute, Periods and Roi adapters. The nested
     * context.serialize calls only use adapters registered on the same builder.
     */
    public static void registerTypeAdapters(GsonBuilder gsonBuilder) {
        gsonBuilder.registerTypeAdapter(Media.class, new MediaSerializer());
        gsonBuilder.registerTypeAdapter(Media.class, new MediaDeserializer());
        
        DisplayAttribute.registerTypeAdapters(gsonBuilder);
        Periods.registerTypeAdapters(gsonBuilder);
    }
    
    private static class MediaSerializer implements JsonSerializer<Media> {
        
        @Override
        public JsonElement serialize(Media src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject jsonObject = new JsonObject();
            
            // Null strings are left out entirely. The deserializer requires instance_url and
            // image_url, so a record without either cannot be read back.
            jsonObject.addProperty("type", src.type);
            
            if (src.albumId != null) {
                jsonObject.addProperty("album_id", src.albumId);
            }
            
            if (src.instanceUrl != null) {
                jsonObject.addProperty("instance_url", src.instanceUrl);
            }
            
            if (src.imageUrl != null) {
                jsonObject.addProperty("image_url", src.imageUrl);
            }
            
            jsonObject.addProperty("created_time", src.createdTime);
            
            jsonObject.addProperty("width", src.width);
            jsonObject.addProperty("height", src.height);
            jsonObject.addProperty("duration", src.durationMs);
            
            jsonObject.addProperty("v_pos", src.vPos);
            
            
            if (src.displayAttribute != null) {
                jsonObject.add("display_attribute", context.serialize(src.displayAttribute).getAsJsonObject());
            }
            
            jsonObject.addProperty("selected", src.selected);
            
            if (src.periods != null) {
                jsonObject.add("periods", context.serialize(src.periods).getAsJsonObject());
            }
            
            return jsonObject;
        }
    }
    
    private static class MediaDeserializer implements JsonDeserializer<Media> {
        
        @Override
        public Media deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            try {
                JsonObject jsonObject = (JsonObject) json;
                
                // type, instance_url, image_url, width, height, duration, v_pos and selected are
                // required, and a missing one is rethrown as JsonParseException. album_id defaults
                // to an empty string and created_time to 0.
                int type = jsonObject.get("type").getAsInt();
                String albumId = (jsonObject.has("album_id")) ? jsonObject.get("album_id").getAsString() : "";
                String instanceUrl = jsonObject.get("instance_url").getAsString();
                String imageUrl = jsonObject.get("image_url").getAsString();
                long createdTime = (jsonObject.has("created_time")) ? jsonObject.get("created_time").getAsLong() : 0;
                
                // The constructor creates a fresh display, Periods and elapsedNanos. The first two
                // are replaced below, while elapsedNanos keeps the current time.
                Media media = new Media(type, albumId,  instanceUrl, imageUrl, createdTime);
                
                int width = jsonObject.get("width").getAsInt();
                int height = jsonObject.get("height").getAsInt();
                long durationMs = jsonObject.get("duration").getAsLong();
                int vPos = jsonObject.get("v_pos").getAsInt();
                
                
                DisplayAttribute display_attribute;
                if (jsonObject.has("display_attribute")) {
                    JsonObject display_attribute_object = jsonObject.get("display_attribute").getAsJsonObject();
                    display_attribute = context.deserialize(display_attribute_object, DisplayAttribute.class);
                } else {
                    display_attribute = new DisplayAttribute();
                }
    
                boolean selected = jsonObject.get("selected").getAsBoolean();
                
                Periods periods;
                if (jsonObject.has("periods")) {
                    JsonObject periods_object = jsonObject.get("periods").getAsJsonObject();
                    periods = context.deserialize(periods_object, Periods.class);
                } else {
                    // Records without periods get an empty selection sized to the parsed duration.
                    periods = new Periods(durationMs);
                }
                
                
                // Fields are assigned directly rather than through setSize or setDuration, so the
                // deserialized Periods keeps its own stored duration.
                media.width = width;
                media.height = height;
                media.durationMs = durationMs;
                media.vPos = vPos;
                media.displayAttribute = display_attribute;
                media.selected = selected;
                media.periods = periods;
                
                return media;
            }
            catch (Exception e) {
                throw new JsonParseException(e);
            }
        }
    }
}
