/*
 * Feeds named, string-valued parameters into a fragment shader program. A constructor records
 * which names are accepted and which need uniform locations. onInit looks those locations up in
 * the program from getProgram(). onInitialized then pushes every default, overlaid by any value
 * set earlier, through setParam, and switches the applyFilter uniform to 1.0. setParam stores each
 * value in currentParams and either reloads the mask texture into maskSlot when the "mask" value
 * changes, or parses the value as a float for one of six uniform names; the lock on currentParams
 * keeps these steps together.
 */
package com.galrono.glmovie.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.galrono.common.util.AppUtils.Logger;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.NoSuchPaddingException;

public class MaskedShaderFilter extends BaseGLFilter {
    private static final String TAG = MaskedShaderFilter.class.getSimpleName();

    private Context context;
    public static final TextureSlot texture3Slot = TextureSlot.TEXTURE3;
    /**
     * Slot that receives the mask image loaded in setParam.
     */
    public static final TextureSlot maskSlot = TextureSlot.TEXTURE4;
    public static final TextureSlot texture5Slot = TextureSlot.TEXTURE5;
    /**
     * Accepted parameter names with their starting values; setParam drops any name not found here,
     * so with null or empty params every name is dropped.
     */
    private Map<String, String> defaultParams = new HashMap<>();
    /**
     * Values set so far, keyed by name, and the lock for setParam and onInitialized; values set
     * before initialization are kept here and reapplied over the defaults.
     */
    private Map<String, String> currentParams = new HashMap<>();
    /**
     * Uniform location per parameter name, -1 until onInit fills it in.
     */
    private Map<String, Integer> uniformLocations;
    /**
     * After onInit, holds the location of the applyFilter uniform under that same key.
     */
    private Map<String, Integer> applyFilterLocation = new HashMap<>();

    protected MaskedShaderFilter(Context context, String fragmentShader, Map<String, String> params) {
        super(fragmentShader);

        this.context = context;

        if (params != null && !params.isEmpty()) {
            // Every parameter name gets a placeholder of -1, which onInit replaces; the mask is
            // bound to a texture slot, so it needs no location.
            uniformLocations = new HashMap<>();
            Set<String> paramNames = params.keySet();
            for (String paramName : paramNames) {
                uniformLocations.put(paramName, -1);
            }

            //don't need to get uniform for mask
            uniformLocations.remove("mask");
        }

        // The caller's map itself becomes defaultParams, and currentParams starts as a fresh empty
        // map.
        if (params != null) {
            defaultParams = params;
            currentParams = new HashMap<>();
        }
    }

    protected MaskedShaderFilter(Context context, String fragmentShaderBase, String fragmentShaderFileA, String fragmentShaderFileB, boolean fileEncryped, Map<String, String> params) {
        // Joins the three shader sources with newlines, base first, then A, then B, and passes the
        // result to the main constructor.
        this(context, String.format("%s\n%s\n%s", loadShaderSource(fragmentShaderBase, context), loadShaderSource(fragmentShaderFileA, context), loadShaderSource(fragmentShaderFileB, context)), params);
    }

    @Override
    public void onInit() {
        // Locations are looked up only after the base onInit, against the program getProgram()
        // returns at that point.
        super.onInit();
        if (uniformLocations != null) {
            for (String key : uniformLocations.keySet()) {
                // glGetUniformLocation gives -1 for a name the shader does not declare, so such a
                // parameter keeps -1.
                int uniformLocation = GLES20.glGetUniformLocation(getProgram(), key);
                uniformLocations.put(key, uniformLocation);
            }
        }

        if (applyFilterLocation != null) {
            applyFilterLocation.put("applyFilter", GLES20.glGetUniformLocation(getProgram(),
                    "applyFilter"));
        }
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        Logger.debugWithThread(TAG, "onInitialized");

        // Defaults are copied and then overlaid with currentParams, so a value set before
        // initialization wins: defaults {level: 0.5, posx: 0} with current {level: 0.8} apply
        // level 0.8 and posx 0. The loop walks the copy because setParam writes into currentParams
        // meanwhile, and the nested lock in setParam is reentered by the same thread, which Java
        // monitors allow.
        synchronized (currentParams) {
            Map<String, String> tmpParam = new HashMap<>(defaultParams);
            tmpParam.putAll(currentParams);

            Set<String> params = tmpParam.keySet();
            for (String param : params) {
                setParam(param, tmpParam.get(param));
            }
            // After this call currentParams also holds every default, since each one went through
            // setParam.
            setApplyFilter(true);
        }
    }

    /**
     * Records a value and forwards it to the shader; a name absent from defaultParams is logged
     * and neither stored nor applied.
     */
    public void setParam(String paramName, String paramValue) {
        Logger.debugWithThread(TAG, String.format("setParams %s: %s", paramName, paramValue));
        if (defaultParams == null || !defaultParams.containsKey(paramName)) {
            Logger.warn(TAG, "Not support this parameter");
            return;
        }

        synchronized (currentParams) {
            Logger.debug(TAG, "enterted synchronized block");

            // The value is stored before it is applied, so it stays stored even when loading the
            // mask or parsing a float then fails; a later call with the same mask name then counts
            // as unchanged.
            String preVlaue = currentParams.get(paramName);
            currentParams.put(paramName, paramValue);

            if (paramName.equals("mask")) {
                // The mask is reloaded when there was no previous value, the previous one was
                // empty, or it differs; sending the same name again skips the reload.
                if (preVlaue == null || preVlaue.isEmpty() || !preVlaue.equals(paramValue)) {
                    try {
                        Logger.debug(TAG, "update mask texture to:" + paramValue);
                        // loadMask runs before setTexture, so when it throws, the texture in
                        // maskSlot is left as it was and the error is only logged.
                        setTexture(MaskLoader.loadMask(context, paramValue), maskSlot);
                    } catch (IOException e) {
                        Logger.errorThrowable(TAG, e.getMessage(), e);
                        e.printStackTrace();
                    } catch (NoSuchPaddingException e) {
                        Logger.errorThrowable(TAG, e.getMessage(), e);
                        e.printStackTrace();
                    } catch (NoSuchAlgorithmException e) {
                        Logger.errorThrowable(TAG, e.getMessage(), e);
                        e.printStackTrace();
                    } catch (InvalidKeyException e) {
                        Logger.errorThrowable(TAG, e.getMessage(), e);
                        e.printStackTrace();
                    }
                } else {
                    Logger.debug(TAG, "mask is the same, dont need to update texture");
                }

            } else {
                if (uniformLocations != null && uniformLocations.containsKey(paramName)) {
                    // Each of the six recognised names is parsed with Float.parseFloat, so "1"
                    // gives 1.0f, and a non-numeric value throws NumberFormatException out of
                    // setParam; any other accepted name is stored and logged only.
                    if (paramName.equals("level")) {
                        float value = Float.parseFloat(paramValue);
                        setFloat(uniformLocations.get(paramName), value);
                    } else if (paramName.equals("posx")) {
                        float value = Float.parseFloat(paramValue);
                        setFloat(uniformLocations.get(paramName), value);
                    } else if (paramName.equals("posy")) {
                        float value = Float.parseFloat(paramValue);
                        setFloat(uniformLocations.get(paramName), value);
                    } else if (paramName.equals("hueshift")) {
                        float value = Float.parseFloat(paramValue);
                        setFloat(uniformLocations.get(paramName), value);
                    } else if (paramName.equals("flipx")) {
                        float value = Float.parseFloat(paramValue);
                        setFloat(uniformLocations.get(paramName), value);
                    } else if (paramName.equals("flipy")) {
                        float value = Float.parseFloat(paramValue);
                        setFloat(uniformLocations.get(paramName), value);
                    } else {
                        Logger.warn(TAG, String.format("parameter name missing: %s, value %s", paramName, paramValue));
                    }
                }
            }
        }
    }

    /**
     * True sets the uniform to 1.0f and false to 0.0f; before onInit no location is stored, so the
     * call does nothing.
     */
    public void setApplyFilter(boolean applyFilter) {
        if (applyFilterLocation != null) {
            if (applyFilterLocation.get("applyFilter") != null) {
                setFloat(applyFilterLocation.get("applyFilter"),
                        applyFilter ? 1.0f : 0.0f);
            }
        }
    }
}
