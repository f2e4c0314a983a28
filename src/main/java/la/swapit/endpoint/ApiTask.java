/*
 * Runs an endpoint request as an AsyncTask. doInBackground calls fetchData on a worker thread with
 * a weakly held Context, and maps thrown exceptions to a status code, message and exception kept
 * in fields. onPostExecute then reports to the optional ResultCallback on the main thread and logs
 * through Tracker. Those fields carry the status from the background phase to the main-thread
 * phase.
 */
package la.swapit.endpoint;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;

import debug.log.Logger;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import la.swapit.utils.Tracker;

public abstract class ApiTask<R> extends AsyncTask<Void, Void, R> {


    /**
     * Called from onPostExecute, so both methods run on the main thread.
     */
    public interface ResultCallback<R> {
        void onSuccess(final R result);
        void onError(final int statusCode, final String errorMessage, final Exception exception);
    }


    // members
    private ResultCallback callback;
    /**
     * Held weakly so that a running task does not keep a Context alive; fetchData receives a
     * strong reference for the length of its call.
     */
    protected WeakReference<Context> contextRef;

    // response status - init
    protected int statusCode = 9999;
    private String errorMessage;
    private Exception exception;



    /**
     * callback may be null; the outcome is then only logged.
     */
    public ApiTask(final Context context, final ResultCallback callback) {
        this.contextRef = new WeakReference<Context>(context);
        this.callback = callback;
    }


    @Override
    protected R doInBackground(Void... params) {
        Context context;

        R result = null;
        try {
            context = contextRef.get();
            // If the Context was already collected, fetchData is skipped and statusCode stays
            // 9999, so onError receives 9999 with a null message and a null exception.
            if (context != null) {
                // fetch data from endpoint
                result = fetchData(context);
                statusCode = HttpURLConnection.HTTP_OK;
            }
        } catch (NoUserAvailableException e) {
            // no Google account available
            statusCode = 1010;
            exception = e;
        } catch (NoContentException e) {
            // server returned empty content
            statusCode = HttpURLConnection.HTTP_NO_CONTENT;
            // 204 is not 200, so an empty response still goes to onError, with the exception
            // attached.
            exception = e;
        } catch (GoogleJsonResponseException e) {
            try {
                // If reading the details throws, the inner catch falls back to 9999 with a fixed
                // message.
                statusCode = e.getDetails().getCode();
                errorMessage = "Server: " + e.getDetails().getMessage();
                Logger.error(e, "Server error: " + statusCode + ", msg: " + errorMessage);
            } catch (Exception e1) {
                Logger.error(e, "Server error");
                Logger.debug("Server error! Request method probably not available on Server!");
                statusCode = 9999;
                errorMessage = "Request method probably not available on Server.";
            }

        } catch (IOException e) {
            Logger.error(e, "Caught IOException: " + e.getMessage());
            // Wrapped auth failures share 1010 with the missing-account case and keep the
            // exception. Other IO errors get 1000 and only a message.
            if (e.getCause() instanceof UserRecoverableAuthException || e.getCause() instanceof GoogleAuthException) {
                // permission needed or token error!
                statusCode = 1010;
                exception = e;
            } else {
                statusCode = 1000;
                errorMessage = "IOException: " + e.getMessage();
            }
        } catch (Exception e) {
            Logger.error(e, "Caught Exception: " + e.getMessage());
            statusCode = 9999;
            errorMessage = "Exception: " + e.getMessage();
        }
        // result is null on every failure path.
        return result;
    }



    @Override
    protected void onPostExecute(R result) {
        if (statusCode == HttpURLConnection.HTTP_OK) {
            if (callback != null) {
                callback.onSuccess(result);
            }
            Tracker.getInstance().logEndpointCall("Successful", null, null);
        } else {
            if (callback != null) {
                callback.onError(statusCode, errorMessage, exception);
            }
            Tracker.getInstance().logEndpointCall("Error", statusCode, errorMessage);
        }
    }

    /**
     * Fetches the data from the endpoint server.
     */
    protected abstract R fetchData(Context context) throws IOException;


}
