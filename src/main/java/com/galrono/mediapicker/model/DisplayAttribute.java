/*
 * Describes how one media item is drawn: a region of interest, a supplementary Matrix and an
 * ImageView scale type. It can travel as a Parcelable, where the matrix goes as nine floats and
 * the scale type goes through a fixed number table. It can also travel as JSON through Gson
 * adapters, where the scale type is stored by enum ordinal instead. Both paths store the raw scale
 * type, so the FIT_XY marker survives a round trip and getScaleType keeps resolving it to the app
 * default.
 */
package com.galrono.mediapicker.model;

import android.graphics.Matrix;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.galrono.pixgram.config.AppConfig;

import java.lang.reflect.Type;

public class DisplayAttribute implements Parcelable {
    public Roi roi; // regionOfInterest
    public Matrix matrix; // support matrix object
    /**
     * Holds the value as set, including FIT_XY. The serializer and parcel code read this field
     * rather than getScaleType, so the default substitution is never stored.
     */
    private ImageView.ScaleType scaleType;
    
    
    /**
     * Starts with an empty Roi, an identity Matrix and FIT_XY, so getScaleType returns the app
     * default until setScaleType is called with another value.
     */
    public DisplayAttribute() {
        roi = new Roi();
        matrix = new Matrix();
        scaleType = ImageView.ScaleType.FIT_XY;
    }
    
    // FIT_XY means no explicit choice; fall back to the app-wide default
    public ImageView.ScaleType getScaleType() {
        return scaleType == ImageView.ScaleType.FIT_XY ? AppConfig.getDefaultScaleType() : scaleType;
    }
    
    public void setScaleType(ImageView.ScaleType scale_type) {
        scaleType = scale_type;
    }
    
    /**
     * Restores roi and matrix to fresh defaults but keeps the scale type.
     */
    public void reset() {
        roi = new Roi();
        matrix = new Matrix();
    }
    
    
    /**
     * Reads in writeToParcel's order: roi, then the matrix floats, then the scale type number.
     */
    public DisplayAttribute(Parcel p_in) {
        roi = (Roi) p_in.readValue(Roi.class.getClassLoader());
        matrix = readMatrix(p_in);
        scaleType = intToScaleType(p_in.readInt());
    }
    
    @Override
    public void writeToParcel(Parcel p_out, int i) {
        p_out.writeValue(roi);
        // A null matrix is written as the identity values, so the reader always gets a Matrix
        // back.
        p_out.writeFloatArray(matrixToValues(matrix));
        p_out.writeInt(scaleTypeToInt(scaleType));
    }
    
    @Override
    public int describeContents() {return 0;}
    
    public static final Creator<DisplayAttribute> CREATOR = new Creator<DisplayAttribute>() {
        @Override
        public DisplayAttribute createFromParcel(Parcel p_in) {
            return new DisplayAttribute(p_in);
        }
        
        @Override
        public DisplayAttribute[] newArray(int p_size) {
            return new DisplayAttribute[p_size];
        }
    };
    
    
    /**
     * The array is pre-sized to nine, so the parcel must hold exactly nine floats;
     * Parcel.readFloatArray throws when the stored length differs. The identity preset is
     * overwritten by the read.
     */
    public Matrix readMatrix(Parcel p_in) {
        float[] values = new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
        p_in.readFloatArray(values);
        
        Matrix mat = new Matrix();
        mat.setValues(values);
        
        return mat;
    }
    
    
    public float[] matrixToValues(Matrix mat) {
        float[] values = new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
        if (mat != null) {
            mat.getValues(values);
        }
        return values;
    }
    
    
    /**
     * Must stay the inverse of intToScaleType, so FIT_CENTER goes to 3 and 3 comes back as
     * FIT_CENTER. Any scale type outside the table is stored as 0 and returns as MATRIX.
     */
    public int scaleTypeToInt(ImageView.ScaleType scale_type) {
        int scale_type_int;
        switch (scale_type) {
            case MATRIX: scale_type_int = 0; break;
            case FIT_XY: scale_type_int = 1; break;
            case FIT_START: scale_type_int = 2; break;
            case FIT_CENTER: scale_type_int = 3; break;
            case FIT_END: scale_type_int = 4; break;
            case CENTER: scale_type_int = 5; break;
            case CENTER_CROP: scale_type_int = 6; break;
            case CENTER_INSIDE: scale_type_int = 7; break;
            default: scale_type_int = 0; break;
        }
        return scale_type_int;
    }
    
    /**
     * Any number outside 0 to 7 falls back to MATRIX.
     */
    public static ImageView.ScaleType intToScaleType(int scale_type_int) {
        ImageView.ScaleType scale_type;
        switch (scale_type_int) {
            case 0: scale_type = ImageView.ScaleType.MATRIX; break;
            case 1: scale_type = ImageView.ScaleType.FIT_XY; break;
            case 2: scale_type = ImageView.ScaleType.FIT_START; break;
            case 3: scale_type = ImageView.ScaleType.FIT_CENTER; break;
            case 4: scale_type = ImageView.ScaleType.FIT_END; break;
            case 5: scale_type = ImageView.ScaleType.CENTER; break;
            case 6: scale_type = ImageView.ScaleType.CENTER_CROP; break;
            case 7: scale_type = ImageView.ScaleType.CENTER_INSIDE; break;
            default: scale_type = ImageView.ScaleType.MATRIX; break;
        }
        return scale_type;
    }
    
    /**
     * Registers both the serializer and the deserializer for this type, then the Roi adapters, so
     * nested roi objects use their own JSON form.
     */
    public static void registerTypeAdapters(GsonBuilder gsonBuilder) {
        gsonBuilder.registerTypeAdapter(DisplayAttribute.class, new DisplayAttributeSerializer());
        gsonBuilder.registerTypeAdapter(DisplayAttribute.class, new DisplayAttributeDeserializer());
        
        Roi.registerGsonAdapters(gsonBuilder);
    }
    
    private static class DisplayAttributeSerializer implements JsonSerializer<DisplayAttribute> {
        
        @Override
        public JsonElement serialize(DisplayAttribute src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject jsonObject = new JsonObject();
            
            // roi must be non-null and serialize to a JSON object, since getAsJsonObject throws
            // otherwise.
            jsonObject.add("roi", context.serialize(src.roi).getAsJsonObject());
            
            // With no matrix the supp_matrix key is omitted, and the deserializer then builds an
            // identity matrix.
            if (src.matrix != null) {
                float[] values = new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
                src.matrix.getValues(values);
                jsonObject.add("supp_matrix", context.serialize(values, float[].class).getAsJsonArray());
            }
            
            // Stored by enum ordinal, unlike the 0 to 7 table used for parcels, so the two
            // encodings are not interchangeable.
            jsonObject.addProperty("scale_type", src.scaleType.ordinal());
            
            return jsonObject;
        }
    }
    
    private static class DisplayAttributeDeserializer implements JsonDeserializer<DisplayAttribute> {
        
        @Override
        public DisplayAttribute deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            try {
                JsonObject jsonObject = (JsonObject) json;
                
                Roi roi = context.deserialize(jsonObject.get("roi").getAsJsonObject(), Roi.class);
                
                // Identity default for records written without supp_matrix.
                float[] values = new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
                if (jsonObject.has("supp_matrix")){
                    values = context.deserialize(jsonObject.get("supp_matrix").getAsJsonArray(), float[].class);
                }
                Matrix matrix = new Matrix();
                matrix.setValues(values);
                
                // An ordinal outside the enum's range throws here and is rethrown below as
                // JsonParseException. A missing roi or scale_type key fails the same way.
                ImageView.ScaleType scaleType = ImageView.ScaleType.values()[jsonObject.get("scale_type").getAsInt()];
                
                DisplayAttribute display_attribute = new DisplayAttribute();
                
                display_attribute.roi = roi;
                display_attribute.matrix = matrix;
                display_attribute.scaleType = scaleType;
                
                return display_attribute;
            }
            catch (Exception e) {
                throw new JsonParseException(e);
            }
        }
    }
}
