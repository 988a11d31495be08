/*
 * Loads a list of other apps to promote from the bundled asset meta/moreapp.json, stores it as a
 * JSON array string in default SharedPreferences, and keeps a flag saying whether a new entry
 * appeared. initialize runs the load once per app version: the done flag's key includes
 * DeviceInfo.getAppVersion, so an update loads again. Each FeaturedApp keeps the JSON object it
 * was parsed from, so saveApps can write it back and getApps can rebuild it with the same
 * constructor. Names and descriptions are looked up per locale, with English as the last fallback.
 */
package com.galrono.pixgram.service.featuredapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galrono.common.util.AppUtils;
import com.galrono.pixgram.font.DeviceInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeaturedApp {
    private static final String TAG = FeaturedApp.class.getSimpleName();

    private static String getInitializedPrefKey(Context context) {
        return "PREF_FEATUREDAPP_INITIALIZED" + DeviceInfo.getAppVersion(context);
    }

    public static void initialize(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean initialized = sp.getBoolean(getInitializedPrefKey(context), false);
        // The done flag is set only when fetchMoreApps succeeds, so a failed load is tried again
        // on the next call.
        if (!initialized && fetchMoreApps(context)) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(getInitializedPrefKey(context), true);
            editor.apply();
        }
        onInitialized(context);
    }

    private static boolean fetchMoreApps(Context context) {
        boolean ret = false;
        try {
            List<FeaturedApp> appList = new ArrayList<>();

            String json = AppUtils.readAssetAsString(context, "meta/moreapp.json");

            // The asset must be an object with a "moreapplist" array; any malformed entry throws
            // JSONException, which aborts the whole load, saves nothing and returns false.
            JSONArray jArrayMoreAppList = (new JSONObject(json)).getJSONArray("moreapplist");
            for (int i = 0; i < jArrayMoreAppList.length(); i++)
            {
                JSONObject jobjApp = jArrayMoreAppList.getJSONObject(i);
                FeaturedApp app = new FeaturedApp(jobjApp);
                // Drops the running app's own entry, comparing package names without regard to
                // case.
                if (!app.getPackageName().equalsIgnoreCase(context.getPackageName()))
                    appList.add(app);
            }

            // Compares with the list saved by the previous load, so it must run before saveApps
            // overwrites that list.
            if (hasNewAppIn(context, appList))
                setHasNewApp(context, true);
            saveApps(context, appList);

            ret = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    private static void onInitialized(Context context) {
    }

    public static List<FeaturedApp> getApps(Context context) {
        List<FeaturedApp> applist = new ArrayList<>();
        String jArrayString = PreferenceManager.getDefaultSharedPreferences(context).getString("PREF_FEATUREDAPP_APPLIST_JSONARRAYSTRING", "");
        // With nothing stored the default is "", which gives an empty list.
        if (jArrayString != null && !jArrayString.isEmpty())
        {
            try {
                JSONArray jArrayAppList = new JSONArray(jArrayString);
                for (int i = 0; i < jArrayAppList.length(); i++)
                {
                    JSONObject jobj = jArrayAppList.getJSONObject(i);
                    applist.add(new FeaturedApp(jobj));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return applist;
    }

    public static void saveApps(Context context, List<FeaturedApp> appList) throws JSONException {
        JSONArray jArray = new JSONArray();

        for (int i = 0; i < appList.size(); i++) {
            // Writes back each app's original JSON object, so any extra keys in the asset survive
            // the round trip.
            jArray.put(i, appList.get(i).getJson());
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("PREF_FEATUREDAPP_APPLIST_JSONARRAYSTRING", jArray.toString());
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // a getApps call right after already sees the new list.
        editor.apply();
    }

    /**
     * Reports true as soon as one new package name is missing from the stored list. For example,
     * stored [a, b] and new [b, c] gives true because of c; an empty new list gives false.
     */
    private static boolean hasNewAppIn(Context context, List<FeaturedApp> appListNew) {
        List<FeaturedApp> appListInPref = getApps(context);

        boolean hasNewApp = false;
        for (FeaturedApp app : appListNew) {
            boolean isNewApp = true;
            for (FeaturedApp appPerf : appListInPref) {
                if (appPerf.getPackageName().equals(app.getPackageName())) {
                    isNewApp = false;
                    break;
                }
            }
            if (isNewApp) {
                hasNewApp = true;
                break;
            }
        }
        return hasNewApp;
    }

    public static boolean hasNewApp(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, so the flag reads as set until setHasNewApp(false) has been stored.
        return sp.getBoolean("PREF_FEATUREDAPP_HAS_NEW_APP_V0421", true);
    }

    public static void setHasNewApp(Context context, boolean hasNew) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("PREF_FEATUREDAPP_HAS_NEW_APP_V0421", hasNew);
        editor.apply();
    }

    private final String packageKey = "package";
    private final String nameKey = "name";
    private final String descriptionKey = "desc";
    private final String iconUrlKey = "icon_url";

    private String packageName;
    private Map<String, String> nameByLocale = new HashMap<>();
    private Map<String, String> descriptionByLocale = new HashMap<>();
    private String iconUrl;
    private String marketUrl;
    private JSONObject json;

    /**
     * Requires "package", "icon_url", and "name" and "desc" objects keyed by locale code;
     * getString and getJSONObject throw JSONException when any of these is missing.
     */
    private FeaturedApp(JSONObject jobj) throws JSONException {
        packageName = jobj.getString(packageKey);
        marketUrl = String.format("market://details?id=%s", packageName);
        iconUrl = jobj.getString(iconUrlKey);

        JSONObject jobjName = jobj.getJSONObject(nameKey);
        for (Iterator<String> itName = jobjName.keys(); itName.hasNext();) {
            String locale = itName.next();
            nameByLocale.put(locale, jobjName.getString(locale));
        }

        JSONObject jobjDesc = jobj.getJSONObject(descriptionKey);
        for (Iterator<String> itDesc = jobjDesc.keys(); itDesc.hasNext();) {
            String locale = itDesc.next();
            descriptionByLocale.put(locale, jobjDesc.getString(locale));
        }

        json = jobj;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Tries the full locale string, then its language, then the US language. For Locale("pt",
     * "BR") it looks up "pt_BR", then "pt", then "en", and it returns null if none of these keys
     * exist.
     */
    public String getName(Locale locale) {
        String fullCode = locale.toString();

        String languageCode = locale.getLanguage();
        if (languageCode == null || languageCode.isEmpty())
            languageCode = Locale.US.getLanguage();

        return nameByLocale.containsKey(fullCode) ? nameByLocale.get(fullCode)
                : nameByLocale.containsKey(languageCode) ? nameByLocale.get(languageCode)
                : nameByLocale.get(Locale.US.getLanguage());
    }

    /**
     * Uses the same lookup order as getName, applied to the description map.
     */
    public String getDescription(Locale locale) {
        String fullCode = locale.toString();

        String languageCode = locale.getLanguage();
        if (languageCode == null || languageCode.isEmpty())
            languageCode = Locale.US.getLanguage();

        return descriptionByLocale.containsKey(fullCode) ? descriptionByLocale.get(fullCode)
                : descriptionByLocale.containsKey(languageCode) ? descriptionByLocale.get(languageCode)
                : descriptionByLocale.get(Locale.US.getLanguage());
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getMarketUrl() {
        return marketUrl;
    }

    public JSONObject getJson() {
        return json;
    }

    public int getLogoResId(Context context) {
        // Maps the package to a drawable name by replacing dots with underscores, so "a.b.c"
        // becomes "logo_a_b_c"; getIdentifier returns 0 when no such drawable exists.
        String variableName = String.format("logo_%s", getPackageName().replace(".", "_"));
        return context.getResources().getIdentifier(variableName, "drawable", context.getPackageName());
    }
}
