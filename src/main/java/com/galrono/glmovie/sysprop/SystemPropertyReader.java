/*
 * Reads integer system properties by reflection on android.os.SystemProperties, looking the class
 * up once when this class loads. getInt returns the caller's default when the class is absent,
 * when the method lookup or call fails, or when the result is not an Integer.
 */
package com.galrono.glmovie.sysprop;

import java.lang.reflect.Method;

public class SystemPropertyReader {
    private static final Class<?> systemPropertiesClass = loadSystemPropertiesClass();

    public static int getInt(String key, int def) {
        try {
            Method m = systemPropertiesClass.getMethod("getInt", String.class, int.class);
            // The first argument is null because the method is invoked as a static method.
            Object ret = m.invoke(null, key, def);
            return (Integer) ret;
        } catch (Exception e) {
            return def;
        }
    }

    private static Class<?> loadSystemPropertiesClass() {
        Class<?> c = null;
        try {
            c = Class.forName("android.os.SystemProperties");
        } catch (ClassNotFoundException e) {
            // getInt then falls back to the default value
        }
        return c;
    }
}
