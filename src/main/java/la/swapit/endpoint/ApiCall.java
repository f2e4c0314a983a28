/*
 * Runs an endpoint request synchronously on the calling thread. execute calls the subclass's
 * fetchData and turns any thrown exception into a status code, message and exception. It then
 * calls either onSuccess or onError and logs the outcome through Tracker. Success is decided only
 * by the status code having become HTTP 200.
 */
package la.swapit.endpoint;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;

import debug.log.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;

import la.swapit.utils.Tracker;

public abstract class ApiCall<R> {


    // response status - init
    private int statusCode = 9999;
    private String errorMessage;
    private Exception exception;



    public void execute() {
        R result = null;
        // NoUserAvailableException and GoogleJsonResponseException are both IOExceptions, so their
        // catches must stay above the IOException catch.
        try {
            // fetch data from endpoint
            result = fetchData();
            // Reached only if fetchData returns normally; a null result still counts as success.
            statusCode = HttpURLConnection.HTTP_OK;
        } catch (NoUserAvailableException e) {
            // no Google account available
            statusCode = 1010;
            exception = e;
        } catch (GoogleJsonResponseException e) {
            try {
                // If reading the details throws, for example when getDetails() returns null, the
                // inner catch sets 9999 with a fixed message.
                statusCode = e.getDetails().getCode();
                errorMessage = "Server: " + e.getDetails().getMessage();
                Logger.info("Server error: " + statusCode + ", msg: " + errorMessage);
            } catch (Exception e1) {
                Logger.info("Server error! Request method probably not available on Server.");
                statusCode = 9999;
                errorMessage = "Request method probably not available on Server.";
            }

        } catch (IOException e) {
            Logger.warn(e, "Caught IOException: " + e.getMessage());
            // Auth failures wrapped in an IOException share code 1010 with the missing-account
            // case, and the exception is kept for onError. Other IO errors get 1000 and only a
            // message.
            if (e.getCause() instanceof UserRecoverableAuthException || e.getCause() instanceof GoogleAuthException) {
                // permission needed or token error!
                statusCode = 1010;
                exception = e;
            } else {
                statusCode = 1000;
                errorMessage = "IOException: " + e.getMessage();
            }
        } catch (Exception e) {
            Logger.warn(e, "Caught Exception: " + e.getMessage());
            statusCode = 9999;
            errorMessage = "Exception: " + e.getMessage();
        }

        // Exactly one of the two callbacks runs for each execute.
        if (statusCode == HttpURLConnection.HTTP_OK) {
            onSuccess(result);
            Tracker.getInstance().logEndpointCall("Successful", null, null);
        } else {
            onError(statusCode, errorMessage, exception);
            Tracker.getInstance().logEndpointCall("Error", statusCode, errorMessage);
        }
    }


    public abstract void onSuccess(final R result);
    public abstract void onError(final int statusCode, final String errorMessage, final Exception exception);


    /**
     * Fetches the data from the endpoint server.
     */
    protected abstract R fetchData() throws IOException;


}
