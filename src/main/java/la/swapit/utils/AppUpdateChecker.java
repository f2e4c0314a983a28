/*
 * Fetches a JSON version manifest from a configurable host on a background thread, at most once
 * per three-day window, caches the raw text in default shared preferences and parses its "android"
 * section into two static objects for required and recommended updates. The isRequiredUpdate and
 * isRecommendedUpdate methods parse the cached text lazily when their object is still null, then
 * compare its min_version with the installed version code. The four getters read the static
 * objects directly, so a successful parse must come first, either through a fetch or through one
 * of those checks.
 */
package la.swapit.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import debug.log.Logger;

import la.swapit.App;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdateChecker {

    /**
     * Hold the last valid entries; only parseVersionJson sets them, and an invalid entry keeps the
     * earlier value.
     */
    private static JSONObject requiredJson;
    private static JSONObject recommendedJson;

    public static void checkForUpdates(Context context) {
        Logger.debug("checkForUpdates");
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A stored time of 0 makes the first run check at once; Math.abs also starts a check when
        // the stored time is in the future, for example after the clock was moved back.
        long lastCheckedTime = preferences.getLong("PREFS_KEY_APP_UPDATE_LAST_CHECK", 0);
        // If more than 3 days passed
        if (Math.abs(System.currentTimeMillis() - lastCheckedTime) > 259200000L) {
            // Re-arms the recommended-update flag at the start of each window, even if the fetch
            // later fails.
            preferences.edit().putBoolean("PREFS_KEY_APP_UPDATE_CAN_SHOW_RECOMMENDED", true).apply();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("checkForUpdates running...");
                    SharedPreferences.Editor editor = preferences.edit();

                    try {
                        // The host can be overridden through a preference; the fixed path is
                        // appended to it.
                        String url = preferences.getString("key_app_update_host", "https://updates.example") + "/update/app_version.json";
                        Request request = new Request.Builder().url(url).build();
                        Response response = App.getHttpClient().newCall(request).execute();
                        if (response.isSuccessful()) {
                            String jsonString = response.body().string();
                            // Parsing happens before caching, so a body that fails to parse throws
                            // and is never stored.
                            parseVersionJson(jsonString);
                            editor.putString("PREFS_KEY_APP_UPDATE_JSON", jsonString);
                        } else {
                            Logger.debug("checkForUpdates failed with code: " + response.code());
                        }
                        response.body().close();
                        Logger.debug("checkForUpdates ended");
                    } catch (Exception e) {
                        Logger.error(e, "Fetching/parsing error");
                    }
                    // Written after the try/catch, so failed or unparseable fetches also wait for
                    // the next window.
                    editor.putLong("PREFS_KEY_APP_UPDATE_LAST_CHECK", System.currentTimeMillis()).apply();
                }
            }).start();
        }
    }

    public static boolean isRequiredUpdate(Context context) {
        try {
            // With nothing cached, or with text that fails to parse, the exception is swallowed
            // and the method returns false.
            if (requiredJson == null) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                String jsonString = preferences.getString("PREFS_KEY_APP_UPDATE_JSON", null);
                parseVersionJson(jsonString);
            }
            // Strict comparison, e.g. min_version 42 with installed 40 gives true, while 40 with
            // installed 40 gives false.
            if (requiredJson.getInt("min_version") > AppUtils.getVersionCode()) {
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    public static boolean isRecommendedUpdate(Context context) {
        try {
            // Same lazy parse as the required check, so either check fills both objects from the
            // cached text.
            if (recommendedJson == null) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                String jsonString = preferences.getString("PREFS_KEY_APP_UPDATE_JSON", null);
                parseVersionJson(jsonString);
            }
            if (recommendedJson.getInt("min_version") > AppUtils.getVersionCode()) {
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * optInt returns 0 when the key is absent; requiredJson must already have been set by a parse.
     */
    public static int getRequiredMinVersion() {
        return requiredJson.optInt("min_version");
    }

    public static int getRecommendedMinVersion() {
        return recommendedJson.optInt("min_version");
    }

    public static String getRequiredUrl() {
        return requiredJson.optString("url");
    }

    public static String getRecommendedUrl() {
        return recommendedJson.optString("url");
    }

    /**
     * @param jsonString Platform-specific required/recommended version number and URL
     */
    private static void parseVersionJson(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        JSONObject androidJson = json.getJSONObject("android");

        // getJSONObject throws when "required" is missing, so "recommended" is then not read
        // either.
        JSONObject requiredUpdateJson = androidJson.getJSONObject("required");
        if (isValidEntry(requiredUpdateJson)) {
            requiredJson = requiredUpdateJson;
            Logger.debug("required: " + requiredJson.toString());
        }

        JSONObject recommendedUpdateJson = androidJson.getJSONObject("recommended");
        if (isValidEntry(recommendedUpdateJson)) {
            recommendedJson = recommendedUpdateJson;
            Logger.debug("recommended: " + recommendedJson.toString());
        }
    }

    /**
     * Needs a non-empty url and a positive min_version, e.g. min_version 0 or a missing url
     * rejects the entry.
     */
    private static boolean isValidEntry(JSONObject json) {
        return AppUtils.hasText(json.optString("url")) && (json.optInt("min_version") > 0);
    }

}
