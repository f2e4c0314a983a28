/*
 * Shortens a URL off the main thread. shorten posts a JSON body holding the long URL to the
 * shortener endpoint, whose host is read from preferences with a default. It returns the
 * response's "id" field, or null on any failure. onPostExecute passes the result to deliverResult,
 * which calls onSuccess with both URLs, or onFailure.
 */
package la.swapit.endpoint;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import la.swapit.App;
import la.swapit.utils.AppUtils;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import debug.log.Logger;

import org.json.JSONObject;

/**
 * Simply use Google Shortener HTTP-Api via plain OkHttp!
 */

public class UrlShortenerTask extends AsyncTask<Void, Void, String> {

    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");


    // members
    private ShortUrlCallback callback;
    private String longUrl;



    /**
     * The context argument is neither stored nor used.
     */
    public UrlShortenerTask(final Context context, String longUrl, ShortUrlCallback callback) {
        this.longUrl = longUrl;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(final Void... params) {
        return shorten(params);
    }

    @Override
    protected void onPostExecute(String shortUrl) {
        deliverResult(shortUrl);
    }


    /**
     * The params are ignored; all input comes from longUrl.
     */
    protected String shorten(final Void... params) {
        try {
            // Post request to Google Shortener
            String jsonString = new JSONObject().put("longUrl", longUrl).toString();
            Request request = new Request.Builder()
                    .url(PreferenceManager.getDefaultSharedPreferences(App.getContext()).getString("key_url_shortener_host", "https://www.googleapis.com") + "/urlshortener/v1/url?key=" + App.getGoogleApiKey())
                    .post(RequestBody.create(JSON_MEDIA_TYPE, jsonString))
                    .build();
            Response response = App.getHttpClient().newCall(request).execute();
            if (response.isSuccessful()) {
                // string() reads the whole body and closes it.
                String jsonResponse = response.body().string();
                JSONObject json = new JSONObject(jsonResponse);
                return json.getString("id");
            } else {
                Logger.debug("Shortening url with Google Shortener failed: " + response.code());
                // On failure the unread body is closed so the connection is released.
                response.body().close();
            }
        } catch (Exception e) {
            // Any exception, including a JSONException when "id" is missing, ends in the null
            // return below.
            Logger.warn(e, "Google Shortener error");
        }
        return null;
    }

    protected void deliverResult(final String shortUrl) {
        if (callback != null) {
            // An empty string counts as failure, just as null does.
            if (AppUtils.hasText(shortUrl)) {
                callback.onSuccess(longUrl, shortUrl);
            } else {
                callback.onFailure();
            }
        }
    }


    public interface ShortUrlCallback {
        void onSuccess(final String longUrl, final String shortUrl);
        void onFailure();
    }


}
