/*
 * Parses the filters array of the bundled JSON asset and hands the result to
 * FilterFactory.setFilters. Call it once the Context can read assets, before any filter is looked
 * up.
 */
package com.galrono.glmovie.filter;

import android.content.Context;

import com.galrono.common.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the filter definitions (filters/filters.json) into FilterFactory at app start.
 */
public class FilterManager {
    private static final String TAG = FilterManager.class.getSimpleName();
    static final String FILTERS_JSON = "filters/filters.json";

    public static void init(Context context) {
        List<FilterInfo> loaded = new ArrayList<>();
        try {
            JSONArray list = new JSONObject(AppUtils.readAssetAsString(context, FILTERS_JSON)).getJSONArray("filters");
            for (int i = 0; i < list.length(); i++) {
                loaded.add(new FilterInfo(list.getJSONObject(i)));
            }
        } catch (IOException | JSONException e) {
            AppUtils.Logger.errorThrowable(TAG, "Cannot read " + FILTERS_JSON, e);
        }
        FilterFactory.setFilters(loaded);
    }
}
