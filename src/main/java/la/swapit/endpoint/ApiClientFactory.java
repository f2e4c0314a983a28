package la.swapit.endpoint;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import debug.log.Logger;

import java.util.List;

import la.swapit.App;
import la.swapit.utils.AppUtils;

public class ApiClientFactory {

    /**
     * Sets the base URL and registers an initializer that runs for every request built from this
     * builder.
     */
    public static <B extends com.google.api.client.googleapis.services.AbstractGoogleClient.Builder> B configureRequest(final B requestBuilder) {

        // set base url
        requestBuilder.setRootUrl(PreferenceManager.getDefaultSharedPreferences(App.getContext()).getString("key_backend_root_url", "https://backend.example/_ah/api"));

        // pass to every request whether the base url is not https
        boolean isInsecure = !(requestBuilder.getRootUrl().startsWith("https:"));
        // isInsecure is computed once here, so every later request gets the same value.
        requestBuilder.setGoogleClientRequestInitializer(new com.google.api.client.googleapis.services.GoogleClientRequestInitializer() {
            @Override
            public void initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest<?> abstractGoogleClientRequest) {
                abstractGoogleClientRequest.setDisableGZipContent(isInsecure);
            }
        });

        return requestBuilder;
    }

    /**
     * Creates the credential for the Google account to use.
     * @throws NoUserAvailableException if no account name is available
     */
    public static GoogleAccountCredential createCredential(final Context context, final boolean connectSilently) throws NoUserAvailableException {
        // Requesting an ID token
        GoogleAccountCredential credential = GoogleAccountCredential.usingAudience(context, "server:client_id:YOUR_WEB_CLIENT_ID.apps.googleusercontent.com");
        String accountName = null;

        // A silent connect uses the account name saved in preferences. Otherwise the first device
        // account is taken, which may differ from the saved one.
        if (connectSilently) {
            // derived from preferences => silent connect!
            accountName = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("key_google_account_name", null);
        } else {
            // first account in list
            List<String> accounts = AppUtils.getGoogleAccountNames(context);
            if (!accounts.isEmpty()) {
                accountName = accounts.get(0);
            }
        }
        Logger.debug("GoogleAccountName: " + accountName);

        // set account name
        if (accountName == null) {
            // Either path can leave the name null, which ends the call as 1010 in ApiTask and
            // ApiCall. An empty saved name is not null and is used as is.
            throw new NoUserAvailableException();
        }
        credential.setSelectedAccountName(accountName);
        return credential;
    }

}
