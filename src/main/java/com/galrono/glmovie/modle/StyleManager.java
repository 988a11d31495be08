/*
 * Loads each file in the styles asset folder into an MStyle and caches the list in a static field
 * shared by all callers.
 */
package com.galrono.glmovie.modle;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StyleManager {

    private static List<MStyle> styles = new ArrayList<>();

    public static void ensureLoaded(Context context){
        if(styles.isEmpty()) loadStyles(context);
    }
    public static List<MStyle> loadStyles(Context context){
        // A non-empty cache is returned as it is. A load that found nothing leaves the cache
        // empty, so later calls scan the folder again.
        if(!styles.isEmpty()) return styles;

        try {
            String assetStyleFolder = "styles";
            String[] styleFiles = context.getAssets().list(assetStyleFolder);
            for (String style : styleFiles){
                String assetPath =  assetStyleFolder + "/" + style;
                MStyle styleModel = MStyle.loadFromAsset(context, assetPath);
                StyleManager.styles.add(styleModel);
            }
        } catch (IOException e) {
            // An IOException is printed, and any styles added before it stay in the list.
            e.printStackTrace();
        }

        return styles;
    }
}
