/*
 * Tracks which time slots of one video are selected, as a flag set where each slot index maps to a
 * fixed span of the timeline. Callers mark or clear ranges, prefixes or everything. buildClips
 * then turns each run of set flags into a VideoClip placed back to back on an output timeline, and
 * refreshes the selected total and the run starts that findClipIndex searches. Range and prefix
 * marks do not touch the selected total, so it can lag until buildClips runs.
 */
package com.galrono.mediapicker.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.galrono.glmovie.exoplayer.clip.Clip;
import com.galrono.glmovie.exoplayer.clip.VideoClip;
import com.galrono.mediapicker.util.DurationFormatter;
import com.galrono.paging.util.SectionHeaders;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class Periods implements Parcelable {
    
    // one flag per time slot; set flags mark the selected slots
    private SectionHeaders quickPeriods;
    
    private long durationMs;
    
    /**
     * Start of each selected run, as returned by indexToUs, in timeline order. Only buildClips
     * fills it and clearAll empties it, and it is neither parcelled nor saved to JSON.
     */
    private List<Long> selectedStarts = new ArrayList<Long>();
    
    private long selectedDurationMs;
    
    
    public Periods(long duration) {
        quickPeriods = new SectionHeaders();
        durationMs = duration;
        selectedDurationMs =0;
    }
    
    public void setDuration(long periods_duration) {
        durationMs = periods_duration;
    }
    
    public boolean isSelectedAt(long microsecond) {
        int index = DurationFormatter.usToIndex(microsecond);
        return quickPeriods.get(index);
    }
    
    /**
     * True when the whole duration fits within the budget; for example, 4000 ms fits in 5000 ms.
     */
    public boolean canSelectWithin(long left_duration_ms) {
        return durationMs <= left_duration_ms;
    }
    
    /**
     * Sets the flags from the slot of tUs to the slot of tUs plus 1,000,000, leaving
     * selectedDurationMs unchanged.
     */
    public void selectRange(long tUs) {
        int s_index = DurationFormatter.usToIndex(tUs);
        int e_index = DurationFormatter.usToIndex(1000000 + tUs);
        quickPeriods.set(s_index, e_index);
    }
    
    public void deselectRange(long tUs) {
        int s_index = DurationFormatter.usToIndex(tUs);
        int e_index = DurationFormatter.usToIndex(1000000 + tUs);
        quickPeriods.set(s_index, e_index, false);
    }
    
    
    /**
     * Marks from slot 0 up to the slot of continuousUs without updating the selected total.
     */
    public void selectPrefix(long continuousUs) {
        int s_index = 0;
        int e_index = DurationFormatter.usToIndex(continuousUs);
        quickPeriods.set(s_index, e_index);
    }
    
    /**
     * Unlike the range methods, this also sets the selected total to the full duration.
     */
    public void selectAll() {
        int s_index = 0;
        int e_index = DurationFormatter.msToIndex(durationMs);
        quickPeriods.set(s_index, e_index);
        
        selectedDurationMs = durationMs;
    }
    
    /**
     * Clears the flags but keeps the run-start list, so findClipIndex still sees the last built
     * clips; clearAll empties both.
     */
    public void deselectAll() {
        quickPeriods.clear();
        
        selectedDurationMs = 0;
    }
    
    public void clearAll() {
        quickPeriods.clear();
        selectedStarts.clear();
        
        selectedDurationMs = 0;
    }
    
    public long getSelectedDuration() {
        return selectedDurationMs;
    }
    
    /**
     * Allows up to 1000 ms unselected, so it is true whenever the duration is zero.
     */
    public boolean isNearlyComplete() {
        return durationMs - selectedDurationMs <= 1000;
    }
    
    /**
     * Reads the flags, duration and selected total in write order. selectedStarts is not in the
     * parcel and starts empty.
     */
    public Periods(Parcel p_in) {
        quickPeriods = (SectionHeaders) p_in.readValue(SectionHeaders.class.getClassLoader());
        durationMs = p_in.readLong();
        selectedDurationMs = p_in.readLong();
    }
    
    public List<Clip> buildClips(Media media) {
        List<Clip> clips = new ArrayList<Clip>();
        
        long accumulatedUs = 0;
        
        selectedStarts.clear();
        // Each set flag counts as 1000 ms here, so three set slots give 3000.
        selectedDurationMs = quickPeriods.cardinality() * 1000;
        
        int index = 0;
        
        // Each pass finds the next run of set flags from index, emits one clip for it and
        // continues from the run's end. It stops when no set flag remains or the clear-bit search
        // returns a position before the run start.
        while (true) {
            int s_index = quickPeriods.nextSetBit(index);
            if (s_index == -1) {
                break;
            }
            
            int e_index = quickPeriods.nextClearBit(s_index);
            if (e_index < s_index) {
                break;
            }
            
            if (e_index == -1) {
                e_index = DurationFormatter.usToIndex(durationMs); // handle last
            }
            index = e_index;
    
            // e_index - 1 - s_index + 1 is the run length e_index - s_index. Example: set slots 2,
            // 3, 4 and 7 give a first clip starting at indexToUs(2), lasting indexToUs(3), at
            // output offset 0. They give a second clip starting at indexToUs(7), lasting
            // indexToUs(1), at offset indexToUs(3).
            long seg_dur_uS = DurationFormatter.indexToUs(e_index -1 -s_index + 1);
    
            long seg_start_uS = DurationFormatter.indexToUs(s_index);
            
            clips.add(new VideoClip(seg_start_uS, seg_dur_uS, accumulatedUs, media));
    
            accumulatedUs += seg_dur_uS;
            
            selectedStarts.add(seg_start_uS);
        }
        return clips;
    }
    
    /**
     * Returns the index of the last run start at or before tUs. It returns 0 when tUs is before
     * the first start or no clips have been built. Example with starts 2,000,000 and 7,000,000:
     * 5,000,000 gives 0 and 9,000,000 gives 1.
     */
    public int findClipIndex(long tUs) {
        int cur_i;
        for (cur_i = 0; cur_i < selectedStarts.size() ; cur_i++) {
            long period_start_uS = selectedStarts.get(cur_i);
            if (tUs < period_start_uS) {
                break;
            }
        }
        
        return cur_i > 0 ? cur_i - 1 : 0;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(quickPeriods);
        dest.writeLong(durationMs);
        dest.writeLong(selectedDurationMs);
    }
    
    public static final Creator<Periods> CREATOR =new Creator<Periods>() {
        @Override
        public Periods createFromParcel(Parcel p_in) {
            return new Periods(p_in);
        }
        
        @Override
        public Periods[] newArray(int p_size) {
            return new Periods[p_size];
        }
    };
    
    
    public static void registerTypeAdapters(GsonBuilder gsonBuilder ) {
        gsonBuilder.registerTypeAdapter(Periods.class, new PeriodsSerializer());
        gsonBuilder.registerTypeAdapter(Periods.class, new PeriodsDeserializer());
    }
    
    private static class PeriodsSerializer implements JsonSerializer<Periods> {
        
        @Override
        public JsonElement serialize(Periods src, Type typeOfSrc, JsonSerializationContext context) {
            
            JsonObject jsonObject = new JsonObject();
            
            // The flags are saved in their long-array form and rebuilt with
            // SectionHeaders.valueOf. The key names here and in the deserializer must match
            // exactly.
            jsonObject.add("quick_periods", context.serialize(src.quickPeriods.toLongArray(), long[].class).getAsJsonArray());
            
            jsonObject.addProperty("durationMs", src.durationMs);
            jsonObject.addProperty("selected_durationMs", src.selectedDurationMs);
            
            return jsonObject;
        }
    }
    
    private static class PeriodsDeserializer implements JsonDeserializer<Periods> {
        
        @Override
        public Periods deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
        {
            try
            {
                JsonObject jsonObject = (JsonObject) json;
                
                long[] values = context.deserialize(jsonObject.get("quick_periods").getAsJsonArray(), long[].class);
                SectionHeaders quick_periods = SectionHeaders.valueOf(values);
                
                long durationMs = jsonObject.get("durationMs").getAsLong();
                
                long selected_durationMs = jsonObject.get("selected_durationMs").getAsLong();
                
                // Constructs with the stored duration, then overwrites the empty flag set and the
                // total. All three keys are required, and a missing one becomes a
                // JsonParseException.
                Periods periods = new Periods(durationMs);
                periods.quickPeriods = quick_periods;
                periods.selectedDurationMs = selected_durationMs;
                
                return periods;
            }
            catch (Exception e) {
                throw new JsonParseException(e);
            }
        }
    }
}
