/*
 * Builds the Gson used to save and load projects. It registers Project's adapters, which pull in
 * the nested ones, and adds exclusion strategies that honor @Expose flags.
 */
package com.galrono.pixgram.watermark;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

public class ProjectGson {
    public static Gson createGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        Project.registerTypeAdapters(gsonBuilder);
        gsonBuilder.addSerializationExclusionStrategy(new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes fieldAttributes) {
                Expose expose = fieldAttributes.getAnnotation(Expose.class);
                // Fields without @Expose are kept; only an annotation with serialize=false drops a
                // field. These rules reach only classes Gson handles by reflection, not those with
                // custom adapters.
                return expose != null && !expose.serialize();
            }

            @Override
            public boolean shouldSkipClass(Class<?> aClass) {
                return false;
            }
        });
        gsonBuilder.addDeserializationExclusionStrategy(new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes fieldAttributes) {
                Expose expose = fieldAttributes.getAnnotation(Expose.class);
                // Same rule for reading, using the deserialize flag.
                return expose != null && !expose.deserialize();
            }

            @Override
            public boolean shouldSkipClass(Class<?> aClass) {
                return false;
            }
        });
        return gsonBuilder.create();
    }
}
