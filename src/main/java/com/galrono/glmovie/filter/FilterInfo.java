/*
 * Parses one filter entry from JSON and writes it back with toJson. toJson is also the Parcel
 * form, so parcelling and project storage round-trip through the same text. Identity is the name
 * alone: equals and hashCode ignore the thumb, shader and params.
 */
package com.galrono.glmovie.filter;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One entry of filters/filters.json: a name, a thumbnail asset, a fragment shader asset and the
 * shader's default parameters (the "mask" parameter names a mask image asset). Stored in projects
 * as its JSON text.
 */
public class FilterInfo implements Parcelable {

    private String name;
    private String assetPath;
    private String shaderPath;
    private Map<String, String> params = new HashMap<>();

    /**
     * From the JSON text of toJson() or of one filters.json entry; text that is not JSON is taken
     * as a bare filter name.
     */
    public FilterInfo(String json) {
        try {
            readJson(new JSONObject(json));
        } catch (JSONException e) {
            // Also reached when the text is a JSON object without "name": the whole text becomes
            // the name and the paths stay null, so FilterFactory.createFilter falls back to none.
            this.name = json;
        }
    }

    FilterInfo(JSONObject json) throws JSONException {
        readJson(json);
    }

    private void readJson(JSONObject json) throws JSONException {
        name = json.getString("name");
        // Absent keys give null rather than an empty string, and putOpt in toJson then leaves them
        // out again.
        assetPath = json.optString("thumb", null);
        shaderPath = json.optString("shader", null);
        JSONObject p = json.optJSONObject("params");
        if (p != null) {
            Iterator<String> keys = p.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                params.put(key, p.getString(key));
            }
        }
    }

    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("name", name);
            json.putOpt("thumb", assetPath);
            json.putOpt("shader", shaderPath);
            // params is always written, as {} when empty, so the text read back yields the same
            // map.
            json.put("params", new JSONObject(params));
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getName() {
        return name;
    }

    /** Thumbnail image in the assets. */
    public String getAssetPath() {
        return assetPath;
    }

    /** Fragment shader part in the assets. */
    public String getShaderPath() {
        return shaderPath;
    }

    /**
     * A fresh copy on each call; changing it does not change this entry.
     */
    public Map<String, String> getParams() {
        return new HashMap<>(params);
    }

    @Override
    public boolean equals(Object o) {
        // Names compare exactly, case included, while FilterFactory.getFilter ignores case; two
        // entries with null names are never equal.
        return o instanceof FilterInfo && name != null && name.equals(((FilterInfo) o).name);
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toJson());
    }

    public static final Creator<FilterInfo> CREATOR = new Creator<FilterInfo>() {
        @Override
        public FilterInfo createFromParcel(Parcel in) {
            return new FilterInfo(in.readString());
        }

        @Override
        public FilterInfo[] newArray(int size) {
            return new FilterInfo[size];
        }
    };
}
