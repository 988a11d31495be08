/*
 * Holds the app's filter list in a static list guarded by the class lock. A built-in "none" entry
 * from the static block sits at index 0, and FilterManager replaces the rest through setFilters.
 * Lookups by name go through getFilter, and createFilter turns an entry plus caller parameters
 * into a MaskedShaderFilter built from three shader assets.
 */
package com.galrono.glmovie.filter;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The filters the app offers, as FilterManager read them from filters/filters.json, and the GL
 * filters built from them. "none" is always there, first.
 */
public class FilterFactory {

    public static final String NONE = "none";
    static final String SHADER_BASE = "filters/shaders/base.glsl";
    static final String SHADER_MAIN = "filters/shaders/main.glsl";
    static final String SHADER_NONE = "filters/shaders/none.glsl";

    private static final List<FilterInfo> filters = new ArrayList<>();

    static {
        filters.add(new FilterInfo("{\"name\":\"none\",\"thumb\":\"filters/thumbs/none.png\",\"shader\":\"" + SHADER_NONE + "\"}"));
    }

    static synchronized void setFilters(List<FilterInfo> loaded) {
        // Index 0 is always the built-in none entry, so it survives every reload and
        // getFilter(NONE) never returns null.
        FilterInfo none = filters.get(0);
        filters.clear();
        filters.add(none);
        for (FilterInfo info : loaded) {
            // A loaded entry named exactly "none" is dropped in favour of the built-in one; other
            // duplicates are kept, and getFilter returns the first that matches.
            if (!NONE.equals(info.getName())) {
                filters.add(info);
            }
        }
    }

    public static synchronized List<FilterInfo> getFilters() {
        // A snapshot copy, so callers can iterate while setFilters runs.
        return Collections.unmodifiableList(new ArrayList<>(filters));
    }

    /** The filter of that name, or null. */
    public static synchronized FilterInfo getFilter(String name) {
        for (FilterInfo info : filters) {
            if (info.getName().equalsIgnoreCase(name)) {
                return info;
            }
        }
        return null;
    }

    /** The filter of that name; an unknown name gives "none". */
    public static FilterInfo createFilter(String name) {
        FilterInfo info = getFilter(name);
        return info != null ? info : getFilter(NONE);
    }

    /**
     * Builds the GL filter for info (null is "none"); params override the filter's defaults.
     * Reads the shader sources from the assets; the GL program is built at the first draw.
     */
    public static MaskedShaderFilter createFilter(Context context, FilterInfo info, Map<String, String> params) {
        if (info == null || info.getShaderPath() == null) {
            info = getFilter(NONE);
        }
        // getParams returns a copy, so the overrides never change the stored defaults; defaults
        // {a=1} with params {a=2} give {a=2} for this filter only.
        Map<String, String> allParams = info.getParams();
        if (params != null) {
            allParams.putAll(params);
        }
        return new MaskedShaderFilter(context, SHADER_BASE, info.getShaderPath(), SHADER_MAIN, false, allParams);
    }
}
