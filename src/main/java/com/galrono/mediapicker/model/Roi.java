/*
 * Region of interest inside an image, held as corners (x, y) to (x2, y2) that createDisplayMatrix
 * treats as fractions of the image width and height, plus rotation, scale, a user-adjusted flag
 * and the image size. createDisplayMatrix turns a region into an Android Matrix that scales and
 * rotates the image so the region fills a view. The same nine fields travel through Parcel via
 * CREATOR and writeToParcel, and through Gson via the adapters registerGsonAdapters installs, so
 * both paths must keep matching order or matching keys.
 */
package com.galrono.mediapicker.model;

import android.graphics.Matrix;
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

import java.lang.reflect.Type;

public class Roi implements Parcelable {
    float x;
    float y;
    float x2;
    float y2;
    float rotation;
    float scale;
    boolean adjustedByUser;
    int imageWidth;
    int imageHeight;

    /**
     * Image size starts at 1 by 1 and the user-adjusted flag at false; only the JSON reader sets
     * another size afterwards.
     */
    public Roi(float x, float y, float x2, float y2, float rotation, float scale) {
        this.x = x;
        this.y = y;
        this.x2 = x2;
        this.y2 = y2;
        this.rotation = rotation;
        this.scale = scale;
        imageHeight = 1;
        imageWidth = 1;
        adjustedByUser = false;
    }

    public Roi(float x, float y, float x2, float y2, float rotation, float scale, boolean adjustedByUser) {
        this(x, y, x2, y2, rotation, scale);
        this.adjustedByUser = adjustedByUser;
    }

    /**
     * Default region covers the whole image: the unit square from (0, 0) to (1, 1), no rotation,
     * scale 1.
     */
    public Roi() {
        this.y = 0;
        this.x = 0;
        this.y2 = 1;
        this.x2 = 1;
        this.rotation = 0;
        this.scale = 1;
        imageHeight = 1;
        imageWidth = 1;
        adjustedByUser = false;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getX2() {
        return x2;
    }

    public float getY2() {
        return y2;
    }

    public float getWidth() {
        return x2 - x;
    }

    public float getHeight() {
        return y2 - y;
    }

    /** A region with some area inside the image. */
    public boolean isValid() {
        return getWidth() > 0 && getHeight() > 0;
    }

    public boolean isAdjustedByUser() {
        return adjustedByUser;
    }

    /**
     * Picks one scale from the view-to-region ratio on the image's longer side, then translates so
     * the region's corner meets the view origin, or centres the image on an axis where the scaled
     * image is smaller than the view. Rotation is matched exactly against 0, 90 and 180; every
     * other value takes the last branch, with width and height swapped.
     */
    public static Matrix createDisplayMatrix(int width, int height, int vWidth, int vHeight, Roi roi) {
        float x_shift, y_shift;
        Matrix m = new Matrix();
        if (roi.rotation == 0) {
            // Normal case
            float sx = vWidth / ((roi.x2 - roi.x) * width);
            // Example: image 1000 by 500, view 500 by 500, full region: sx = 0.5, sy = 1, and
            // since width > height, s = 0.5, giving a 500 by 250 image.
            float sy = vHeight / ((roi.y2 - roi.y) * height);
            float s = width > height ? sx : sy;
            m.setScale(s, s);
            float fitWidth = width * s;
            float fitHeight = height * s;
            // Continuing the example, fitWidth 500 equals vWidth so x_shift = 0, while fitHeight
            // 250 is below 500 so y_shift = (250 - 500) / 2 = -125 and the translate moves the
            // image down 125 to centre it.
            if (fitWidth >= vWidth) {
                x_shift = roi.x * width * s;
            } else {
                x_shift = (fitWidth - vWidth) / 2f;
            }
            if (fitHeight >= vHeight) {
                y_shift = roi.y * height * s;
            } else {
                y_shift = (fitHeight - vHeight) / 2f;
            }
            m.postTranslate(-x_shift, -y_shift);
        } else if (roi.rotation == 90) {
            // Case of 90 degrees
            int bWidth = height;
            int bHeight = width;
            float sx = vWidth / ((roi.x2 - roi.x) * bWidth);
            float sy = vHeight / ((roi.y2 - roi.y) * bHeight);
            float s = bWidth > bHeight ? sx : sy;
            m.setScale(s, s);
            m.postRotate(roi.rotation);
            float fitWidth = bWidth * s;
            float fitHeight = bHeight * s;
            // Rotating 90 degrees about the origin maps (x, y) to (-y, x), so the scaled image
            // lies at negative x; adding fitWidth brings it back into view before the region
            // offset is subtracted.
            x_shift = fitWidth - roi.x * bWidth * s;
            if (fitHeight >= vHeight) {
                y_shift = roi.y * bHeight * s;
            } else {
                y_shift = (fitHeight - vHeight) / 2f;
            }
            m.postTranslate(x_shift, -y_shift);
        } else if (roi.rotation == 180) {
            // Case of 180 degrees
            float sx = vWidth / ((roi.x2 - roi.x) * width);
            float sy = vHeight / ((roi.y2 - roi.y) * height);
            float s = width > height ? sx : sy;
            m.setScale(s, s);
            m.postRotate(roi.rotation);
            float fitWidth = width * s;
            float fitHeight = height * s;
            // A half turn maps (x, y) to (-x, -y), so both axes are shifted back by the full
            // scaled size minus the region offset.
            x_shift = fitWidth - roi.x * width * s;
            y_shift = fitHeight - roi.y * height * s;
            m.postTranslate(x_shift, y_shift);
        } else {
            // Any other rotation: width and height swapped
            int bWidth = height;
            int bHeight = width;
            float sx = vWidth / ((roi.x2 - roi.x) * bWidth);
            float sy = vHeight / ((roi.y2 - roi.y) * bHeight);
            float s = bWidth > bHeight ? sx : sy;
            m.setScale(s, s);
            m.postRotate(roi.rotation);
            float fitWidth = bWidth * s;
            float fitHeight = bHeight * s;
            if (fitWidth >= vWidth) {
                x_shift = roi.x * bWidth * s;
            } else {
                x_shift = (fitWidth - vWidth) / 2f;
            }
            // For 270 degrees the rotation maps (x, y) to (y, -x), leaving the image at negative
            // y; adding fitHeight, the scaled image width, moves it back.
            y_shift = fitHeight - roi.y * bHeight * s;
            m.postTranslate(-x_shift, y_shift);
        }
        return m;
    }

    public final static Parcelable.Creator<Roi> CREATOR = new Creator<Roi>() {


        @Override
        public Roi createFromParcel(Parcel in) {
            return new Roi(in);
        }

        @Override
        public Roi[] newArray(int size) {
            return new Roi[size];
        }

    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or reordering a field in
     * one method without the other misaligns every later read.
     */
    public Roi(Parcel in) {
        this.x = in.readFloat();
        this.y = in.readFloat();
        this.x2 = in.readFloat();
        this.y2 = in.readFloat();
        this.rotation = in.readFloat();
        this.scale = in.readFloat();
        this.adjustedByUser = in.readByte() != 0;
        this.imageWidth = in.readInt();
        this.imageHeight = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(x);
        dest.writeFloat(y);
        dest.writeFloat(x2);
        dest.writeFloat(y2);
        dest.writeFloat(rotation);
        dest.writeFloat(scale);
        // Stored as byte 1 or 0; the Parcel constructor reads any nonzero byte as true.
        dest.writeByte((byte) (adjustedByUser ? 1 : 0));
        dest.writeInt(imageWidth);
        dest.writeInt(imageHeight);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The JSON key for the user-adjusted flag is "isRoiAdjustedByUser", not the field name, and
     * both adapters must agree on it.
     */
    public static void registerGsonAdapters(GsonBuilder gsonBuilder) {
        gsonBuilder.registerTypeAdapter(Roi.class, new RoiSerializer());
        gsonBuilder.registerTypeAdapter(Roi.class, new RoiDeserializer());
    }

    private static class RoiSerializer implements JsonSerializer<Roi> {
        @Override
        public JsonElement serialize(Roi src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject json = new JsonObject();
            json.addProperty("x", src.x);
            json.addProperty("y", src.y);
            json.addProperty("x2", src.x2);
            json.addProperty("y2", src.y2);
            json.addProperty("rotation", src.rotation);
            json.addProperty("scale", src.scale);
            json.addProperty("isRoiAdjustedByUser", src.adjustedByUser);
            json.addProperty("imageWidth", src.imageWidth);
            json.addProperty("imageHeight", src.imageHeight);
            return json;
        }
    }

    private static class RoiDeserializer implements JsonDeserializer<Roi> {

        @Override
        public Roi deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            try {
                // All nine keys are required: a missing key makes get return null, and the
                // resulting exception, like a failed cast of a non-object, is rethrown as
                // JsonParseException.
                JsonObject jobject = (JsonObject) json;
                float x = jobject.get("x").getAsFloat();
                float y = jobject.get("y").getAsFloat();
                float x2 = jobject.get("x2").getAsFloat();
                float y2 = jobject.get("y2").getAsFloat();
                float rotation = jobject.get("rotation").getAsFloat();
                float scale = jobject.get("scale").getAsFloat();
                boolean isAdjustedByUser = jobject.get("isRoiAdjustedByUser").getAsBoolean();
                int imageWidth = jobject.get("imageWidth").getAsInt();
                int imageHeight = jobject.get("imageHeight").getAsInt();
                // Image size is not a constructor parameter, so it is set after construction to
                // replace the default 1 by 1.
                Roi roi = new Roi(x, y, x2, y2, rotation, scale, isAdjustedByUser);
                roi.imageWidth = imageWidth;
                roi.imageHeight = imageHeight;
                return roi;
            } catch (Exception e) {
                throw new JsonParseException(e);
            }
        }
    }
}
